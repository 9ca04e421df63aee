/*
 * Stand-in of the kd.bos platform: an axis of a chart.
 */
package kd.bos.form.chart;

import java.util.HashMap;
import java.util.Map;

/**
 * In this stub an axis only keeps its settings in fields; on the platform they are sent to the
 * page with the chart.
 */
public class Axis {

    private final String name;
    private final AxisType type;
    private final Map<String, Object> props = new HashMap<>();
    private String[] categorys = new String[0];
    private Integer max;
    private Integer min;
    private Integer interval;

    Axis(String name, AxisType type) {
        this.name = name;
        this.type = type;
    }

    public void setCategorys(String[] categorys) {
        this.categorys = categorys;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    public String[] getCategorys() {
        return categorys;
    }

    public Integer getMax() {
        return max;
    }

    public Integer getInterval() {
        return interval;
    }
}
