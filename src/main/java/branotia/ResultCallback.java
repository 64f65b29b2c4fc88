/*
 * Callback receiving an int button value and an untyped result object.
 */
package branotia;

public interface ResultCallback {
     void onResult(int button, Object result);
}
