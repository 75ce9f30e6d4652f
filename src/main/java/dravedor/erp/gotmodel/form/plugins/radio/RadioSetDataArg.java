package dravedor.erp.gotmodel.form.plugins.radio;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Argument of a radio group's SET_DATA refresh: its layout and its options, id to label, in order.
 */
public class RadioSetDataArg {
    private RadioLayout layout;
    private final Map<String, String> items = new LinkedHashMap<>();

    public RadioLayout getLayout() {
        return layout;
    }

    public void setLayout(RadioLayout layout) {
        this.layout = layout;
    }

    public void addItem(String id, String label) {
        items.put(id, label);
    }

    public Map<String, String> getItems() {
        return Collections.unmodifiableMap(items);
    }
}
