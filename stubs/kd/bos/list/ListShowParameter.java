/*
 * Stand-in of the kd.bos platform: how a list form (a lookup's list) is to open: its filter, custom
 * parameters and caption.
 */
package kd.bos.list;

import java.util.HashMap;
import java.util.Map;

public class ListShowParameter {

    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private final Map<String, Object> customParams = new HashMap<>();
    private String caption;

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getCaption() {
        return caption;
    }
}
