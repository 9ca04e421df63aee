/*
 * Builds the per-cycle summary rows of the workshop daily load report from the capacity and load
 * maps passed to the constructor; the grouped input rows are not read. The first pass walks each
 * cycle range in dateList. It adds every resource's daily capacity and load whose date falls in
 * that range to the cycle row, and also to a per-resource, per-cycle total. The second pass turns
 * those totals into maximum, minimum and average load rates plus a status code, then collects one
 * row per cycle.
 */
package kd.mmc.rccp.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Collector;
import kd.bos.algo.DataType;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.StringType;
import kd.bos.exception.KDBizException;

/**
 * 车间日负荷报表 统计列计算 <br>
 */
public class CalcCycleMaxValueReduceGroupFunction extends ReduceGroupFunctionWithCollector {

	/**
	 * Position i here, the type at position i in dataType and index i of each collected Object[]
	 * must stay in step.
	 */
	private static String[] field = { "cycle_s", "totalcap", "totalload", "maxcaploadrate", "mincaploadrate", "avgcaploadrate", "resloadstatus" };
	private static DataType[] dataType = { new StringType(), new BigDecimalType(), new BigDecimalType(),
			new BigDecimalType(), new BigDecimalType(), new BigDecimalType(), new StringType() };
	/**
	 * Each element is an inclusive [start, end] date range, and its list position is also the key
	 * looked up in indexToCycle.
	 */
	private List<Date[]> dateList;
	private Map<Integer, String> indexToCycle;
	/**
	 * Resource number to a map of yyyy-MM-dd date strings to {capacity, load}.
	 */
	private Map<String, Map<String, BigDecimal[]>> allResCapa_all;

	public CalcCycleMaxValueReduceGroupFunction(List<Date[]> dateList, Map<Integer, String> indexToCycle,
			Map<String, Map<String, BigDecimal[]>> allResCapa_all) {
		this.dateList = dateList;
		this.indexToCycle = indexToCycle;
		this.allResCapa_all = allResCapa_all;
	}

	@Override
	public void reduce(Iterator<Row> iterator, Collector listCollector) {
		// Per resource, the cycle name maps to summed {capacity, load}, so rates are computed per
		// resource and not from the cycle totals.
		Map<String, Map<String, BigDecimal[]>> resnumberToCycleCapaLoad = new HashMap<>(16);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		List<Object[]> collectList = new ArrayList<>(dateList.size());
		// 周期序号
		int c = 0;
		for (Date[] dates : dateList) {
			Object[] newRow = new Object[field.length];
			collectList.add(newRow);
			// 周期名称
			String cycle_c = indexToCycle.get(c);
			// The cycle name is the key that links this row to the per-resource totals, so two
			// cycles with the same name would share totals.
			newRow[0] = cycle_c;
			for (Map.Entry<String, Map<String, BigDecimal[]>> mapEntry_res : allResCapa_all.entrySet()) {
				String resnumber = mapEntry_res.getKey();
				Map<String, BigDecimal[]> dateToCapaLoad = mapEntry_res.getValue();
				for (Map.Entry<String, BigDecimal[]> mapEntry_dateToCapaLoad : dateToCapaLoad.entrySet()) {
					String dateKey = mapEntry_dateToCapaLoad.getKey();
					BigDecimal[] capaToLoad = mapEntry_dateToCapaLoad.getValue();
					Date day = null;
					try {
						// A date key that does not parse as yyyy-MM-dd stops the whole reduce with
						// a KDBizException carrying the parse message.
						day = sdf.parse(dateKey);
					} catch (Exception e) {
						throw new KDBizException(e.getMessage());
					}
					// Both ends are inclusive, so a day equal to the start or end date counts
					// toward this cycle.
					if (dates[0].compareTo(day) <= 0 && dates[1].compareTo(day) >= 0) {
						// 保存日负荷到周期信息中
						if (newRow[1] == null) {
							newRow[1] = BigDecimal.ZERO;
						}
						if (newRow[2] == null) {
							newRow[2] = BigDecimal.ZERO;
						}
						newRow[1] = capaToLoad[0].add((BigDecimal) newRow[1]);
						newRow[2] = capaToLoad[1].add((BigDecimal) newRow[2]);
						// 日负荷信息保存到周期负荷列表中
						if (resnumberToCycleCapaLoad.containsKey(resnumber)) {
							Map<String, BigDecimal[]> cycleCapaLoad = resnumberToCycleCapaLoad.get(resnumber);
							if (cycleCapaLoad.containsKey(cycle_c)) {
								BigDecimal[] capaLoad = cycleCapaLoad.get(cycle_c);
								capaLoad[0] = capaLoad[0].add(capaToLoad[0]);
								capaLoad[1] = capaLoad[1].add(capaToLoad[1]);
								cycleCapaLoad.put(cycle_c, capaLoad);
							} else {
								// A fresh array is stored instead of capaToLoad itself, so later
								// in-place additions do not write back into the arrays of
								// allResCapa_all.
								BigDecimal[] capaLoad = new BigDecimal[2];
								capaLoad[0] = capaToLoad[0];
								capaLoad[1] = capaToLoad[1];
								cycleCapaLoad.put(cycle_c, capaLoad);
							}
						} else {
							Map<String, BigDecimal[]> cycleToCapaload = new HashMap<>(16);
							BigDecimal[] capaLoad = new BigDecimal[2];
							capaLoad[0] = capaToLoad[0];
							capaLoad[1] = capaToLoad[1];
							cycleToCapaload.put(cycle_c, capaLoad);
							resnumberToCycleCapaLoad.put(resnumber, cycleToCapaload);
						}
					}
				}
			}
			c++;
		}
		for (Object[] objects : collectList) {
			String cycle_s = objects[0].toString();
			// A cycle in which no resource had any day takes the else branch and is emitted as all
			// zeros with status A.
			if (objects[1] != null) {
				for (Map.Entry<String, Map<String, BigDecimal[]>> mapEntry_res : resnumberToCycleCapaLoad.entrySet()) {
					Map<String, BigDecimal[]> cycleCapaLoad = mapEntry_res.getValue();
					BigDecimal[] capaLoad = cycleCapaLoad.get(cycle_s);
					if (capaLoad == null) {
						continue;
					}
					if (capaLoad[1].compareTo(BigDecimal.ZERO) > 0 && capaLoad[0].compareTo(BigDecimal.ZERO) > 0) {
						// The rate is load divided by capacity to four decimals, rounded half up;
						// load 10 over capacity 8 gives 1.2500.
						BigDecimal rate = capaLoad[1].divide(capaLoad[0], 4, RoundingMode.HALF_UP);
						if (objects[3] == null) {
							objects[3] = rate;
						} else if (rate.compareTo((BigDecimal) objects[3]) > 0) {
							objects[3] = rate;
						}
						if (objects[4] == null) {
							objects[4] = rate;
						} else if (rate.compareTo((BigDecimal) objects[4]) < 0) {
							objects[4] = rate;
						}
					} else {
						// A resource with zero capacity or zero load in this cycle forces the
						// minimum to zero and, if no rate was set yet, the maximum too.
						objects[4] = BigDecimal.ZERO;
						if (objects[3] == null) {
							objects[3] = BigDecimal.ZERO;
						}
					}
				}
				// The average uses the cycle totals, not the mean of per-resource rates: loads 10
				// and 4 over capacities 8 and 8 give 14/16 = 0.8750.
				if (((BigDecimal) objects[1]).compareTo(BigDecimal.ZERO) != 0) {
					objects[5] = ((BigDecimal) objects[2]).divide((BigDecimal) objects[1], 4, RoundingMode.HALF_UP);
				} else {
					objects[5] = BigDecimal.ZERO;
				}
				// 负荷状态
				if (((BigDecimal) objects[3]).compareTo(BigDecimal.ONE) > 0
						&& ((BigDecimal) objects[4]).compareTo(BigDecimal.ONE) > 0) {
					// D only when both max and min exceed 1, A when both are at most 1, otherwise
					// C; rates 1.2500 and 0.5000 give C.
					objects[6] = "D";// 超负荷
				} else if (((BigDecimal) objects[3]).compareTo(BigDecimal.ONE) <= 0
						&& ((BigDecimal) objects[4]).compareTo(BigDecimal.ONE) <= 0) {
					objects[6] = "A";// 正常
				} else {
					objects[6] = "C"; // 临界负荷
				}
				listCollector.collect(objects);
			} else {
				objects[1] = BigDecimal.ZERO;
				objects[2] = BigDecimal.ZERO;
				objects[3] = BigDecimal.ZERO;
				objects[4] = BigDecimal.ZERO;
				objects[5] = BigDecimal.ZERO;
				objects[6] = "A";
				listCollector.collect(objects);
			}
		}

	}

	@Override
	public RowMeta getResultRowMeta() {
		RowMeta newRowMeta = new RowMeta(field, dataType);
		return newRowMeta;
	}
}
