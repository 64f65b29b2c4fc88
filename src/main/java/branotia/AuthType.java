/*
 * Enumerates authentication kinds, of which AUTH_PAY is the only constant.
 */
package branotia;

public enum AuthType {
    AUTH_PAY
}
