/*
 * Report data plugin that blocks until a calculation log leaves its in-progress state, then
 * returns an empty one-column dataset. A failure while waiting is not rethrown. It is recorded as
 * a true "error" flag in the query's custom parameters.
 */
package kd.mmc.rccp.formplugin;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class EmptyDataQueryPlugin extends AbstractReportListDataPlugin {

	

	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
		// The flag is reset to false first, so a stale true does not survive on reused parameters.
		// A logId that is not a Long fails the cast and ends in the catch.
		try {
			reportQueryParam.getCustomParam().put("error", false);
			waitForCalculationFinish((Long) reportQueryParam.getCustomParam().get("logId"));
		}
		catch (Exception e) {
			reportQueryParam.getCustomParam().put("error", true);
		}
		// The dataset always has no rows; only the LongType column "maid" is defined.
		Field maidField = new Field("maid", DataType.LongType);
		RowMeta rowMeta = new RowMeta(new Field[] { maidField });
		DataSetBuilder builder = Algo.create("").createDataSetBuilder(rowMeta);

		return builder.build();
	}

	/**
	 * 轮询日志状态，直到计算完成、失败或超时。
	 */
	private void waitForCalculationFinish(Long logId) {
		long pollIntervalMs = 500L; // 0.5s
		// The timeout defaults to 1800000 ms, which is 30 minutes. It is parsed with
		// Integer.parseInt, so a non-numeric or out-of-int-range value throws
		// NumberFormatException.
		long maxWaitMs = Integer.parseInt(System.getProperty("rccp.analyze.timeout.ms", "1800000")); // 毫秒

		long waited = 0L;

		// Only sleep time counts toward waited, so the real elapsed time exceeds maxWaitMs. Status
		// "B" polls again every 500 ms and "D" or "E" throws. Any other status, or a missing log,
		// ends the wait.
		while (waited < maxWaitMs) {
			// 查询日志状态
			DynamicObject log = QueryServiceHelper.queryOne("rccp_calculate_log", "calculatestatus",
					new QFilter[] { new QFilter("id", "=", logId) });
			if (log == null) {
				// 未找到日志记录，不再等待
				break;
			}
			String status = log.getString("calculatestatus");
			if ("B".equals(status)) {
				// 仍在计算中，继续等待
				try {
					Thread.sleep(pollIntervalMs);
					waited = waited + pollIntervalMs;
					continue;
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new RuntimeException(ResManager.loadKDString("粗能评估计算等待被中断。", "EmptyDataQueryPlugin_1", "mmc-rccp-formplugin", new Object[0]), e);
				}
			}
			if ("D".equals(status) || "E".equals(status)) {
				throw new KDBizException(
						ResManager.loadKDString("粗能评估计算未正常完成，请查看运算日志详情。", "EmptyDataQueryPlugin_0", "mmc-rccp-formplugin", new Object[0]));
			}
			// 其他状态视为计算已结束
			break;
		}

		// This check is true only when the loop ran out of time; every break leaves waited below
		// maxWaitMs.
		if (waited >= maxWaitMs) {
			throw new KDBizException(
					ResManager.loadKDString("粗能评估计算超时，请稍后重试或查看运算日志。", "EmptyDataQueryPlugin_2", "mmc-rccp-formplugin", new Object[0]));
		}
	}

}
