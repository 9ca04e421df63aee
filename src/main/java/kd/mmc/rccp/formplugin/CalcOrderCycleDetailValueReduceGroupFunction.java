/*
 * Turns grouped order allocation rows into one output row per order number, line sequence and
 * resource, spreading allocated quantity into one column per day or per cycle. getResultRowMeta
 * must run before reduce, because it fills the field, dataType and dateToIndex tables that
 * reduce reads. Each instance has tables of its own. reduce expects rows of the same key to
 * arrive together. The first row of a key fills the descriptive columns, and later rows add their
 * quantity into the matching period column.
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

import kd.bos.algo.Collector;
import kd.bos.algo.DataType;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;

public class CalcOrderCycleDetailValueReduceGroupFunction extends ReduceGroupFunctionWithCollector {

	private int cycle;
	private Date startDate;
	/**
	 * Rebuilt by fieldAndDataType as ten fixed columns followed by one quantity column per period.
	 */
	private String[] field;
	private DataType[] dataType;
	/**
	 * Maps a period key to its output column: a yy/MM/dd date string when cycleType is A,
	 * otherwise a cycle name from indexToCycle.
	 */
	private Map<String,Integer> dateToIndex;
	private List<Date[]> dateList;
	private Map<Integer, String> indexToCycle;
	private String cycleType;
	
	public CalcOrderCycleDetailValueReduceGroupFunction(int cycle,Date startDate,List<Date[]> dateList,String cycletype,Map<Integer, String> indexToCycle) {
		this.cycle = cycle;
		this.startDate = startDate;
		this.dateList = dateList;
		this.indexToCycle = indexToCycle;
		cycleType = cycletype;
	}

	@Override
	public void reduce(Iterator<Row> iterator, Collector listCollector) {
		String billNoResDate = "";
		// Uses the same pattern as the dateToIndex keys built in fieldAndDataType, so the
		// daily-mode lookup finds its column.
		SimpleDateFormat sdf = new SimpleDateFormat("yy/MM/dd");
		Object[] newRow = new Object[field.length];
		List<String> billNoResDateList = new ArrayList<>(100);
		List<Integer> indexList = new ArrayList<>(100);
		int index = 0;
		String preBillNo = "";

		while (iterator.hasNext()) {
			Boolean isCon = true;
			Row row = iterator.next();
			String orderno = row.getString("orderno");
			String resnumber = row.getString("resnumber");
			Integer orderseq = row.getInteger("orderseq");
			Date evaldate = row.getDate("evaldate");
			String dateKey = sdf.format(evaldate);
			// 单号，行号，资源
			billNoResDate = orderno + orderseq + resnumber;
			//初始 数据
			int column = 0;
			if (!"A".equals(cycleType)) {
				// A change of key restarts the cycle search at the first range and forgets which
				// cycles this key has already seen.
				if (!preBillNo.equals(billNoResDate)) {
					preBillNo = billNoResDate;
					index = 0;
					indexList.clear();
					newRow = new Object[field.length];
				}
				// The search starts at the last matched cycle index, so rows within one key are
				// expected in ascending evaldate order.
				for (int i = index; i < this.dateList.size(); i++) {
					Date[] dates = this.dateList.get(i);
					if (evaldate.compareTo(dates[0]) >= 0 && evaldate.compareTo(dates[1]) <= 0) {
						if (!indexList.contains(i)) {
							isCon = true;
							index = i;
							indexList.add(i);
						} else {
							isCon = false;
						}
						column = dateToIndex.get(indexToCycle.get(i));
						break;
					}
				}
			} else {
				column = dateToIndex.get(dateKey);
			}
			// 保证单号、行号和资源number唯一
			if (billNoResDateList.contains(billNoResDate)) {
				isCon = false;
			}
			if (isCon) {
				// The array is collected before initRowValue fills it, and it stays the target of
				// dealSameBill for later rows with the same key.
				newRow = new Object[field.length];
				billNoResDateList.add(billNoResDate);
				listCollector.collect(newRow);
				initRowValue(row, newRow, column);
			} else {
				dealSameBill(row, newRow, column);
			}

		}
	}

	private void dealSameBill(Row row, Object[] newRow, Integer column) {
		// 同一行数据(日期和资源相同，只需要累加数量)
		if (newRow[column] == null) {
			newRow[column] = BigDecimal.ZERO;
		}
		BigDecimal currentallocateqty = row.getBigDecimal("currentalloacateqty");
		if (currentallocateqty == null) {
			currentallocateqty = BigDecimal.ZERO;
		}
		newRow[column] = ((BigDecimal) newRow[column]).add(currentallocateqty);
	}
	/**
	 * Adds one calendar day in the system default time zone and returns midnight of that day, so
	 * any time of day is dropped.
	 */
	public Date addOneDay(Date date) {
        LocalDate localDate = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate nextDay = localDate.plusDays(1);
        return Date.from(nextDay.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
	
	private void fieldAndDataType() {
		dateToIndex = new HashMap<>(cycle);
		// For example, cycle 3 gives 13 columns: the ten fixed ones, then ordernum1 to ordernum3
		// at indexes 10 to 12.
		field = new String[cycle + 10];
		dataType = new DataType[cycle + 10];

		int a = 0;
		field[a] = "orcyclebillno";
		dataType[a++] = StringType.StringType;
		field[a] = "orcycleproductnumber";
		dataType[a++] = StringType.StringType;
		field[a] = "orcycleproductname";
		dataType[a++] = StringType.StringType;
		field[a] = "orcycleoriginorderqty";
		dataType[a++] = new BigDecimalType();
		field[a] = "orcycleproductunit";
		dataType[a++] = new LongType();
		field[a] = "orcycleplanstartdate";
		dataType[a++] = new DateType();
		field[a] = "orcycleplanenddate";
		dataType[a++] = new DateType();
		field[a] = "orcycleassresnumber";
		dataType[a++] = StringType.StringType;
		field[a] = "orcycleassredname";
		dataType[a++] = StringType.StringType;
		field[a] = "orcycleassredseq";
		dataType[a++] = new IntegerType();
		SimpleDateFormat formatter = new SimpleDateFormat("yy/MM/dd");
		Date date = startDate;
		// Column i gets startDate plus (i - 10) days in daily mode, or the cycle name at index i -
		// 10 otherwise; the date advances in both modes but is only used in daily mode.
		for (int i = 10; i < cycle + 10; i++) {
			String dateKey = formatter.format(date);
			field[i] = "ordernum" + (i - 9);
			dataType[i] = new BigDecimalType();
			if("A".equals(cycleType)) {
				dateToIndex.put(dateKey,i);
			}else {
				dateToIndex.put(indexToCycle.get(i-10),i);
			}
			date = addOneDay(date);
		}
	}

	private void initRowValue(Row row, Object[] newRow, Integer column) {

		String orderno = row.getString("orderno");
		newRow[0] = orderno;
		newRow[1] = row.get("productnumber");
		newRow[2] = row.get("productname");
		newRow[3] = row.get("originorderqty");
		newRow[4] = row.get("productunit");
		newRow[5] = row.get("planstartdate");
		newRow[6] = row.get("planenddate");
		newRow[7] = row.get("resnumber");
		newRow[8] = row.get("resname");
		newRow[9] = row.get("orderseq");
		// Only the period column of this row's date or cycle is set; the other period columns stay
		// null until a later row adds to them.
		newRow[column] = row.get("currentalloacateqty");
	}

	@Override
	public RowMeta getResultRowMeta() {
		// Rebuilds this instance's tables on every call before describing them.
		fieldAndDataType();
		RowMeta rowMeta = new RowMeta(field, dataType);
		return rowMeta;
	}
}
