/*
 * Stand-in of the kd.bos platform: a line series and its values.
 */
package kd.bos.form.chart;

public class LineSeries extends Series {

    private Number[] data = new Number[0];

    LineSeries(String name) {
        super(name);
    }

    public void setData(Number[] data) {
        this.data = data;
    }

    public Number[] getData() {
        return data;
    }
}
