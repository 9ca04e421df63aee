/*
 * Stand-in of the kd.bos platform: the base of a report form's plug-in.
 */
package kd.bos.report.plugin;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractReportFormPlugin extends AbstractFormPlugin {

    public void afterQuery(ReportQueryParam queryParam) {
    }
}
