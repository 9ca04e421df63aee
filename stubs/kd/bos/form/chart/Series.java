/*
 * Stand-in of the kd.bos platform: a series of a chart: its name, properties and the property paths
 * that hold script functions.
 */
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Series {

    private final String name;
    private final Map<String, Object> props = new HashMap<>();
    private final List<List<Object>> funcPaths = new ArrayList<>();

    Series(String name) {
        this.name = name;
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    public void addFuncPath(List<Object> path) {
        funcPaths.add(path);
    }

    public String getName() {
        return name;
    }

    public Object getPropValue(String key) {
        return props.get(key);
    }
}
