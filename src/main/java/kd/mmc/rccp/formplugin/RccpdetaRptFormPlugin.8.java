/*
 * Drives a report form that pages several entry grids and a change-log grid, and writes change-log
 * rows back into the grid cells they point at. Each change row is resolved to a target entry,
 * field and absolute row (page offset plus row on the page). If that row is on the page shown, it
 * is written at once; otherwise it is queued in the page cache under sync_deta_map or
 * sync_orl_map. Every synced cell is recorded in page-cache keys built from a prefix (deta or orl)
 * so styles can be reapplied and the first old value kept. afterBindData locks the log columns and
 * drains the queues, so a queued write lands once its page is bound.
 */
package kd.mmc.rccp.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * Only the logger is held as a field; row sets, cell values and pending writes all live in the
 * page cache under string keys built below, so they are shared between the separate event calls on
 * this view.
 */
public class RccpdetaRptFormPlugin extends AbstractReportFormPlugin implements SearchEnterListener,TreeNodeClickListener{

    private Log logger = LogFactory.getLog(RccpdetaRptFormPlugin.class);

    /**
     * Maps a change object to the absolute row of the matching entry row by scanning only the rows
     * loaded in the model, which is the current page, and adding the page offset. Returns null
     * when changeObject is empty or no row on this page matches, so a match on another page is not
     * found here. Example: page 3, size 20, match at row 5 gives (3-1)*20+5 = 45.
     */
    private Integer findAbsoluteRowByObject(String entryKey, String changetype, String changeObject) {
        if (StringUtils.isEmpty(changeObject)) return null;

        // 主页面 orcycleentryentity：字段是 orcyclebillno，变更对象是单据编号
        // A/B 明细实体：字段是 resnumberdetail/orloadbillno

        int entryRowCount = getModel().getEntryRowCount(entryKey);
        // The main-page entry matches on orcyclebillno and uses its own pageindexorc/pagesizeorc
        // pair whatever the changetype is.
        if ("orcycleentryentity".equals(entryKey)) {
            for (int i = 0; i < entryRowCount; i++) {
                Object bn = getModel().getValue("orcyclebillno", i);
                String billNo = bn == null ? "" : bn.toString();
                if (changeObject.equals(billNo)) {
                    int pageIndexOrc = 1;
                    int pageSizeOrc = 20;
                    Object pageIndexObjOrc = getModel().getValue("pageindexorc");
                    Object pageSizeObjOrc = getModel().getValue("pagesizeorc");
                    // The page index is used only when the model holds an Integer; any other type
                    // keeps 1. The page size is parsed from its text, so "50" works, and
                    // unparseable text falls back to 20.
                    if (pageIndexObjOrc instanceof Integer) pageIndexOrc = (Integer) pageIndexObjOrc;
                    if (pageSizeObjOrc != null) {
                        try {
                            pageSizeOrc = Integer.parseInt(pageSizeObjOrc.toString());
                        } catch (Exception ignore) {
                            pageSizeOrc = 20;
                        }
                    }
                    return (pageIndexOrc - 1) * pageSizeOrc + i;
                }
            }
            return null;
        }

        // Any changetype other than "A", including null, is treated as the order-load case and
        // reads the orl paging fields.
        String fieldKey = "A".equals(changetype) ? "resnumberdetail" : "orloadbillno"; // A=资源, B=订单
        String pageIndexKey = "A".equals(changetype) ? "pageindexdeta" : "pageindexorl";
        String pageSizeKey = "A".equals(changetype) ? "pagesizedeta" : "pagesizeorl";
        int pageIndex = 1;
        int pageSize = 20;
        Object pageIndexObj = getModel().getValue(pageIndexKey);
        Object pageSizeObj = getModel().getValue(pageSizeKey);
        if (pageIndexObj instanceof Integer) pageIndex = (Integer) pageIndexObj;
        if (pageSizeObj != null) {
            try {
                pageSize = Integer.parseInt(pageSizeObj.toString());
            } catch (Exception ignore) {
                pageSize = 20;
            }
        }

        // The first match wins, so duplicate values on one page always map to the earliest row.
        for (int i = 0; i < entryRowCount; i++) {
            Object v = getModel().getValue(fieldKey, i);
            String rowVal = v == null ? "" : v.toString();
            if (changeObject.equals(rowVal)) {
                return (pageIndex - 1) * pageSize + i;
            }
        }
        return null;
    }

    /**
     * Records a synced cell under three kinds of page-cache keys per prefix:
     * <prefix>_edited_<field> holds a JSON array of absolute rows, <prefix>_value_<row>_<field>
     * the formatted new value, and <prefix>_origin_<row>_<field> the formatted original. Example:
     * prefix deta, field qty, row 45 gives deta_edited_qty, deta_value_45_qty and
     * deta_origin_45_qty.
     */
    private void cacheSyncedField(String cachePrefix, String fieldName, int absoluteRow, Object newValue, Object oldValue) {
        // 维护变更行缓存，供 applyDetaEditedStyles / applyOrlEditedStyles 应用样式使用
        String editedKey = cachePrefix + "_edited_" + fieldName;
        String editedCache = getPageCache().get(editedKey);
        Set<Integer> rowSet = new HashSet<>(16);
        if (StringUtils.isNotEmpty(editedCache)) {
            try {
                JSONArray arr = JSONArray.parseArray(editedCache);
                for (int i = 0; i < arr.size(); i++) {
                    rowSet.add(arr.getIntValue(i));
                }
            } catch (Exception ignore) {
                // A cached array that fails to parse is dropped and the set restarts empty, so
                // earlier row marks for this field are lost, but the new row is still stored.
                rowSet = new HashSet<>(16);
            }
        }
        // Using a set means a cell synced several times is listed once; the stored array follows
        // HashSet iteration order, not insertion order.
        rowSet.add(absoluteRow);
        getPageCache().put(editedKey, JSONArray.toJSONString(new ArrayList<>(rowSet)));
        // 存当前新值
        getPageCache().put(cachePrefix + "_value_" + absoluteRow + "_" + fieldName,
            newValue == null ? "" : formatSyncCellValue(fieldName, newValue));
        // 原值只在第一次记录（origin 必须是改变前的原始值）
        String originKey = cachePrefix + "_origin_" + absoluteRow + "_" + fieldName;
        // The origin is written only when the key is absent, so the first call's value is kept for
        // good, including the empty string stored when the old value is null.
        if (getPageCache().get(originKey) == null) {
            getPageCache().put(originKey, oldValue == null ? "" : formatSyncCellValue(fieldName, oldValue));
        }
    }

    /**
     * Only the two detail entries are restyled; any other key is just refreshed on the view.
     */
    private void applySyncStyleAndRefresh(String entryKey) {
        if ("resentryentitydetail".equals(entryKey)) {
            applyDetaEditedStyles();
        } else if ("orderloadentryentity".equals(entryKey)) {
            applyOrlEditedStyles();
        }
        getView().updateView(entryKey);
    }

    /**
     * Returns an empty string for every other entry key, including the main page, which then
     * yields keys such as "_edited_<field>".
     */
    private String resolveCachePrefixByEntryKey(String entryKey) {
        if ("resentryentitydetail".equals(entryKey)) return "deta";
        if ("orderloadentryentity".equals(entryKey)) return "orl";
        return "";
    }

    /**
     * Reads the change row from the JSON array cached under changedata_cache rather than from the
     * model. It uses the change grid's own paging fields to turn the on-page row into an index
     * into the full array. Example: page 2, size 20, row 3 reads element 23. Returns null when the
     * cache is empty or the index falls outside the array.
     */
    private JSONObject getChangeCacheRow(int changeRowIndex) {
        String cache = getPageCache().get("changedata_cache");
        if (StringUtils.isEmpty(cache)) return null;
        int pageIndex = 1;
        int pageSize = 20;
        Object p = getModel().getValue("pageindexorl1");
        Object s = getModel().getValue("pagesizeorl1");
        if (p instanceof Integer) pageIndex = (Integer) p;
        if (s != null) {
            try { pageSize = Integer.parseInt(s.toString()); } catch (Exception ignore) { pageSize = 20; }
        }
        int absIndex = (pageIndex - 1) * pageSize + changeRowIndex;
        JSONArray arr = JSONArray.parseArray(cache);
        if (absIndex >= 0 && absIndex < arr.size()) {
            return arr.getJSONObject(absIndex);
        }
        return null;
    }

    /**
     * Takes the new value from the changevalue column and updates the sync cache.
     */
    private boolean syncChangeRowToSource(int changeRowIndex) {
        return syncChangeRowToSource(changeRowIndex, "changevalue", true);
    }

    private boolean syncChangeRowToSource(int changeRowIndex, String valueFieldName, boolean markSyncCache) {
        return syncChangeRowToSource(changeRowIndex, valueFieldName, markSyncCache, false);
    }

    /**
     * Returns false when the row already has status B (unless markSyncCache is off or the check is
     * bypassed), or when no target field or row can be found. Returns true otherwise, whether the
     * value was written now or queued. Without markSyncCache, an off-page target is neither
     * written nor queued.
     */
    private boolean syncChangeRowToSource(int changeRowIndex, String valueFieldName, boolean markSyncCache, boolean ignoreSyncedStatus) {
        Object syncStatObj = getModel().getValue("changestat", changeRowIndex);
        if (markSyncCache && !ignoreSyncedStatus && "B".equals(syncStatObj == null ? null : syncStatObj.toString())) {
            return false;
        }

        // Each attribute below prefers the cached change row and falls back to the model cell when
        // the cached value is missing or empty.
        JSONObject cacheRow = getChangeCacheRow(changeRowIndex);
        String changetype = cacheRow != null && StringUtils.isNotEmpty(cacheRow.getString("changetype"))
            ? cacheRow.getString("changetype") : strVal(getModel().getValue("changetype", changeRowIndex));
        String changeObject = cacheRow != null && StringUtils.isNotEmpty(cacheRow.getString("changeobject"))
            ? cacheRow.getString("changeobject") : strVal(getModel().getValue("changeobject", changeRowIndex));
        String changeFiled = cacheRow != null && StringUtils.isNotEmpty(cacheRow.getString("changefiled"))
            ? cacheRow.getString("changefiled") : strVal(getModel().getValue("changefiled", changeRowIndex));
        String changeDate = cacheRow != null && StringUtils.isNotEmpty(cacheRow.getString("changedate"))
            ? cacheRow.getString("changedate") : strVal(getModel().getValue("changedate", changeRowIndex));
        String changeValue = cacheRow != null && StringUtils.isNotEmpty(cacheRow.getString(valueFieldName))
            ? cacheRow.getString(valueFieldName) : strVal(safeGetModelValue(valueFieldName, changeRowIndex));

        String targetEntryKey = cacheRow != null && StringUtils.isNotEmpty(cacheRow.getString("sourceentrykey"))
            ? cacheRow.getString("sourceentrykey") : strVal(safeGetModelValue("sourceentrykey", changeRowIndex));
        String targetField = cacheRow != null && StringUtils.isNotEmpty(cacheRow.getString("sourcefield"))
            ? cacheRow.getString("sourcefield") : strVal(safeGetModelValue("sourcefield", changeRowIndex));
        Integer absoluteRow = null;
        String cachePrefix = cacheRow != null && StringUtils.isNotEmpty(cacheRow.getString("sourcecacheprefix"))
            ? cacheRow.getString("sourcecacheprefix") : strVal(safeGetModelValue("sourcecacheprefix", changeRowIndex));
        String targetPkField = cacheRow != null && StringUtils.isNotEmpty(cacheRow.getString("sourcepkfield"))
            ? cacheRow.getString("sourcepkfield") : strVal(safeGetModelValue("sourcepkfield", changeRowIndex));
        String targetPkValue = cacheRow != null && StringUtils.isNotEmpty(cacheRow.getString("sourcepkvalue"))
            ? cacheRow.getString("sourcepkvalue") : strVal(safeGetModelValue("sourcepkvalue", changeRowIndex));

        // 实时解析目标实体
        if ("A".equals(changetype)) {
            // 资源产能 -> 资源产能明细体（按变更日期列标题映射到字段）
            targetEntryKey = "resentryentitydetail";
            // For type A the entry, field and prefix are always overridden, whatever was cached;
            // the field is derived from the change date.
            targetField = resolveDetaFieldByCaption(changeDate);
            cachePrefix = "deta";
        }

        // absoluteRow starts as null, so the primary-key lookup always runs first.
        if (absoluteRow == null || absoluteRow < 0) {
            absoluteRow = findAbsoluteRowByPk(targetEntryKey, targetPkField, targetPkValue);
        }
        // Only when the key lookup fails and the entry or field is still unknown is the changed
        // field's name matched against order-load fields; a null match leaves the target as it
        // was.
        if ((absoluteRow == null || absoluteRow < 0) && (StringUtils.isEmpty(targetEntryKey) || StringUtils.isEmpty(targetField))) {
            // 未解析出目标时：按"订单装载"字段名匹配变更字段
            String orlField = resolveOrlFieldByName(changeFiled);
            if (orlField != null) {
                targetEntryKey = "orderloadentryentity";
                targetField = orlField;
                cachePrefix = "orl";
            }
        }
        if (absoluteRow == null || absoluteRow < 0) {
            // As a last resort, matches by change object on the current page of the target entry.
            absoluteRow = findAbsoluteRowByObject(targetEntryKey, changetype, changeObject);
        }
        // The prefix is derived from the entry key only when neither the cache nor the model
        // supplied one.
        if (StringUtils.isEmpty(cachePrefix)) {
            cachePrefix = resolveCachePrefixByEntryKey(targetEntryKey);
        }
        if (StringUtils.isEmpty(targetField)) {
            logger.warn("rccp_detarpt Failed to resolve target field for change row=" + changeRowIndex
                + ", changeFiled=" + changeFiled + ", changeDate=" + changeDate);
            return false;
        }
        if (absoluteRow == null) {
            logger.warn("rccp_detarpt Failed to resolve target row for change row=" + changeRowIndex
                + ", changeObject=" + changeObject + ", targetEntryKey=" + targetEntryKey);
            return false;
        }

        // Picks the paging fields of the target entry to find the visible window; an unknown or
        // empty entry key uses the main-page pair.
        int currentPageIndex = 1;
        int currentPageSize = 20;
        if ("resentryentitydetail".equals(targetEntryKey)) {
            Object pageIndexObj = getModel().getValue("pageindexdeta");
            Object pageSizeObj = getModel().getValue("pagesizedeta");
            if (pageIndexObj instanceof Integer) {
                currentPageIndex = (Integer) pageIndexObj;
            }
            if (pageSizeObj != null) {
                try {
                    currentPageSize = Integer.parseInt(pageSizeObj.toString());
                } catch (Exception ignore) {
                    currentPageSize = 20;
                }
            }
        } else if ("orderloadentryentity".equals(targetEntryKey)) {
            Object pageIndexObj = getModel().getValue("pageindexorl");
            Object pageSizeObj = getModel().getValue("pagesizeorl");
            if (pageIndexObj instanceof Integer) {
                currentPageIndex = (Integer) pageIndexObj;
            }
            if (pageSizeObj != null) {
                try {
                    currentPageSize = Integer.parseInt(pageSizeObj.toString());
                } catch (Exception ignore) {
                    currentPageSize = 20;
                }
            }
        } else {
            // 主页面：取 pageindexorc / pagesizeorc
            Object pageIndexObj = getModel().getValue("pageindexorc");
            Object pageSizeObj = getModel().getValue("pagesizeorc");
            if (pageIndexObj instanceof Integer) {
                currentPageIndex = (Integer) pageIndexObj;
            }
            if (pageSizeObj != null) {
                try {
                    currentPageSize = Integer.parseInt(pageSizeObj.toString());
                } catch (Exception ignore) {
                    currentPageSize = 20;
                }
            }
        }
        // Absolute rows on screen lie in [pageStart, pageEnd). Example: page 2, size 20 covers
        // rows 20 to 39, so row 45 goes to the queue.
        int pageStart = (currentPageIndex - 1) * currentPageSize;
        int pageEnd = pageStart + currentPageSize;

        // Only the changevalue column passes through extractNewValue; other value columns are used
        // as stored.
        String newValueText = "changevalue".equals(valueFieldName) ? extractNewValue(changeValue) : changeValue;
        Object newValue = parseSyncFieldValue(targetField, newValueText);

        // The old value is read before setValue so that the origin cache gets the pre-change
        // value.
        if (absoluteRow >= pageStart && absoluteRow < pageEnd) {
            int relativeRow = absoluteRow - pageStart;
            // 读取旧值（用于 origin 缓存）
            Object oldValue = getModel().getValue(targetField, relativeRow);
            getModel().setValue(targetField, newValue, relativeRow);
            if (markSyncCache) {
                cacheSyncedField(cachePrefix, targetField, absoluteRow, newValue, oldValue);
                applySyncStyleAndRefresh(targetEntryKey);
            }
        } else if (markSyncCache) {
            // Any target other than the resource detail entry is queued under sync_orl_map. The
            // raw text, not the parsed value, is queued, and it is parsed again when the queue is
            // applied.
            String mapKey = "resentryentitydetail".equals(targetEntryKey) ? "sync_deta_map" : "sync_orl_map";
            String existMap = getPageCache().get(mapKey);
            JSONArray arr = StringUtils.isEmpty(existMap) ? new JSONArray() : JSONArray.parseArray(existMap);
            JSONObject obj = new JSONObject();
            obj.put("field", targetField);
            obj.put("row", absoluteRow);
            obj.put("value", newValueText);
            arr.add(obj);
            getPageCache().put(mapKey, arr.toJSONString());
            // 跨页同步：记入待应用映射，原值未知时传 null
            cacheSyncedField(cachePrefix, targetField, absoluteRow, newValue, null);
        }
        return true;
    }

    /**
     * Drains both queues; afterBindData calls this on every bind, so writes queued for other pages
     * land once those pages are shown.
     */
    private void applyPendingSyncMappings() {
        applyPendingSyncMappings("sync_deta_map", "resentryentitydetail", "pageindexdeta", "pagesizedeta", "deta");
        applyPendingSyncMappings("sync_orl_map", "orderloadentryentity", "pageindexorl", "pagesizeorl", "orl");
    }

    /**
     * Applies the queued writes whose absolute row falls inside the current page of this entry and
     * keeps the rest. The cache is always rewritten with only the remainder, so each queued write
     * is applied once. Restyling and refresh run only if something was written.
     */
    private void applyPendingSyncMappings(String mapKey, String entryKey, String pageIndexKey, String pageSizeKey, String cachePrefix) {
        String mappingStr = getPageCache().get(mapKey);
        if (StringUtils.isEmpty(mappingStr)) return;
        int pageIndex = 1;
        int pageSize = 20;
        Object pageIndexObj = getModel().getValue(pageIndexKey);
        Object pageSizeObj = getModel().getValue(pageSizeKey);
        if (pageIndexObj instanceof Integer) {
            pageIndex = (Integer) pageIndexObj;
        }
        if (pageSizeObj != null) {
            try {
                pageSize = Integer.parseInt(pageSizeObj.toString());
            } catch (Exception ignore) {
                pageSize = 20;
            }
        }
        int pageStart = (pageIndex - 1) * pageSize;
        int pageEnd = pageStart + pageSize;
        JSONArray source = JSONArray.parseArray(mappingStr);
        JSONArray remain = new JSONArray();
        boolean changed = false;
        // Writes are applied in queue order, so two queued writes to the same cell leave the later
        // value.
        for (int i = 0; i < source.size(); i++) {
            JSONObject obj = source.getJSONObject(i);
            int absoluteRow = obj.getIntValue("row");
            if (absoluteRow >= pageStart && absoluteRow < pageEnd) {
                int relativeRow = absoluteRow - pageStart;
                String field = obj.getString("field");
                Object newValue = parseSyncFieldValue(field, obj.getString("value"));
                // 读原值（origin 从这里来）
                Object oldValue = getModel().getValue(field, relativeRow);
                getModel().setValue(field, newValue, relativeRow);
                cacheSyncedField(cachePrefix, field, absoluteRow, newValue, oldValue);
                changed = true;
            } else {
                remain.add(obj);
            }
        }
        getPageCache().put(mapKey, remain.toJSONString());
        if (changed) {
            applySyncStyleAndRefresh(entryKey);
        }
    }

    private static final Set<String> CHANGE_READONLY_FIELDS = new HashSet<>(Arrays.asList(
        "changetime", "changetype", "changeobject", "changefiled", "changevalue", "changestat",
        "changedate", "synctime", "syncuserid", "syncdesc", "changeentryid",
        "sourceentrykey", "sourcefield", "sourceabsoluterow", "sourcecacheprefix",
        "sourceoldvalue", "sourcepkfield", "sourcepkvalue"
    ));

    /**
     * Disables the change-log and source-tracking columns on the view, so the user cannot edit
     * them and only code sets their values.
     */
    private void lockChangeEntryFields() {
        getView().setEnable(false, new String[]{"changetime", "changetype", "changeobject", "changefiled",
            "changevalue", "changestat", "changedate", "synctime", "syncuserid", "syncdesc", "changeentryid",
            "sourceentrykey", "sourcefield", "sourceabsoluterow", "sourcecacheprefix", "sourceoldvalue",
            "sourcepkfield", "sourcepkvalue"});
    }

    /**
     * After data is bound, this locks the log columns and applies queued syncs for the pages now
     * shown. On first entry only, it also sets up the tree selection.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 锁定变更日志分录字段，禁止用户编辑
        lockChangeEntryFields();

        // This runs before the first-entry block, on every bind.
        applyPendingSyncMappings();
        // 首次进入时选中并加载"当前编辑记录"并聚焦
        if (getPageCache().get("treeplan_selected") == null) {
            // The treeplan_selected key doubles as a first-entry flag; once it is set, later binds
            // skip loading the cache and focusing the node.
            getPageCache().put("treeplan_selected", "currentadjust");

            // 加载缓存数据
            loadCacheToChangeEntry();

            // 切换树按钮显示状态
            setTreeButtonVisible(true, false, false);

            // 聚焦到"当前编辑记录"节点
            TreeView treeView = this.getControl("treeplan");
            // The null check lets the form bind even when it has no treeplan control.
            if (treeView != null) {
                TreeNode focusNode = new TreeNode("currentedit", "currentadjust", "");
                treeView.focusNodeWithoutChildren(focusNode);
            }
        }
    }

    /**
     * After every report query, the draft node list is reloaded.
     */
    @Override
	public void afterQuery(ReportQueryParam queryParam) {
		super.afterQuery(queryParam);
        // 查询后重新加载历史草稿节点列表
        reloadDraftNodes();
	}
 
}
