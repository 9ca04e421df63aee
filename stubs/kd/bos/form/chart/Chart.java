/*
 * Stand-in of the kd.bos platform: a chart control. It keeps the axes, series, legend, tooltip,
 * margins and properties set on it.
 */
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This stub only keeps what is set on it in fields, for reading back through its getters; the
 * platform's chart control sends these settings to the page, which draws the chart.
 */
public class Chart {

    private final List<Axis> xAxes = new ArrayList<>();
    private final List<Axis> yAxes = new ArrayList<>();
    private final List<Series> series = new ArrayList<>();
    private final Map<Position, String> margins = new HashMap<>();
    private final Map<String, Object> properties = new HashMap<>();
    private final Map<String, Object> legend = new HashMap<>();
    private final Map<String, Object> tooltip = new HashMap<>();
    private boolean showTooltip;

    public void clearData() {
        series.clear();
    }

    public void clearGraphic() {
        xAxes.clear();
        yAxes.clear();
        margins.clear();
        properties.clear();
        legend.clear();
        tooltip.clear();
        showTooltip = false;
    }

    public Axis createXAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        xAxes.add(axis);
        return axis;
    }

    public Axis createYAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        yAxes.add(axis);
        return axis;
    }

    public BarSeries createBarSeries(String name) {
        BarSeries bar = new BarSeries(name);
        series.add(bar);
        return bar;
    }

    public LineSeries createLineSeries(String name) {
        LineSeries line = new LineSeries(name);
        series.add(line);
        return line;
    }

    public void setMargin(Position position, String margin) {
        margins.put(position, margin);
    }

    public void addProperty(String key, Object value) {
        properties.put(key, value);
    }

    public void setLegendPropValue(String key, Object value) {
        legend.put(key, value);
    }

    public void addTooltip(String key, Object value) {
        tooltip.put(key, value);
    }

    public void setShowTooltip(boolean showTooltip) {
        this.showTooltip = showTooltip;
    }

    public List<Axis> getXAxes() {
        return xAxes;
    }

    public List<Axis> getYAxes() {
        return yAxes;
    }

    public List<Series> getSeries() {
        return series;
    }

    public Map<String, Object> getLegend() {
        return legend;
    }

    public boolean isShowTooltip() {
        return showTooltip;
    }
}
