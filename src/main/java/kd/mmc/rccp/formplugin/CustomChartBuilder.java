/*
 * Builds a capacity analysis chart from an ordered map of per-category rows, where each row array
 * holds capacity at index 0, load at index 1 and a load rate fraction at index 2. A separate
 * two-element array holds the maxima that size the two value axes. build runs the steps in a fixed
 * order: it clears the chart, creates the axes, adds the series, then sets tooltip, legend, zoom
 * and margins. Every series walks getSeriesValues() in the LinkedHashMap's insertion order, the
 * same order the X axis reads its keys.
 */
package kd.mmc.rccp.formplugin;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.Position;

/**
 * Custom chart builder for capacity analysis.
 * Generates bar series showing capacity/load and a line series showing the capacity load rate.
 */
public class CustomChartBuilder extends AbstractChartBuilder {


    /**
     * Series names are resolved once when the class loads and reused as legend entry names, so
     * each legend entry finds its series by this exact string.
     */
    private static final  String BAR_NAME_1 =  ResManager.loadKDString("总产能", "","" ,new Object[0]);
    private static final String BAR_COLOR_1 = "#3192fb" ;
    private static final  String BAR_NAME_2 = ResManager.loadKDString("总负荷","","" ,new Object[0]) ;
    private static final String BAR_COLOR_2 = "#2ce1b8" ;
    private static final  String LINE_NAME = ResManager.loadKDString("产能负荷率","","" ,new Object[0])  ;
    private static final String LINE_COLOR = "#e2582d" ;
    private static final String WARNING_COLOR = "#fb2323" ;


    /**
     * Maps each category key to its row array [capacity, load, rate]. Its insertion order sets the
     * X categories and the data order of every series.
     */
    private LinkedHashMap<String, Object[] > allDataMap ;
    /**
     * Index 0 is the maximum hours and index 1 the maximum rate as a fraction. Both must be
     * non-null BigDecimal values or createYAxis fails on the cast or on the multiply.
     */
    private Object[] xyOb;
    /**
     * When this is "line", getXAxisValues reformats the category keys; any other value shows the
     * keys unchanged.
     */
    private  String type = null ;

    public CustomChartBuilder(Chart chart,LinkedHashMap<String, Object[] > allDataMap,String type,Object[] xyOb) {
        super(chart);
        this.type = type ;
        this.allDataMap = allDataMap ;
        this.xyOb = xyOb ;
    }

    /**
     * The Y axes are created before the series, so the line's yAxisIndex 1 points at the percent
     * axis. clearData runs first so a repeated build starts from an empty chart.
     */
    @Override
    public void build() {
        // Clear existing chart data
        clearData();
        // Setup X-axis categories
        createXAxis();
        // Setup dual Y-axes for capacity values and utilization percentage
        createYAxis();
        // Add bar series for total capacity and total load
        createBars();
        // Add line series for utilization rate
        createLine();
        // Configure chart visual properties
        setChartProps();
    }

    private void setChartProps() {
        setTooltip();
        setLegend();
        setDataZoom();
        setMargin();
    }

    private void setMargin() {
        chart.setMargin(Position.left, "4%");
        chart.setMargin(Position.right, "2%");
    }

    /**
     * The slider zoom lets the user scroll through many categories. The bottom margin grows to 12%
     * to leave room for the 20-high slider under the X axis.
     */
    private void setDataZoom() {
        Map<String, Object> dataZoom = new HashMap<>();
        dataZoom.put("type", "slider");
        dataZoom.put("show", true);
        dataZoom.put("height", "20");
        chart.addProperty("dataZoom", dataZoom);
        chart.setMargin(Position.bottom, "12%");
    }

    private void setLegend() {
        List<Map<String, Object>> legendList = new ArrayList<>(3);
        legendList.add(getLegendData(BAR_NAME_1,BAR_COLOR_1 ));
        legendList.add(getLegendData(BAR_NAME_2,BAR_COLOR_2));
        legendList.add(getLegendData(LINE_NAME,LINE_COLOR));
        chart.setLegendPropValue("data", legendList);
    }
    /**
     * Returns one legend entry {name, itemStyle:{color}}. The color is set here because the bars
     * are colored per data item (colorBy data).
     */
    private Map<String, Object> getLegendData(String name, String color) {
        Map<String, Object> legend =  new HashMap<>() ;
        legend.put("name", name);
        Map<String, Object> colorMap =  new HashMap<>(2) ;
        colorMap.put("color", color);
        legend.put("itemStyle",colorMap);
        return legend;
    }

    /**
     * An axis-triggered tooltip with a cross pointer shows the values of all three series for the
     * hovered category at once.
     */
    private void setTooltip() {
        Map<String, Object> axisPointer = new HashMap<>(2);
        axisPointer.put("type", "cross");
        Map<String, Object> crossStyle = new HashMap<>(2);
        crossStyle.put("color", "black");
        axisPointer.put("crossStyle",crossStyle);
        chart.addTooltip("trigger", "axis");
        chart.addTooltip("axisPointer", axisPointer);
        chart.setShowTooltip(true);
    }

    private void createLine() {
        // Create line series for utilization rate and configure visual styling
        LineSeries line = chart.createLineSeries(LINE_NAME);
        // Each rate fraction is multiplied by 100, so 0.85 becomes 85.0 on the percent axis. A
        // null or non-BigDecimal value at index 2 throws.
        List<Double> lineVals = new ArrayList<>(16);
        for (Object[] object : getSeriesValues()) {
            lineVals.add(((BigDecimal)object[2]).multiply(new BigDecimal(100)).doubleValue());
        }

        line.setData(lineVals.toArray(new Number[0]));
        // Index 1 is the second Y axis, the percent axis, because createYAxis creates it second.
        line.setPropValue("yAxisIndex", 1);
        line.setPropValue("colorBy", "data");
        line.setPropValue("color", LINE_COLOR);
        line.setPropValue("symbolSize", "8");

        // Add percentage formatter for line tooltip display
        String format = "function (value) {return value + '%';}";
        Map<String, Object> tooltip = new HashMap<>(2);
        tooltip.put("valueFormatter", format);
        line.setPropValue("tooltip", tooltip);
        List<Object> funPath = new ArrayList<>(3);
        funPath.add("tooltip");
        funPath.add("valueFormatter");
        line.addFuncPath(funPath);
    }

    private void createBars() {
        // Create two bar series: one for total capacity and one for total load
        setBarSeries(chart.createBarSeries(BAR_NAME_1), BAR_COLOR_1,"cap");
        // The sign "rate" still selects load data, because getBarDataMap reads index 1 for any
        // sign other than "cap".
        setBarSeries(chart.createBarSeries(BAR_NAME_2), BAR_COLOR_2,"rate");
    }

    private void setBarSeries(BarSeries bar,String color,String sign) {
        List<Map<String, Object>> dataMap = getBarDataMap(color,sign);
        bar.setPropValue("data", dataMap);
        bar.setPropValue("colorBy", "data");
        bar.setPropValue("barGap", "5%");
        bar.setPropValue("barMaxWidth", "30");
        bar.setPropValue("barCategoryGap", "20%");

        // Hide data labels on bars
        Map<String, Object> label =  new HashMap<>(2) ;
        label.put("show", false);
        bar.setPropValue("label",label );

        // Add hours unit formatter for bar tooltip display
        String format = "function (value) {return value + 'h';}";
        Map<String, Object> tooltip =  new HashMap<>(2) ;
        tooltip.put("valueFormatter", format);
        bar.setPropValue("tooltip", tooltip);
        List<Object> funPath = new ArrayList<>(3);
        funPath.add("tooltip");
        funPath.add("valueFormatter");
        bar.addFuncPath(funPath);
    }

    /**
     * Builds one data item per row, each with its own itemStyle color. The sign "cap" reads index
     * 0 and anything else reads index 1, and the values are passed on unscaled.
     */
    private List<Map<String, Object>> getBarDataMap(String color,String sign) {
        List<Map<String, Object>> list = new ArrayList<>(10);
        Collection<Object[] > values = getSeriesValues();
        for (Object[] object : values) {
            Map<String, Object> map = new HashMap<>(2);
            if ("cap".equals(sign)) {
                map.put("value",object[0]);
            }else {
                map.put("value",object[1]);
            }
            Map<String, Object> itemStyle = new HashMap<>(2);
            itemStyle.put("color",color);
            map.put("itemStyle",itemStyle);
            list.add(map);
        }
        return list;
    }

    /**
     * The rows the series plot, in step with the X categories: in "line" mode the "xydata" row is
     * left out, as getXAxisValues leaves out its key.
     */
    private Collection<Object[]> getSeriesValues() {
        if (!"line".equals(type)) {
            return allDataMap.values();
        }
        LinkedHashMap<String, Object[]> rows = new LinkedHashMap<>(allDataMap);
        rows.remove("xydata");
        return rows.values();
    }

    private void createYAxis() {
        // The rate maximum is scaled by 100 before rounding. For example, 1.234 becomes 123.4,
        // rounds up to 124, and getNextMultiple then gives 125.
        BigDecimal maxHour = (BigDecimal) xyOb[0];
        BigDecimal maxRate = (BigDecimal) xyOb[1];
        maxRate = maxRate.multiply(new BigDecimal(100));

        // For example, maxHour 37.2 rounds up to 38, and getNextMultiple gives 40 with a step of
        // 40/5 = 8. An exact 40 would become 45, because the next multiple is always strictly
        // greater.
        int maxVal = maxHour.setScale(0,RoundingMode.CEILING).intValue() ;
        int maxPercent = maxRate.setScale(0,RoundingMode.CEILING).intValue() ;

        maxVal = getNextMultiple(maxVal,5) ;
        maxPercent = getNextMultiple(maxPercent,5) ;
        // Both maxima are multiples of 5, so dividing by 5 always yields a whole interval and
        // exactly five even steps per axis.
        int stepNum = 5 ;

        Axis yAxis_1 = chart.createYAxis(ResManager.loadKDString("  产能或负荷(h)","","" ,new Object[0]) , AxisType.value);
        setYAxis(yAxis_1,maxVal,maxVal/stepNum,"{value}h") ;

        Axis yAxis_2 = chart.createYAxis(ResManager.loadKDString("产能负荷率(%)  ","","" ,new Object[0]), AxisType.value);
        setYAxis(yAxis_2,maxPercent,maxPercent/stepNum,"{value}%") ;

    }

    /**
     * Min, max and interval are all fixed, so both axes get the same number of ticks. nameGap 50
     * moves the centered axis name clear of the tick labels.
     */
    private void setYAxis(Axis yAxis ,int maxVal,int interval,String format) {
        yAxis.setMax(maxVal);
        yAxis.setMin(0);
        yAxis.setInterval(interval);
        Map<String, Object> axisLabel = new HashMap<>(2);
        axisLabel.put("formatter",format );
        yAxis.setPropValue("axisLabel",axisLabel);
        yAxis.setPropValue("nameLocation","center");
        yAxis.setPropValue("nameGap",50);
    }

    private BigDecimal getMax(BigDecimal maxHour, BigDecimal useCapacity) {
        return maxHour.compareTo(useCapacity) >= 0
                ? maxHour
                : useCapacity;
    }

    /**
     * Returns the smallest multiple of base strictly greater than num: 38 gives 40, 40 gives 45
     * and 0 gives 5. floorMod keeps the remainder non-negative, so -3 gives 0, and a base of 0
     * returns 0.
     */
    private int getNextMultiple(int num, int base) {
        if (base == 0) {
            return  0 ;
        }
        int remainder = Math.floorMod(num, base);
        return num + (remainder == 0 ? base : base - remainder);
    }

    private int getGcd(int a, int b) {
        return BigInteger.valueOf(a)
                .gcd(BigInteger.valueOf(b))
                .intValue();
    }

    /**
     * The category axis uses a shadow pointer that highlights the whole column of the hovered
     * category.
     */
    private void createXAxis() {
        Axis xAxis = chart.createXAxis("", AxisType.category);
        xAxis.setCategorys(getXAxisValues());
        Map<String, Object> xaxisPointer = new HashMap<>();
        xaxisPointer.put("type","shadow");
        xAxis.setPropValue("axisPointer", xaxisPointer);
    }

    private String[] getXAxisValues() {
        // In "line" mode the "xydata" key is skipped. A hyphenated key shows its second and third
        // parts joined by "/", so "a-b-c" becomes "b/c". A hyphenated key with fewer than three
        // parts throws ArrayIndexOutOfBoundsException.
        if ("line".equals(type)) {
            Set<String> line = allDataMap.keySet();
            List<String> list = new ArrayList<>(16);
            for (String key : line) {
                if ("xydata".equals(key)) {
                    continue;
                }
                if (key.contains("-")) {
                    String[] split = key.split("-");
                    list.add(split[1]+"/"+split[2]);
                    continue;
                }
                list.add(key);
            }
            return list.toArray(new String[0]);
        }
        // Other types return every key as it is, without skipping any.
        return  allDataMap.keySet().toArray(new String[0]) ;
    }

    private void clearData() {
        // Reset all chart data and graphics to initial state
        chart.clearData();
        chart.clearGraphic();
    }

}
