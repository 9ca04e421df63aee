/*
 * Stand-in of the kd.bos platform: the sides of a chart.
 */
package kd.bos.form.chart;

public enum Position {
    left, right, top, bottom
}
