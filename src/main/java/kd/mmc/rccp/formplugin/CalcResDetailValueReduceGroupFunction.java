/*
 * Expands each resource's daily capacity and load, handed in through the constructor, into one
 * output row per resource and per chosen metric, with one numeric column per planning period.
 * getResultRowMeta must run first, because it builds the column names, the column types and
 * the dateToIndex lookup that reduce uses to place each period's value. reduce never reads the
 * grouped input rows. It first sums the capacity and load of every date that falls inside each
 * dateList range, under that range's indexToCycle label. It then derives metrics A to G from those
 * sums, and the current user's saved display setting decides which metrics become rows.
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
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CalcResDetailValueReduceGroupFunction extends ReduceGroupFunctionWithCollector {

	/**
	 * Number of period columns; every output row is cycle + 4 wide, the first four being resource
	 * number, name, metric code and resource id.
	 */
	private int cycle;

	private Date startDate;

	private String[] field;
	private DataType[] dataType;
	/**
	 * Maps a column key to its row index, starting at 4: a yyyy-MM-dd date when cycleType is "A",
	 * otherwise the period label from indexToCycle. Like field and dataType, it belongs to this
	 * instance and is replaced on each getResultRowMeta call.
	 */
	private Map<String, Integer> dateToIndex;

	/**
	 * Inclusive [start, end] date ranges, one per period; a range's position in this list is its
	 * key into indexToCycle.
	 */
	private List<Date[]> dateList;
	private Map<Integer, String> indexToCycle;
	private String cycleType;

	/**
	 * Resource number to yyyy-MM-dd date string to a two-element array holding capacity at 0 and
	 * load at 1.
	 */
	private Map<String, Map<String, BigDecimal[]>> allResCapa_all;
	private Map<String, String> resNumberToName;
	private Map<String, Long> resNumberToId;

	public CalcResDetailValueReduceGroupFunction(int cycle, Date startDate, List<Date[]> dateList,
			Map<Integer, String> indexToCycle, String cycletype,
			Map<String, Map<String, BigDecimal[]>> allResCapa_all, Map<String, String> resNumberToName,
			Map<String, Long> resNumberToId) {
		super();
		this.cycle = cycle;
		this.startDate = startDate;
		this.dateList = dateList;
		this.indexToCycle = indexToCycle;
		this.cycleType = cycletype;
		this.allResCapa_all = allResCapa_all;
		this.resNumberToName = resNumberToName;
		this.resNumberToId = resNumberToId;

	}

	@Override
	public void reduce(Iterator<Row> iterator, Collector collector) {

		// Metric codes in display order; each resource gets one output row per code, duplicates
		// included.
		List<String> showSetValue = getShowSetValue();

		Map<String, Map<String, BigDecimal[]>> resnumberToCycleCapaLoad = new HashMap<String, Map<String, BigDecimal[]>>(
				16);
		// 遍历所有日期 A待分摊容量；B已分配负荷；C剩余容量（不会小于0）；D超负荷负荷；E剩余负荷；F产能负荷率；G容量-负荷（有负数）
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// c follows the position in dateList, so indexToCycle.get(c) is the label of the current
		// range.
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
						// A date key not in yyyy-MM-dd form aborts the whole reduce with a
						// KDBizException carrying the parse message.
						day = sdf.parse(dateKey);
					} catch (Exception e) {
						throw new KDBizException(e.getMessage());
					}
					// Both ends are inclusive and parse yields midnight, so a range ending at
					// midnight of a day still takes that day's key; overlapping ranges each
					// receive the same date.
					if (dates[0].compareTo(day) <= 0 && dates[1].compareTo(day) >= 0) {
						// 说明这个日期在这个区间内
						// 合并
						if (resnumberToCycleCapaLoad.containsKey(resnumber)) {
							Map<String, BigDecimal[]> cycleCapaLoad = resnumberToCycleCapaLoad.get(resnumber);
							if (cycleCapaLoad == null) {
								continue;
							}
							if (cycleCapaLoad.containsKey(cycle_c)) {
								// 分别累加容量、负荷
								BigDecimal[] capaLoad = cycleCapaLoad.get(cycle_c);
								capaLoad[0] = capaLoad[0].add(capaToLoad[0]);
								capaLoad[1] = capaLoad[1].add(capaToLoad[1]);
								cycleCapaLoad.put(cycle_c, capaLoad);
							} else {
								// A fresh array rather than the source array, so the later
								// in-place additions never alter allResCapa_all.
								BigDecimal[] capaLoad = new BigDecimal[2];
								capaLoad[0] = capaToLoad[0];
								capaLoad[1] = capaToLoad[1];
								cycleCapaLoad.put(cycle_c, capaLoad);
							}
						} else {
							// First date found for this resource in any range; it starts its
							// period map, again with a copied array.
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

		for (Entry<String, Map<String, BigDecimal[]>> mapEntry_res : resnumberToCycleCapaLoad.entrySet()) {
			Map<String, BigDecimal[]> cycleCapaLoad = mapEntry_res.getValue();
			// Blank rows for this resource, one per metric; period columns with no summed data
			// stay null.
			List<Object[]> rowList = getNewRow(showSetValue);

			for (Entry<String, BigDecimal[]> mapEntry_dateToCapaLoad : cycleCapaLoad.entrySet()) {
				String periodKey = mapEntry_dateToCapaLoad.getKey();
				BigDecimal[] capaToLoad = mapEntry_dateToCapaLoad.getValue();

				// 找到日期的位置
				Integer column = dateToIndex.get(periodKey);

				// The period label must be a key that fieldAndDataType put into dateToIndex, or
				// there is no column index for it; with cycleType "A" that means labels equal to
				// yyyy-MM-dd strings.
				for (Object[] newRow : rowList) {
					String metric = newRow[2].toString();
					newRow[0] = mapEntry_res.getKey();
					newRow[1] = resNumberToName.get(mapEntry_res.getKey());
					newRow[3] = resNumberToId.get(mapEntry_res.getKey());
					if ("A".equals(metric)) {
						// 待分摊容量
						newRow[column] = capaToLoad[0];
					}
					if ("B".equals(metric)) {
						// 已分配负荷
						newRow[column] = capaToLoad[1];
					}

					// C and D never go below zero, and codes outside A to G leave the cell null.
					if ("C".equals(newRow[2])) {
						// 剩余容量
						newRow[column] = capaToLoad[0].subtract(capaToLoad[1]).max(BigDecimal.ZERO);
					}
					if ("D".equals(newRow[2])) {
						// 超负荷负荷
						newRow[column] = capaToLoad[1].subtract(capaToLoad[0]).max(BigDecimal.ZERO);
					}
					// E and G both hold capacity minus load and may go negative, e.g. capacity 40
					// and load 50 give -10.
					if ("E".equals(newRow[2])) {
						// 剩余负荷
						newRow[column] = capaToLoad[0].subtract(capaToLoad[1]);
					}
					// The load-to-capacity ratio is rounded half-up to 4 places, then shown as a
					// percentage with 2 places: load 30 over capacity 40 gives 0.7500, then 75.00,
					// while zero or negative capacity gives 0.00.
					if ("F".equals(newRow[2])) {
						// 产能负荷率
						// 周期容量为0时，负荷率为0 F=B/A*100%容量不能为负数
						if (capaToLoad[0].compareTo(BigDecimal.ZERO) > 0) {
							// 负荷/容量
							BigDecimal rate = capaToLoad[1].divide(capaToLoad[0], 4, BigDecimal.ROUND_HALF_UP);
							newRow[column] = rate.multiply(new BigDecimal(100)).setScale(2, BigDecimal.ROUND_HALF_UP);
						} else {
							newRow[column] = BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP);
						}
					}
					if ("G".equals(newRow[2])) {
						// 容量-负荷有负数
						newRow[column] = capaToLoad[0].subtract(capaToLoad[1]);
					}

				}
			}
			// Rows are emitted only after every period of the resource is filled; the order of
			// resources follows HashMap iteration.
			for (Object[] newRow : rowList) {
				collector.collect(newRow);
			}
		}

	}

	private List<Object[]> getNewRow(List<String> showSetValue) {
		List<Object[]> newRowList = new ArrayList<Object[]>(showSetValue.size());
		for (String metric : showSetValue) {
			Object[] newRow = new Object[cycle + 4];
			newRow[2] = metric;
			newRowList.add(newRow);
		}
		return newRowList;
	}

	/**
	 * Reads the metric field of the rccp_showset record created by the current user, a
	 * comma-separated code list whose empty pieces are dropped, so "A,,F" gives A and F; a user
	 * with no record gets A, B, F and G.
	 */
	private List<String> getShowSetValue() {
		List<String> metricList = new ArrayList<String>(12);
		// 获取当前用户的设置
		DynamicObject showset = QueryServiceHelper.queryOne("rccp_showset", "metric",
				new QFilter[] { new QFilter("creater", "=", RequestContext.getOrCreate().getCurrUserId()) });
		// 判断这个人有没有设置过
		if (showset != null) {
			String metric = showset.getString("metric");
			String[] split = metric.split(",");
			for (String str : split) {
				if (!str.isEmpty()) {
					metricList.add(str);
				}
			}
		} else {// 给没保存设置的人默认值
			metricList.add("A");
			metricList.add("B");
			metricList.add("F");
			metricList.add("G");
		}
		return metricList;
	}

	/**
	 * Steps to midnight of the next calendar day in the system time zone, whatever the time of day
	 * of the input, so repeated calls walk day by day.
	 */
	public Date addOneDay(Date date) {
		// 将Date转换为LocalDate
		LocalDate localDate = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();

		// 添加一天
		LocalDate nextDay = localDate.plusDays(1);

		// 将LocalDate转换回Date
		return Date.from(nextDay.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	/**
	 * Column i, counted from 4, is named num(i-3), so cycle 3 gives num1 to num3 at indexes 4 to
	 * 6. Its dateToIndex key is either startDate plus (i-4) days or indexToCycle.get(i-4).
	 */
	private void fieldAndDataType() {

		dateToIndex = new HashMap<String, Integer>(cycle);
		// 资源编号、资源名称、主维度、资源id、各周期数值
		field = new String[cycle + 4];
		dataType = new DataType[cycle + 4];
		field[0] = "resnumberdetail";
		field[1] = "resnamedetail";
		field[2] = "staquota";
		field[3] = "resourceid";

		dataType[0] = StringType.StringType;
		dataType[1] = StringType.StringType;
		dataType[2] = StringType.StringType;
		dataType[3] = StringType.StringType;

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date date = startDate;
		for (int i = 4; i < cycle + 4; i++) {
			String dateKey = formatter.format(date);
			field[i] = "num" + (i - 3);
			dataType[i] = new BigDecimalType();
			if ("A".equals(this.cycleType)) {
				dateToIndex.put(dateKey, i);
			} else {
				dateToIndex.put(indexToCycle.get(i - 4), i);
			}
			
			date = addOneDay(date);
		}
	}

	@Override
	public RowMeta getResultRowMeta() {

		// This must run before reduce, which reads the dateToIndex built here.
		fieldAndDataType();

		RowMeta rowMeta = new RowMeta(field, dataType);

		return rowMeta;
	}

}
