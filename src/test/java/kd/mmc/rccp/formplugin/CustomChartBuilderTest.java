/*
 * Checks how CustomChartBuilder draws ordered rows of capacity, load and rate. Row keys become x
 * categories, the first two columns become the first two series, and the third column, times 100,
 * becomes a line series on the second y axis. In "line" mode the "xydata" key is dropped and date
 * keys are shortened to month/day, while "bar" mode keeps every key as it is. Each y axis maximum
 * is rounded up to a multiple of five from the passed value, and the interval is a fifth of that
 * maximum.
 */
package kd.mmc.rccp.formplugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.form.chart.Axis;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.LineSeries;

class CustomChartBuilderTest {

    /**
     * Columns come in the order the builder reads them: capacity, load, then rate.
     */
    private static Object[] row(String capacity, String load, String rate) {
        return new Object[] {new BigDecimal(capacity), new BigDecimal(load), new BigDecimal(rate)};
    }

    @SuppressWarnings("unchecked")
    private static List<Object> values(Object data) {
        // Each series data entry is a map, and only its "value" entries are compared.
        return ((List<Map<String, Object>>) data).stream().map(m -> m.get("value")).collect(Collectors.toList());
    }

    @Test
    void buildDrawsAxesSeriesAndLegendFromTheRows() {
        LinkedHashMap<String, Object[]> data = new LinkedHashMap<>();
        data.put("xydata", row("0", "0", "0"));
        data.put("2026-12-07", row("8", "10", "1.25"));
        data.put("W2", row("16", "4", "0.25"));
        Chart chart = new Chart();
        new CustomChartBuilder(chart, data, "line", new Object[] {new BigDecimal("37.2"), new BigDecimal("1.234")}).build();

        // "xydata" is left out, "2026-12-07" becomes "12/07", and "W2" is kept as it is because it
        // is not a date.
        assertArrayEquals(new String[] {"12/07", "W2"}, chart.getXAxes().get(0).getCategorys());
        Axis hours = chart.getYAxes().get(0);
        Axis rate = chart.getYAxes().get(1);
        // 37.2 rounds up to 40 with interval 40 / 5 = 8, and the rate 1.234 is taken as 123.4
        // percent, which gives 125 with interval 25.
        assertEquals(40, hours.getMax());
        assertEquals(8, hours.getInterval());
        assertEquals(125, rate.getMax());
        assertEquals(25, rate.getInterval());

        assertEquals(3, chart.getSeries().size());
        assertEquals("总产能", chart.getSeries().get(0).getName());
        assertEquals(values(chart.getSeries().get(0).getPropValue("data")),
                java.util.Arrays.asList(new BigDecimal("8"), new BigDecimal("16")));
        assertEquals(values(chart.getSeries().get(1).getPropValue("data")),
                java.util.Arrays.asList(new BigDecimal("10"), new BigDecimal("4")));
        // The rates 1.25 and 0.25 become 125.0 and 25.0, and this series uses the second y axis.
        assertArrayEquals(new Number[] {125.0, 25.0}, ((LineSeries) chart.getSeries().get(2)).getData());
        assertEquals(1, chart.getSeries().get(2).getPropValue("yAxisIndex"));
        assertEquals(3, ((List<?>) chart.getLegend().get("data")).size());
        assertEquals(true, chart.isShowTooltip());
    }

    @Test
    void otherModesShowEveryKeyAsItIs() {
        LinkedHashMap<String, Object[]> data = new LinkedHashMap<>();
        data.put("2026-12-07", row("8", "10", "1.25"));
        data.put("xydata", row("0", "0", "0"));
        Chart chart = new Chart();
        new CustomChartBuilder(chart, data, "bar", new Object[] {new BigDecimal("40"), new BigDecimal("1")}).build();
        assertArrayEquals(new String[] {"2026-12-07", "xydata"}, chart.getXAxes().get(0).getCategorys());
        // In this mode the line gets one point per key, so "xydata" counts as a point.
        assertEquals(2, ((LineSeries) chart.getSeries().get(2)).getData().length);
        // An exact multiple of five goes up to the next one.
        assertEquals(45, chart.getYAxes().get(0).getMax());
        // A rate of 1 is 100 percent, which is an exact multiple of five, so the axis goes up to
        // 105.
        assertEquals(105, chart.getYAxes().get(1).getMax());
    }
}
