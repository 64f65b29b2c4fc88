package branotia;

import androidx.lifecycle.ViewModel;

/**
 * Holds one untyped value that lasts through configuration changes, as a ViewModel.
 */
public class ValueViewModel extends ViewModel {
    public Object value;

    public void setValue(Object n) {
        value = n;
    }

    public Object getValue() {
        return value;
    }
}
