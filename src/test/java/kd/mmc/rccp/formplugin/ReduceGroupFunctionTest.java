/*
 * Checks the reduce-group functions that turn per-resource, per-day capacity/load maps, or
 * allocation rows, into report rows. Each function is built with its cycles (start and end day
 * pairs), its column names by cycle index and its data. reduce is then given an iterator and a
 * collector that appends each output Object[] to collected. Functions that only read their maps
 * get an empty iterator, while the order-load ones read Rows built by allocation. setUp empties
 * the store and signs in user 7, who owns the rccp_showset record saved in one test.
 */
package kd.mmc.rccp.formplugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.ArrayRow;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ReduceGroupFunctionTest {

    /**
     * Field order matches the values array in allocation, so the positions the tests read line up
     * with these names.
     */
    private static final String[] ALLOCATION_FIELDS = {"orderno", "orderseq", "resnumber", "resname", "isreplaceres",
            "currentlallocateoad", "currentallocatecapacity", "currentalloacateqty", "productnumber", "productname",
            "originorderqty", "productunit", "planstartdate", "planenddate", "capacitygap", "repalaceno", "productid",
            "evaldate"};

    /**
     * Output rows in emission order, a new list per test.
     */
    private final List<Object[]> collected = new ArrayList<>();

    @BeforeEach
    void setUp() {
        // Clearing the store stops an rccp_showset saved by one test from changing another's
        // metrics. User 7 matches that record's creater.
        DataStore.clear();
        RequestContext.getOrCreate().setCurrUserId(7L);
    }

    private static Date day(String text) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    /**
     * Capacity comes first and load second in each pair, as the functions read them.
     */
    private static BigDecimal[] capLoad(int capacity, int load) {
        return new BigDecimal[] {BigDecimal.valueOf(capacity), BigDecimal.valueOf(load)};
    }

    /** One allocation row: order, line, resource, name, replacement flag, load, capacity, quantity, evaluation day. */
    private static Row allocation(String order, int seq, String res, String resName, boolean replace, int load, int cap,
            int qty, Date evaldate) {
        DataType[] types = new DataType[ALLOCATION_FIELDS.length];
        Arrays.fill(types, new BigDecimalType());
        // Fixed per-row values: no plan dates, zero gap, productid 99 (checked as po1[14]).
        Object[] values = {order, seq, res, resName, replace, BigDecimal.valueOf(load), BigDecimal.valueOf(cap),
                BigDecimal.valueOf(qty), "P-" + order, "Product " + order, BigDecimal.TEN, 11L, null, null,
                BigDecimal.ZERO, "", 99L, evaldate};
        return new ArrayRow(new RowMeta(ALLOCATION_FIELDS, types), values);
    }

    /**
     * Bounds come in pairs of start and end day. An odd count would fail on the last read.
     */
    private static List<Date[]> cycles(String... bounds) throws ParseException {
        List<Date[]> list = new ArrayList<>();
        for (int i = 0; i < bounds.length; i += 2) {
            list.add(new Date[] {day(bounds[i]), day(bounds[i + 1])});
        }
        return list;
    }

    /**
     * Keys run from 0 in cycle order, so names("W1","W2") labels the first cycle W1.
     */
    private static Map<Integer, String> names(String... names) {
        Map<Integer, String> map = new HashMap<>();
        for (int i = 0; i < names.length; i++) {
            map.put(i, names[i]);
        }
        return map;
    }

    @Test
    void cycleMaxValueRatesEachResourceAndAveragesTheCycleTotals() throws ParseException {
        Map<String, Map<String, BigDecimal[]>> capa = new LinkedHashMap<>();
        capa.put("R1", Collections.singletonMap("2026-12-08", capLoad(8, 10)));
        capa.put("R2", Collections.singletonMap("2026-12-09", capLoad(8, 4)));
        new CalcCycleMaxValueReduceGroupFunction(cycles("2026-12-07", "2026-12-13"), names("W1"), capa)
                .reduce(Collections.emptyIterator(), collected::add);
        assertEquals(1, collected.size());
        assertArrayEquals(new Object[] {"W1", new BigDecimal("16"), new BigDecimal("14"), new BigDecimal("1.2500"),
                new BigDecimal("0.5000"), new BigDecimal("0.8750"), "C"}, collected.get(0));
    }

    @Test
    void cycleMaxValueGivesZerosAndStatusAToACycleWithNoDay() throws ParseException {
        Map<String, Map<String, BigDecimal[]>> capa = new LinkedHashMap<>();
        capa.put("R1", Collections.singletonMap("2026-12-07", capLoad(8, 4)));
        new CalcCycleMaxValueReduceGroupFunction(cycles("2026-12-07", "2026-12-13", "2026-12-14", "2026-12-20"),
                names("W1", "W2"), capa).reduce(Collections.emptyIterator(), collected::add);
        BigDecimal zero = BigDecimal.ZERO;
        BigDecimal half = new BigDecimal("0.5000");
        assertArrayEquals(new Object[] {"W1", new BigDecimal("8"), new BigDecimal("4"), half, half, half, "A"},
                collected.get(0));
        assertArrayEquals(new Object[] {"W2", zero, zero, zero, zero, zero, "A"}, collected.get(1));
    }

    @Test
    void resMaxValueSummarisesEachResourceOverItsCycles() throws ParseException {
        Map<String, Map<String, BigDecimal[]>> capa = new LinkedHashMap<>();
        Map<String, BigDecimal[]> r1 = new LinkedHashMap<>();
        r1.put("2026-12-08", capLoad(50, 45));
        r1.put("2026-12-15", capLoad(40, 48));
        capa.put("R1", r1);
        // R2 has no day inside a cycle, so it gives no row.
        capa.put("R2", Collections.singletonMap("2026-12-25", capLoad(10, 5)));
        Map<String, String> resNames = Collections.singletonMap("R1", "Lathe");
        CalcResMaxValueReduceGroupFunction function = new CalcResMaxValueReduceGroupFunction(2, day("2026-12-07"),
                cycles("2026-12-07", "2026-12-13", "2026-12-14", "2026-12-20"), names("W1", "W2"), "B", capa, resNames);
        // The row meta is built before reduce, as in every function test here.
        function.getResultRowMeta();
        function.reduce(Collections.emptyIterator(), collected::add);
        assertEquals(1, collected.size());
        assertArrayEquals(new Object[] {"R1", "Lathe", new BigDecimal("90"), new BigDecimal("93"),
                new BigDecimal("1.2000"), new BigDecimal("0.9000"), new BigDecimal("1.0333"), "B"}, collected.get(0));
    }

    @Test
    void resDetailGivesOneRowPerMetricOfTheUsersShowSetting() throws ParseException {
        // R1 has data for 12-07 (40, 30) and 12-08 (40, 50). The third daily cycle, 12-09, has
        // none, so every row ends with null in num3.
        Map<String, Map<String, BigDecimal[]>> capa = new LinkedHashMap<>();
        Map<String, BigDecimal[]> r1 = new LinkedHashMap<>();
        r1.put("2026-12-07", capLoad(40, 30));
        r1.put("2026-12-08", capLoad(40, 50));
        capa.put("R1", r1);
        CalcResDetailValueReduceGroupFunction function = new CalcResDetailValueReduceGroupFunction(3, day("2026-12-07"),
                cycles("2026-12-07", "2026-12-07", "2026-12-08", "2026-12-08", "2026-12-09", "2026-12-09"),
                names("2026-12-07", "2026-12-08", "2026-12-09"), "A", capa, Collections.singletonMap("R1", "Lathe"),
                Collections.singletonMap("R1", 501L));
        // Fields run resource number, name, metric, resource id, then num1..num3, so three cycles
        // put num3 at index 6.
        assertEquals("num3", function.getResultRowMeta().getFields()[6].getName());
        // Another report's columns, built meanwhile, do not move this one's.
        new CalcResDetailValueReduceGroupFunction(1, day("2026-12-10"), cycles("2026-12-10", "2026-12-10"),
                names("2026-12-10"), "A", capa, null, null).getResultRowMeta();

        // A user without a setting gets the metrics A, B, F and G.
        function.reduce(Collections.emptyIterator(), collected::add);
        // Worked rows: A is capacity (40, 40). B is load (30, 50). F is load as a percentage of
        // capacity to two places (30/40 gives 75.00, 50/40 gives 125.00). G is capacity minus load
        // (10, -10).
        assertEquals(4, collected.size());
        assertArrayEquals(new Object[] {"R1", "Lathe", "A", 501L, new BigDecimal("40"), new BigDecimal("40"), null},
                collected.get(0));
        assertArrayEquals(new Object[] {"R1", "Lathe", "B", 501L, new BigDecimal("30"), new BigDecimal("50"), null},
                collected.get(1));
        assertArrayEquals(new Object[] {"R1", "Lathe", "F", 501L, new BigDecimal("75.00"), new BigDecimal("125.00"), null},
                collected.get(2));
        assertArrayEquals(new Object[] {"R1", "Lathe", "G", 501L, new BigDecimal("10"), new BigDecimal("-10"), null},
                collected.get(3));

        // The current user's rccp_showset decides the metrics; empty pieces are dropped.
        DynamicObject showSet = new DynamicObject("rccp_showset");
        showSet.set("creater", 7L);
        showSet.set("metric", "C,D,,E");
        SaveServiceHelper.save(new DynamicObject[] {showSet});
        collected.clear();
        function.reduce(Collections.emptyIterator(), collected::add);
        assertEquals(3, collected.size());
        // C is the remaining capacity and D the overload, neither below zero.
        assertArrayEquals(new Object[] {"R1", "Lathe", "C", 501L, new BigDecimal("10"), BigDecimal.ZERO, null},
                collected.get(0));
        assertArrayEquals(new Object[] {"R1", "Lathe", "D", 501L, BigDecimal.ZERO, new BigDecimal("10"), null},
                collected.get(1));
        // E carries the same signed difference as G.
        assertArrayEquals(new Object[] {"R1", "Lathe", "E", 501L, new BigDecimal("10"), new BigDecimal("-10"), null},
                collected.get(2));
    }

    @Test
    void orderLoadDetailJoinsTheResourcesOfOneOrderLine() throws ParseException {
        List<Row> rows = Arrays.asList(
                allocation("PO1", 10, "R1", "Lathe", false, 10, 8, 5, null),
                allocation("PO1", 10, "R2", "Mill", true, 6, 4, 3, null),
                // A resource with nothing allocated is not listed.
                allocation("PO1", 10, "R3", "Drill", false, 0, 0, 0, null),
                allocation("PO2", 10, "R3", "Drill", false, 0, 0, 2, null));
        new CalcOrderLoadDetailValueReduceGroupFunction().reduce(rows.iterator(), collected::add);
        assertEquals(2, collected.size());
        Object[] po1 = collected.get(0);
        assertEquals("PO1", po1[0]);
        assertEquals("R1,R2", po1[6]);
        assertEquals("Lathe,Mill", po1[7]);
        // Matches total capacity over total load: (8+4)/(10+6)=12/16=0.7500.
        assertEquals(new BigDecimal("0.7500"), po1[8]);
        // True because R2 is flagged as a replacement.
        assertEquals(true, po1[10]);
        assertEquals(99L, po1[14]);
        Object[] po2 = collected.get(1);
        // PO2's R3 has quantity 2 and is listed, unlike PO1's all-zero R3.
        assertEquals("R3", po2[6]);
        // No load on the line gives a zero ratio.
        assertEquals(BigDecimal.ZERO, po2[8]);
        assertEquals(false, po2[10]);
    }

    @Test
    void orderCycleDetailAddsQuantitiesIntoTheirCycleColumns() throws ParseException {
        // W1 spans 12-07..12-09 and W2 spans 12-10..12-13. R1 gets 5+2=7 in W1 and 4 in W2. R2's 3
        // on 12-11 goes to W2, and its W1 cell stays null rather than zero.
        List<Row> rows = Arrays.asList(
                allocation("PO1", 10, "R1", "Lathe", false, 0, 0, 5, day("2026-12-07")),
                allocation("PO1", 10, "R1", "Lathe", false, 0, 0, 2, day("2026-12-08")),
                allocation("PO1", 10, "R1", "Lathe", false, 0, 0, 4, day("2026-12-10")),
                allocation("PO1", 10, "R2", "Mill", false, 0, 0, 3, day("2026-12-11")));
        CalcOrderCycleDetailValueReduceGroupFunction function = new CalcOrderCycleDetailValueReduceGroupFunction(2,
                day("2026-12-07"), cycles("2026-12-07", "2026-12-09", "2026-12-10", "2026-12-13"), "B",
                names("W1", "W2"));
        RowMeta meta = function.getResultRowMeta();
        // The cycle columns start at index 10: ordernum1 at 10, ordernum2 at 11.
        assertEquals("ordernum2", meta.getFields()[11].getName());
        // A three-cycle function is built after the first one's meta; the first still fills only
        // its two columns.
        new CalcOrderCycleDetailValueReduceGroupFunction(3, day("2026-12-14"),
                cycles("2026-12-14", "2026-12-14", "2026-12-15", "2026-12-15", "2026-12-16", "2026-12-16"), "B",
                names("X1", "X2", "X3")).getResultRowMeta();
        function.reduce(rows.iterator(), collected::add);
        assertEquals(2, collected.size());
        assertEquals("R1", collected.get(0)[7]);
        assertEquals(new BigDecimal("7"), collected.get(0)[10]);
        assertEquals(new BigDecimal("4"), collected.get(0)[11]);
        assertEquals("R2", collected.get(1)[7]);
        assertEquals(null, collected.get(1)[10]);
        assertEquals(new BigDecimal("3"), collected.get(1)[11]);
    }
}
