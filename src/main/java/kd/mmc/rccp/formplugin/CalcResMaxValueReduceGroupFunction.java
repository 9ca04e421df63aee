/*
 * Summarises each resource's capacity use in one row: total capacity and total load over every
 * date it has, the highest and lowest per-period load ratio, the overall ratio and a load status
 * code. reduce never reads the grouped input rows and takes every value from the constructor maps
 * instead. It first computes the totals, then sums capacity and load per resource for every date
 * inside each inclusive dateList range, keyed by that range's indexToCycle label. Finally it turns
 * those period sums into ratios. The result schema is the fixed static field and dataType pair.
 */
package kd.mmc.rccp.formplugin;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.algo.Collector;
import kd.bos.algo.DataType;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.StringType;
import kd.bos.exception.KDBizException;

public class CalcResMaxValueReduceGroupFunction extends ReduceGroupFunctionWithCollector {

	/**
	 * Fixed eight-column layout; reduce fills each row by these positions, 0 to 7.
	 */
	private static String[] field = new String[] { "resnumber", "resname", "restotal", "resloadtotal", "maxcapload",
			"mincapload", "avgcapload", "totalloadstatus" };
	private static DataType[] dataType = new DataType[] { new StringType(), new StringType(), new BigDecimalType(),
			new BigDecimalType(), new BigDecimalType(), new BigDecimalType(), new BigDecimalType(), new StringType() };
	// restotal 总容量
	// resloadtotal 总负荷
	// maxcapload 最大负荷
	// mincapload 最小负荷
	// avgcapload 平均利用率
	private static Map<String, Integer> dateToIndex;

	private List<Date[]> dateList;

	private Map<Integer, String> indexToCycle;

	private String cycleType;

	private int cycle;
	private Date startDate;

	/**
	 * Resource number to yyyy-MM-dd date string to a [capacity, load] array.
	 */
	private Map<String, Map<String, BigDecimal[]>> allResCapa_all;
	private Map<String, String> resNumberToName;

	public CalcResMaxValueReduceGroupFunction(int cycle, Date startDate, List<Date[]> dateList,
			Map<Integer, String> indexToCycle, String cycletype,
			Map<String, Map<String, BigDecimal[]>> allResCapa_new, Map<String, String> resNumberToName) {

		super();
		this.cycle = cycle;
		this.startDate = startDate;
		this.dateList = dateList;
		this.indexToCycle = indexToCycle;
		this.cycleType = cycletype;
		this.allResCapa_all = allResCapa_new;
		this.resNumberToName = resNumberToName;
	}

	@Override
	public void reduce(Iterator<Row> iterator, Collector collector) {

		Map<String, Map<String, BigDecimal[]>> resnumberToCycleCapaLoad = new HashMap<String, Map<String, BigDecimal[]>>(
				16);
		// 遍历所有日期

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		List<Object[]> collectList = new ArrayList<Object[]>(dateList.size());

		// The totals take every date of the resource, even dates outside all dateList ranges,
		// while the maximum and minimum below use only dates inside a range.
		for (Entry<String, Map<String, BigDecimal[]>> mapEntry_res : allResCapa_all.entrySet()) {
			Object[] newRow = new Object[field.length];
			String resnumber = mapEntry_res.getKey();
			collectList.add(newRow);
			newRow[0] = resnumber;
			newRow[1] = resNumberToName.get(resnumber);
			Map<String, BigDecimal[]> dateToCapaLoad = mapEntry_res.getValue();
			// 求资源的总负荷、算了总容量
			BigDecimal capa_all = BigDecimal.ZERO;
			BigDecimal load_all = BigDecimal.ZERO;
			for (Entry<String, BigDecimal[]> mapEntry_dateToCapaLoad : dateToCapaLoad.entrySet()) {
				BigDecimal[] capaToLoad = mapEntry_dateToCapaLoad.getValue();
				capa_all = capa_all.add(capaToLoad[0]);
				load_all = load_all.add(capaToLoad[1]);
			}
			newRow[2] = capa_all;
			newRow[3] = load_all;
		}

		// c follows the position in dateList so indexToCycle.get(c) names the current range;
		// matched dates are summed into fresh arrays, so allResCapa_all itself is never changed.
		int c = 0;
		for (Date[] dates : dateList) {
			String cycle_c = indexToCycle.get(c);
			for (Entry<String, Map<String, BigDecimal[]>> mapEntry_res : allResCapa_all.entrySet()) {
				String resnumber = mapEntry_res.getKey();
				Map<String, BigDecimal[]> dateToCapaLoad = mapEntry_res.getValue();
				for (Entry<String, BigDecimal[]> mapEntry_dateToCapaLoad : dateToCapaLoad.entrySet()) {
					String dateKey = mapEntry_dateToCapaLoad.getKey();
					BigDecimal[] capaToLoad = mapEntry_dateToCapaLoad.getValue();
					Date day = null;
					try {
						// A date key not in yyyy-MM-dd form aborts the reduce with a
						// KDBizException carrying the parse message.
						day = sdf.parse(dateKey);
					} catch (Exception e) {
						throw new KDBizException(e.getMessage());
					}
					// Both ends are inclusive, and a date inside overlapping ranges is added to
					// each of them.
					if (dates[0].compareTo(day) <= 0 && dates[1].compareTo(day) >= 0) {
						// 说明这个日期在这个区间内
						// 合并
						if (resnumberToCycleCapaLoad.containsKey(resnumber)) {
							Map<String, BigDecimal[]> cycleCapaLoad = resnumberToCycleCapaLoad.get(resnumber);
							if (cycleCapaLoad.containsKey(cycle_c)) {
								// 分别累加容量、负荷
								BigDecimal[] capaLoad = cycleCapaLoad.get(cycle_c);
								capaLoad[0] = capaLoad[0].add(capaToLoad[0]);
								capaLoad[1] = capaLoad[1].add(capaToLoad[1]);
								cycleCapaLoad.put(cycle_c, capaLoad);
							} else {
								BigDecimal[] capaLoad = new BigDecimal[2];
								capaLoad[0] = capaToLoad[0];
								capaLoad[1] = capaToLoad[1];
								cycleCapaLoad.put(cycle_c, capaLoad);
							}
						} else {
							Map<String, BigDecimal[]> cycleToCapaload = new HashMap<String, BigDecimal[]>(16);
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

		// A resource with no date inside any range has no entry here, so its row is never
		// collected. Otherwise its map holds at least one period, which guarantees slots 4 and 5
		// are set before the status test.
		for (Object[] objects : collectList) {
			String resnumber = objects[0].toString();
			Map<String, BigDecimal[]> cycleCapaLoad = resnumberToCycleCapaLoad.get(resnumber);
			if (cycleCapaLoad == null) {
				continue;
			}
			for (Entry<String, BigDecimal[]> mapEntry_cycle : cycleCapaLoad.entrySet()) {
				BigDecimal[] capaLoad = mapEntry_cycle.getValue();
				// A ratio counts only when load and capacity are both positive, e.g. load 45 over
				// capacity 50 gives 0.9000. A period lacking either sets the minimum to 0, which
				// then stays 0 because positive ratios never go below it; the maximum becomes 0
				// only if still unset.
				if (capaLoad[1].compareTo(BigDecimal.ZERO) > 0 && capaLoad[0].compareTo(BigDecimal.ZERO) > 0) {
					BigDecimal rate = capaLoad[1].divide(capaLoad[0], 4, BigDecimal.ROUND_HALF_UP);
					if (objects[4] == null) {
						objects[4] = rate;
					} else {
						if (rate.compareTo((BigDecimal) objects[4]) > 0) {
							objects[4] = rate;
						}
					}
					if (objects[5] == null) {
						objects[5] = rate;
					} else {
						if (rate.compareTo((BigDecimal) objects[5]) < 0) {
							objects[5] = rate;
						}
					}

				} else {
					objects[5] = BigDecimal.ZERO;
					if (objects[4] == null) {
						objects[4] = BigDecimal.ZERO;
					}
				}
			}

			// 平均利用率=总负荷/总容量
			// 如果总容量没值平均利用率那个就为0
			if (((BigDecimal) objects[2]).compareTo(BigDecimal.ZERO) != 0) {
				// The overall ratio uses the totals over all dates: load 90 over capacity 120
				// gives 0.7500, and zero total capacity gives 0.
				objects[6] = ((BigDecimal) objects[3]).divide(((BigDecimal) objects[2]), 4, BigDecimal.ROUND_HALF_UP);
			} else {
				objects[6] = BigDecimal.ZERO;
			}

			// 如果最大值、最小值大于1，是超负荷，
			// 如果最大值、最小值小于等于1，是欠负荷，
			if (((BigDecimal) objects[4]).compareTo(BigDecimal.ONE) > 0
					&& ((BigDecimal) objects[5]).compareTo(BigDecimal.ONE) > 0) {
				// Ratios above 1 mean overload: D when both maximum and minimum exceed 1, A when
				// both are at most 1, and B when they straddle 1, e.g. maximum 1.2 with minimum
				// 0.8.
				objects[7] = "D"; // 超负荷
			} else if (((BigDecimal) objects[4]).compareTo(BigDecimal.ONE) <= 0
					&& ((BigDecimal) objects[5]).compareTo(BigDecimal.ONE) <= 0) {
				objects[7] = "A"; // 欠负荷
			} else {
				objects[7] = "B"; // 正常
			}
			collector.collect(objects);
		}
	}

	@Override
	public RowMeta getResultRowMeta() {
		// The schema comes only from the static field and dataType arrays; fieldAndDataType just
		// rebuilds dateToIndex and leaves the schema as it is.
		fieldAndDataType();

		RowMeta newRowMeta = new RowMeta(field, dataType);
		return newRowMeta;
	}

	private void fieldAndDataType() {
		dateToIndex = new HashMap<String, Integer>(cycle);

		SimpleDateFormat formatter = new SimpleDateFormat("yy/MM/dd");
		Date date = startDate;
		for (int i = 3; i < cycle + 3; i++) {
			String dateKey = formatter.format(date);
			if ("A".equals(this.cycleType)) {
				dateToIndex.put(dateKey, i);
			} else {
				dateToIndex.put(indexToCycle.get(i - 3), i);
			}
			date = addOneDay(date);
		}
	}

	/**
	 * Returns midnight of the next calendar day in the system time zone, whatever the time of day
	 * of the input.
	 */
	public Date addOneDay(Date date) {
		// 将Date转换为LocalDate
		LocalDate localDate = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();

		// 添加一天
		LocalDate nextDay = localDate.plusDays(1);

		// 将LocalDate转换回Date
		return Date.from(nextDay.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

}
