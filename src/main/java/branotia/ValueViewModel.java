/*
 * Holds one untyped value in a ViewModel so it survives configuration changes of its owner.
 */
package branotia;

import androidx.lifecycle.ViewModel;

public class ValueViewModel extends ViewModel {
    public Object value;

    public void setValue(Object newValue) {
        value = newValue;
    }

    public Object getValue() {
        return value;
    }
}
