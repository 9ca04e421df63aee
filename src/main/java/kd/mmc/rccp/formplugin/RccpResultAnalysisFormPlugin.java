/*
 * Form plugin that, after data binding, fills a card entry with the current user's adjustment
 * records. When rows are clicked, it rebuilds a result entry with one row per selected card row.
 * Each card row keeps its log object in "logobj", and entryRowClick reads it back by row index,
 * which links the two entries.
 */
package kd.mmc.rccp.formplugin;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class RccpResultAnalysisFormPlugin extends AbstractFormPlugin implements RowClickEventListener {

    private static final Log logger = LogFactory.getLog(RccpResultAnalysisFormPlugin.class);
    private static final String ENTRYENTITY = "entryentity";
    private static final String ENTRYRESULT = "entryresult";

    @Override
    public void registerListener(EventObject e) {
        // 注册行点击事件
        CardEntry cardEntry = getControl(ENTRYENTITY);
        if (cardEntry != null) {
            cardEntry.addRowClickListener(this);
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        // 首先加载 rccp_adjustdeta 的数据到分录
        loadEntryEntity();
        collectCardEntryControlKeys();
    }

    private void collectCardEntryControlKeys() {
        CardEntry cardEntry = getControl(ENTRYENTITY);

        List<Control> controls = cardEntry.getControls();

        StringBuilder sb = new StringBuilder();
        for (Control control : controls) {
            String key = control.getKey();

            sb.append(key).append(":");

        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid grid = getControl(ENTRYENTITY);
        if (grid == null) {
            return;
        }
        // Selected indexes refer to card entry rows; logobj and issuggest are read from those
        // rows.
        int[] selectedRows = grid.getEntryState().getSelectedRows();
        if (selectedRows == null || selectedRows.length == 0) {
            return;
        }
        // The result entry is cleared first so rows from an earlier click do not remain. Result
        // row i matches the i-th selected row, not the card row's index.
        getModel().deleteEntryData(ENTRYRESULT);
        //动态加载数据
        for (int i = 0; i < selectedRows.length; i++) {
            int row = selectedRows[i];
            DynamicObject logObj = (DynamicObject) getModel().getValue("logobj", row);
            getModel().insertEntryRow(ENTRYRESULT, i);
            // A card row without a log object leaves its inserted result row blank.
            if (logObj != null) {
                getModel().setValue("logid", logObj, i);
                getModel().setValue("zhpf", BigDecimal.valueOf(75.0), i);
                getModel().setValue("jfdc", BigDecimal.valueOf(0.75), i);
                getModel().setValue("czgb", BigDecimal.valueOf(0.25), i);
                getModel().setValue("fhjk", BigDecimal.valueOf(0.50), i);
                getModel().setValue("fhjh", BigDecimal.valueOf(1), i);
                getModel().setValue("orx", BigDecimal.valueOf(0.75), i);
                getModel().setValue("or", BigDecimal.valueOf(25.0), i);
                getModel().setValue("sr", BigDecimal.valueOf(15.0), i);
                getModel().setValue("srx", BigDecimal.valueOf(0.75), i);
                // chktj copies the issuggest flag of the source card row.
                getModel().setValue("chktj", getModel().getValue("issuggest", row), i);
            }
        }
        getView().updateView(ENTRYRESULT);

    }

    /**
     * 从 rccp_adjustdeta 表加载数据到 entryentity 分录
     */
    private void loadEntryEntity() {
        // 获取当前用户
        long currUserId = UserServiceHelper.getCurrentUserId();
        // 查询条件：当前用户、logid 不为空
        QFilter creatorFilter = new QFilter("creator", "=", currUserId);
        // Records whose logid is 0 are excluded, so every loaded row refers to a log.
        QFilter logidFilter = new QFilter("logid", "!=", 0L);

        try {
            // Sorting by createtime descending puts the newest records at the top of the card
            // entry.
            DynamicObjectCollection records = QueryServiceHelper.query(
                    "rccp_adjustdeta",
                    "id,logid,logid.number",
                    new QFilter[]{creatorFilter, logidFilter},
                    "createtime desc"
            );

            // With no records, the existing entry rows are left as they are.
            if (records == null || records.isEmpty()) {
                return;
            }

            // 清空现有数据
            getModel().deleteEntryData(ENTRYENTITY);
            // Rows are filled between beginInit and endInit, and updateView afterwards refreshes
            // the control with the filled rows.
            getModel().beginInit();

            // 填充数据到分录
            int rowIdx = 0;
            for (DynamicObject record : records) {
                getModel().insertEntryRow(ENTRYENTITY, rowIdx);
                // The displayed log number is prefixed with a bullet character.
                getModel().setValue("lognumber", "●" + record.getString("logid.number"), rowIdx);
                getModel().setValue("curtime", "当前：12:00", rowIdx);
                getModel().setValue("score", "评分：75.0", rowIdx);
                getModel().setValue("logobj", record.get("logid"), rowIdx);
                // Only the row at index 1 is marked issuggest, so a single record leaves no row
                // marked.
                if (rowIdx == 1) {
                    getModel().setValue("issuggest", true, rowIdx);
                }
                rowIdx++;
            }
            getModel().endInit();
            getView().updateView(ENTRYENTITY);

        } catch (Exception ex) {
            // 记录异常，不向外抛出
            logger.error("rccp_result_analysis Failed to load entryentity from adjustdeta", ex);
        }
    }
}
