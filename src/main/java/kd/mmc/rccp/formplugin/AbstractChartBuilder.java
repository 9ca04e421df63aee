/*
 * Holds the chart that a subclass's build implementation loads content into, through the shared
 * final field.
 */
package kd.mmc.rccp.formplugin;

import kd.bos.form.chart.Chart;

/**
 * 图表 plugin<br>
 */
public abstract class AbstractChartBuilder {
    public final Chart chart;

    /**
     * @param chart 图表
     */
    public AbstractChartBuilder(Chart chart) {
        this.chart = chart;
    }

    /**
     * 图表加载<br>
     */
    public abstract void build();
}
