/*
 * Merges allocation rows that share an order number and line sequence into one load detail row,
 * and expects such rows to arrive consecutively. reduce keeps running load and capacity sums for
 * the current order line. When the line changes or input ends, dealPreRowValue writes the ratio
 * into the row before moving on. Resource numbers and names are joined with commas, and the
 * replacement flag is set if any row of the line has it.
 */
package kd.mmc.rccp.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Collector;
import kd.bos.algo.DataType;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;

public class CalcOrderLoadDetailValueReduceGroupFunction extends ReduceGroupFunctionWithCollector {

	private static String[] field = { "orloadbillno", "pronumber", "orloadoriginorderqty", "orloadproductunit",
			"orloadplanstartdate", "orloadplanenddate", "assresnumber", "assredname", "orderloadisrate",
			"orloadcapacitygap", "usesubstituteres", "proname", "orloadbilllineseq", "repalaceno", "productid" };
	private static DataType[] dataType = { new StringType(), new StringType(), new BigDecimalType(), new LongType(),
			new DateType(), new DateType(), new StringType(), new StringType(), new BigDecimalType(),
			new BigDecimalType(), new BooleanType(), new StringType(), new IntegerType(), new StringType(),
			new LongType() };

	@Override
	public void reduce(Iterator<Row> iterator, Collector listCollector) {
		Object[] newRow = new Object[field.length];
		// Starting from the class name makes the first row always count as a new order line.
		String preSign = this.getClass().toString();
		BigDecimal load_all = BigDecimal.ZERO;
		BigDecimal cap_all = BigDecimal.ZERO;
		List<String> resnumbers = new ArrayList<>(16);
		while (iterator.hasNext()) {
			Row row = iterator.next();
			String orderno = row.getString("orderno");
			Integer orderseq = row.getInteger("orderseq");
			String resnumber = row.getString("resnumber");
			String resname = row.getString("resname");
			Boolean isreplaceres = row.getBoolean("isreplaceres");
			BigDecimal currentallocateload = row.getBigDecimal("currentlallocateoad");
			BigDecimal currentallocatecapacity = row.getBigDecimal("currentallocatecapacity");
			BigDecimal currentallocateqty = row.getBigDecimal("currentalloacateqty");
			if (currentallocateload == null) {
				currentallocateload = BigDecimal.ZERO;
			}
			if (currentallocatecapacity == null) {
				currentallocatecapacity = BigDecimal.ZERO;
			}
			String sign = orderno + "_" + orderseq;
			if (!sign.equals(preSign)) {
				// 处理之前数据
				preSign = sign;
				resnumbers = new ArrayList<>(16);
				// On the first row this finalizes an empty array that was never collected, so it
				// has no effect on output.
				dealPreRowValue(newRow, load_all, cap_all);
				// 初始下一条数据
				load_all = currentallocateload;
				cap_all = currentallocatecapacity;
				newRow = new Object[field.length];
				// The row is collected first and filled afterwards, and later rows of the same
				// line keep writing into it.
				listCollector.collect(newRow);
				initRowValue(row, newRow, orderno, resnumber, resname);
				resnumbers.add(resnumber);
			} else {
				load_all = load_all.add(currentallocateload);
				cap_all = cap_all.add(currentallocatecapacity);
				// Each resource is considered once per line: the first row's resource is always
				// listed, and later ones only when their allocated quantity is above zero.
				if (!resnumbers.contains(resnumber)) {
					// 分配数量 > 0 时追加资源编码和名称
					if (currentallocateqty != null && currentallocateqty.compareTo(BigDecimal.ZERO) > 0) {
						newRow[6] = newRow[6] + "," + resnumber;
						newRow[7] = newRow[7] + "," + resname;
					}
					resnumbers.add(resnumber);
				}
			}
			// Once any row sets the flag true, it stays true for the rest of the line.
			if (isreplaceres) {
				newRow[10] = true;
			}
		}
		// Finalizes the last line; an empty group collects nothing.
		dealPreRowValue(newRow, load_all, cap_all);
	}

	private void dealPreRowValue(Object[] newRow, BigDecimal load_all, BigDecimal cap_all) {
		if (newRow[8] == null) {
			if (load_all.compareTo(BigDecimal.ZERO) > 0) {
				// Capacity over load to four decimals, half up: capacities 8 and 4 over loads 10
				// and 6 give 12/16 = 0.7500; zero or negative total load gives zero.
				newRow[8] = cap_all.divide(load_all, 4, RoundingMode.HALF_UP);
			} else {
				newRow[8] = BigDecimal.ZERO;
			}
		}
	}

	private void initRowValue(Row row, Object[] newRow, String orderno, String resnumber, String resname) {
		newRow[0] = orderno;
		newRow[1] = row.get("productnumber");
		newRow[2] = row.get("originorderqty");
		newRow[3] = row.get("productunit");
		newRow[4] = row.get("planstartdate");
		newRow[5] = row.get("planenddate");
		newRow[6] = resnumber;
		newRow[7] = resname;
		// Cleared so that dealPreRowValue computes the ratio for this line.
		newRow[8] = null;
		newRow[9] = row.get("capacitygap");
		newRow[10] = row.get("isreplaceres");
		newRow[11] = row.get("productname");
		newRow[12] = row.get("orderseq");
		newRow[13] = row.get("repalaceno");
		newRow[14] = row.get("productid");
	}

	@Override
	public RowMeta getResultRowMeta() {
		RowMeta newRowMeta = new RowMeta(field, dataType);
		return newRowMeta;
	}
}
