/*
 * Stand-in of the kd.bos platform: a bar series; its data is its "data" property.
 */
package kd.bos.form.chart;

public class BarSeries extends Series {

    BarSeries(String name) {
        super(name);
    }
}
