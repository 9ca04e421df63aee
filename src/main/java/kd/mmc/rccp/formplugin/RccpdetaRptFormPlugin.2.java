/*
 * Backs a report form that keeps an editable detail grid and a "changeentity" list of pending
 * changes in step, with a tree that groups the current adjustment, saved drafts and history
 * versions. Edits to detail cells are tracked in page-cache keys by absolute row and field. An
 * edit that returns a cell to its first value removes that cell's change row and marker again. A
 * JSON snapshot of the change rows under "changedata_cache" supplies the count shown on the
 * current-adjustment node. Each tree rebuild also serializes the top nodes under a synthetic
 * "_root_" node into "treeplan_cache", which the search handler walks to step through matches on
 * repeated Enter presses.
 */
package kd.mmc.rccp.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class RccpdetaRptFormPlugin extends AbstractReportFormPlugin implements SearchEnterListener, TreeNodeClickListener {

    /**
     * Per-instance logger; every message is prefixed with rccp_detarpt so entries from this form
     * can be filtered together.
     */
    private Log logger = LogFactory.getLog(RccpdetaRptFormPlugin.class);

    /**
     * 将当前changeentity完整快照写入cache
     */
    private void snapshotCurrentChangeEntryToCache() {
        try {
            // The whole array is built before it is written, so an exception part way through
            // leaves the previously cached snapshot in place rather than a partial one.
            JSONArray arr = new JSONArray();
            int rowCount = getModel().getEntryRowCount("changeentity");
            for (int i = 0; i < rowCount; i++) {
                JSONObject row = new JSONObject();
                row.put("changetime",      strVal(getModel().getValue("changetime",      i)));
                row.put("changetype",      strVal(getModel().getValue("changetype",      i)));
                row.put("changeobject",    strVal(getModel().getValue("changeobject",    i)));
                row.put("changefiled",     strVal(getModel().getValue("changefiled",     i)));
                row.put("changevalue",     strVal(getModel().getValue("changevalue",     i)));
                row.put("changestat",      strVal(getModel().getValue("changestat",      i)));
                row.put("changedate",      strVal(getModel().getValue("changedate",      i)));
                row.put("synctime",        strVal(getModel().getValue("synctime",        i)));
                row.put("syncuserid",      strVal(getModel().getValue("syncuserid",      i)));
                row.put("syncdesc",        strVal(getModel().getValue("syncdesc",        i)));
                row.put("changeentryid",   strVal(getModel().getValue("changeentryid",   i)));
                row.put("sourceentrykey",  strVal(safeGetModelValue("sourceentrykey",  i)));
                row.put("sourcefield",     strVal(safeGetModelValue("sourcefield",     i)));
                // The source row is stored as a number. A null or empty value becomes -1, while
                // non-numeric text makes parseInt throw and aborts the whole snapshot through the
                // catch below.
                Object sourceRowObj = safeGetModelValue("sourceabsoluterow", i);
                row.put("sourceabsoluterow",
                        sourceRowObj != null && !StringUtils.isEmpty(String.valueOf(sourceRowObj))
                                ? Integer.parseInt(String.valueOf(sourceRowObj)) : -1);
                row.put("sourcecacheprefix", strVal(safeGetModelValue("sourcecacheprefix", i)));
                row.put("sourceoldvalue",    strVal(safeGetModelValue("sourceoldvalue",    i)));
                row.put("sourcenewvalue",    strVal(safeGetModelValue("sourcenewvalue",    i)));
                row.put("sourcepkfield",     strVal(safeGetModelValue("sourcepkfield",     i)));
                row.put("sourcepkvalue",     strVal(safeGetModelValue("sourcepkvalue",     i)));
                row.put("mainobjid", strVal(safeGetModelValue("mainobjid", i)));
                arr.add(row);
            }
            // Readers of this key only parse the string and take its size, so the row count
            // written here becomes the N in the current-adjustment node text.
            getPageCache().put("changedata_cache", arr.toJSONString());
        } catch (Exception ex) {
            logger.error("rccp_detarpt Failed to snapshot current changeentity to cache", ex);
        }
    }

    private void initTreePlan() {
        TreeView treeView = (TreeView)getControl("treeplan");
        if (treeView == null) {
            return;
        }
        // Counts rows from the last snapshot; with no snapshot yet the label reads zero instead of
        // failing.
        int changeRowCount = (getPageCache().get("changedata_cache") != null)
                ? JSONArray.parseArray((String)getPageCache().get("changedata_cache")).size() : 0;
        TreeNode currentEditNode = new TreeNode("", "currentedit", ResManager.loadKDString("当前编辑", "RccpdetaRptPlugin_01", "mmc-rccp-formplugin", new Object[0]));
        currentEditNode.setIsOpened(true);
        currentEditNode.setDisabled(true);
        String adjustNodeText = String.format(ResManager.loadKDString("当前调整（%s）", "RccpdetaRptPlugin_02", "mmc-rccp-formplugin", new Object[0]), new Object[]{Integer.valueOf(changeRowCount)});
        // The adjust node is set as the child of the current-edit node and is also added to the
        // view on its own below, carrying its parent id "currentedit".
        TreeNode currentAdjustNode = new TreeNode("currentedit", "currentadjust", adjustNodeText);
        List<TreeNode> children = new ArrayList<>(5);
        children.add(currentAdjustNode);
        currentEditNode.setChildren(children);
        TreeNode draftNode = new TreeNode("", "draft", ResManager.loadKDString("草稿", "RccpdetaRptPlugin_03", "mmc-rccp-formplugin", new Object[0]));
        draftNode.setDisabled(true);
        draftNode.setIsOpened(true);
        TreeNode historyNode = new TreeNode("", "versionhistory", ResManager.loadKDString("历史版本", "RccpdetaRptPlugin_15", "mmc-rccp-formplugin", new Object[0]));
        historyNode.setDisabled(true);
        historyNode.setIsOpened(true);
        // Clearing first keeps repeated calls from stacking duplicate nodes.
        treeView.deleteAllNodes();
        treeView.addNode(currentEditNode);
        treeView.addNode(currentAdjustNode);
        treeView.addNode(draftNode);
        treeView.addNode(historyNode);
        // Draft and history nodes have no children here, so until reloadDraftNodes runs, search
        // can match only the fixed group nodes and the adjust node.
        TreeNode rootForSearch = new TreeNode("", "_root_", "root");
        List<TreeNode> topNodes = new ArrayList<>(5);
        topNodes.add(currentEditNode);
        topNodes.add(draftNode);
        topNodes.add(historyNode);
        rootForSearch.setChildren(topNodes);
        getPageCache().put("treeplan_cache", SerializationUtils.toJsonString(rootForSearch));
    }

    private List<TreeNode> loadDraftChildren() {
        return loadAdjustDetaNodes("draft", true);
    }

    private List<TreeNode> loadHistoryChildren() {
        return loadAdjustDetaNodes("versionhistory", false);
    }

    /**
     * 查询 rccp_adjustdeta，根据 isDraft 过滤：
     * isDraft=true  → logid=0（草稿）
     * isDraft=false → logid非0（历史版本，logid 对应 rccp_calculate_log.id）
     */
    private List<TreeNode> loadAdjustDetaNodes(String parentId, boolean isDraft) {
        List<TreeNode> children = new ArrayList<>(5);
        try {
            // Only records created by the signed-in user are listed, newest first.
            long currUserId = RequestContext.getOrCreate().getCurrUserId();
            QFilter creatorFilter = new QFilter("creator", "=", Long.valueOf(currUserId));
            DynamicObjectCollection records = QueryServiceHelper.query("rccp_adjustdeta", "id,name,logid", new QFilter[]{creatorFilter}, "createtime desc");
            if (records != null) {
                for (DynamicObject record : records) {
                    long logid = record.getLong("logid");
                    // One query serves both groups: logid 0 keeps the record for drafts, any other
                    // logid keeps it for history, and the flag comparison skips the rest.
                    boolean isZero = (logid == 0L);
                    if (isDraft != isZero) {
                        continue;
                    }
                    String id = String.valueOf(record.getLong("id"));
                    String name = record.getString("name");
                    int entryCount = 0;
                    try {
                        // Loads the full record once per listed row just to count its change
                        // entries, so listing cost grows with the number of records. A failed load
                        // leaves the count at 0 but still adds the node.
                        DynamicObject fullRecord = BusinessDataServiceHelper.loadSingle(Long.valueOf(record.getLong("id")), "rccp_adjustdeta");
                        if (fullRecord != null) {
                            DynamicObjectCollection entries = fullRecord.getDynamicObjectCollection("changeentity");
                            entryCount = (entries == null) ? 0 : entries.size();
                        }
                    } catch (Exception ex2) {
                        this.logger.warn("rccp_detarpt Failed to load entry count for rccp_adjustdeta id=" + id, ex2);
                    }
                    String nodeText;
                    if (!isDraft) {
                        String calcNumber = "";
                        try {
                            // For history rows the label uses the number of the calculate log
                            // whose id equals logid. A missing log or a failed query leaves the
                            // number empty, giving a label such as "（3）".
                            DynamicObject calcLog = QueryServiceHelper.queryOne("rccp_calculate_log", "id,number", new QFilter[]{
                                    new QFilter("id", "=", Long.valueOf(logid))});
                            if (calcLog != null) {
                                calcNumber = calcLog.getString("number");
                                if (calcNumber == null) {
                                    calcNumber = "";
                                }
                            }
                        } catch (Exception ex3) {
                            this.logger.warn("rccp_detarpt Failed to load number for rccp_calculate_log id=" + logid, ex3);
                        }
                        nodeText = calcNumber + "（" + entryCount + "）";
                    } else {
                        nodeText = name + "（" + entryCount + "）";
                    }
                    // Node ids join the group and the record id, for example draft_1001 or
                    // versionhistory_1001, so ids stay distinct across the two groups.
                    TreeNode node = new TreeNode(parentId, parentId + "_" + id, nodeText);
                    children.add(node);
                }
            }
        } catch (Exception ex) {
            // An outer failure returns whatever nodes were built before it, possibly an empty
            // list.
            this.logger.error("rccp_detarpt Failed to load adjustdeta nodes, parentId=" + parentId, ex);
        }
        return children;
    }

    /**
     * 重新加载草稿及历史版本子节点并刷新树控件
     */
    private void reloadDraftNodes() {
        TreeView treeView = (TreeView)getControl("treeplan");
        if (treeView == null) {
            return;
        }
        // Both lists are fetched before the tree is cleared, so the queries finish before any node
        // is removed from the view.
        List<TreeNode> draftChildren = loadDraftChildren();
        List<TreeNode> historyChildren = loadHistoryChildren();
        int changeRowCount = (getPageCache().get("changedata_cache") != null)
                ? JSONArray.parseArray((String)getPageCache().get("changedata_cache")).size() : 0;
        TreeNode currentEditNode = new TreeNode("", "currentedit", ResManager.loadKDString("当前编辑", "RccpdetaRptPlugin_01", "mmc-rccp-formplugin", new Object[0]));
        currentEditNode.setIsOpened(true);
        currentEditNode.setDisabled(true);
        String adjustNodeText = String.format(ResManager.loadKDString("当前调整（%s）", "RccpdetaRptPlugin_02", "mmc-rccp-formplugin", new Object[0]), new Object[]{Integer.valueOf(changeRowCount)});
        List<TreeNode> adjustChildren = new ArrayList<>(5);
        adjustChildren.add(new TreeNode("currentedit", "currentadjust", adjustNodeText));
        currentEditNode.setChildren(adjustChildren);
        TreeNode draftNode = new TreeNode("", "draft", ResManager.loadKDString("草稿", "RccpdetaRptPlugin_03", "mmc-rccp-formplugin", new Object[0]));
        draftNode.setDisabled(true);
        draftNode.setIsOpened(true);
        draftNode.setChildren(draftChildren);
        TreeNode historyNode = new TreeNode("", "versionhistory", ResManager.loadKDString("历史版本", "RccpdetaRptPlugin_15", "mmc-rccp-formplugin", new Object[0]));
        historyNode.setDisabled(true);
        historyNode.setIsOpened(true);
        historyNode.setChildren(historyChildren);
        treeView.deleteAllNodes();
        treeView.addNode(currentEditNode);
        // Each child is added to the view after its parent, so it appears under the node named by
        // its parentid.
        for (TreeNode child : adjustChildren) treeView.addNode(child);
        treeView.addNode(draftNode);
        for (TreeNode child : draftChildren) treeView.addNode(child);
        treeView.addNode(historyNode);
        for (TreeNode child : historyChildren) treeView.addNode(child);
        getView().updateView("treeplan");
        TreeNode rootForSearch = new TreeNode("", "_root_", "root");
        List<TreeNode> topNodes = new ArrayList<>(5);
        topNodes.add(currentEditNode);
        topNodes.add(draftNode);
        topNodes.add(historyNode);
        rootForSearch.setChildren(topNodes);
        // Replaces the search tree so later searches also match draft and history entries.
        getPageCache().put("treeplan_cache", SerializationUtils.toJsonString(rootForSearch));
    }

    /**
     * 搜索框回车事件：按节点名称搜索并依次定位
     */
    public void search(SearchEnterEvent e) {
        String searchText = e.getText();
        String treeJson = (String)getPageCache().get("treeplan_cache");
        if (StringUtils.isBlank(treeJson)) {
            return;
        }
        TreeNode rootNode;
        try {
            rootNode = (TreeNode)SerializationUtils.fromJsonString(treeJson, TreeNode.class);
        } catch (Exception ex) {
            this.logger.error("rccp_detarpt Failed to parse treeplan tree node", ex);
            return;
        }
        TreeView treeView = (TreeView)getControl("treeplan");
        if (treeView == null) {
            return;
        }
        IPageCache pageCache = getPageCache();
        String pageId = getView().getPageId();
        // Keys include the page id, tying the match list, the last search text and the cursor to
        // this page view.
        String matchNodesCacheKey = pageId + "_treeplan_matchNodes";
        String oldSearchTextCacheKey = pageId + "_treeplan_oldSearchText";
        String searchIndexCacheKey = pageId + "_treeplan_searchIndex";
        // The previous text is read before the new text overwrites it. The first search on a page
        // has no previous text, so it relies on the blank match cache to trigger fresh matching.
        String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        pageCache.put(oldSearchTextCacheKey, searchText);
        String matchNodesCache = pageCache.get(matchNodesCacheKey);
        List<TreeNode> treeNodes;
        // New text or an empty match cache rebuilds the matches and resets the cursor; the same
        // text again reuses the stored list and advances. With three matches, Enter presses focus
        // matches 0, 1 and 2, the fourth press shows the finished tip and resets to 0, and the
        // fifth starts over.
        if ((oldSearchText != null && !oldSearchText.equals(searchText)) || StringUtils.isBlank(matchNodesCache)) {
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, 16);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, "0");
        } else {
            treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
        }
        if (treeNodes != null && !treeNodes.isEmpty()) {
            String indexStr = pageCache.get(searchIndexCacheKey);
            int index = StringUtils.isNotEmpty(indexStr) ? Integer.parseInt(indexStr) : 0;
            if (index < treeNodes.size()) {
                TreeNode target = treeNodes.get(index);
                // Expands the target's parent first so the focused node is visible even inside a
                // collapsed branch.
                treeView.showNode(target.getParentid());
                treeView.focusNode(target);
                index++;
                pageCache.put(searchIndexCacheKey, String.valueOf(index));
            } else {
                getView().showTipNotification(ResManager.loadKDString("已完成搜索", "RccpdetaRptPlugin_05", "mmc-rccp-formplugin", new Object[0]));
                pageCache.put(searchIndexCacheKey, "0");
            }
        } else {
            // With no matches the empty list is still stored. The next Enter with the same text
            // therefore reads an empty list again and repeats this notice.
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, 16);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, "0");
            getView().showTipNotification(ResManager.loadKDString("未找到匹配节点", "RccpdetaRptPlugin_04", "mmc-rccp-formplugin", new Object[0]));
        }
    }

    /**
     * 刷新"当前调整（N）"树节点的数量显示
     */
    private void updateAdjustNodeCount() {
        TreeView treeView = (TreeView) getControl("treeplan");
        if (treeView == null) {
            return;
        }
        String cacheStr = (String) getPageCache().get("changedata_cache");
        // Treats both a missing and an empty cache as zero changes.
        int count = (cacheStr == null || cacheStr.isEmpty()) ? 0 : JSONArray.parseArray(cacheStr).size();
        String adjustNodeText = String.format(
                ResManager.loadKDString("当前调整（%s）", "RccpdetaRptPlugin_02", "mmc-rccp-formplugin", new Object[0]),
                Integer.valueOf(count));
        // Uses the same parent and node ids as the tree builders so updateNode targets the
        // existing adjust node.
        TreeNode adjustNode = new TreeNode("currentedit", "currentadjust", adjustNodeText);
        treeView.updateNode(adjustNode);
        getView().updateView("treeplan");
    }

    /**
     * 判断字段名是否为明细可编辑字段：num1~num120
     */
    private boolean isDetaEditableField(String fieldName) {
        // Example: num7 and num120 pass, while num0, num121 and numA fail. Because parseInt is
        // used, forms such as num007 or num+5 also pass.
        if (fieldName == null || !fieldName.startsWith("num")) {
            return false;
        }
        String suffix = fieldName.substring("num".length());
        try {
            int num = Integer.parseInt(suffix);
            return num >= 1 && num <= 120;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * 标记明细分录编辑格：pageCache缓存 + 黄色背景 + 变更明细记录
     */
    private void markDetaEditedCell(String fieldName, int rowIndex, Object oldValue, Object newValue) {
        // The new value is trimmed, so " 12 " and "12" count as the same edit.
        String newValStr = (newValue == null) ? "" : newValue.toString().trim();
        int pageIndex = 1, pageSize = 20;
        // The page index is used only when the model returns an Integer; otherwise page 1 is
        // assumed. The page size falls back to 20 if it is missing or cannot be parsed.
        Object pageIndexVal = getModel().getValue("pageindexdeta");
        Object pageSizeVal = getModel().getValue("pagesizedeta");
        if (pageIndexVal instanceof Integer) {
            pageIndex = ((Integer) pageIndexVal).intValue();
        }
        if (pageSizeVal != null) {
            try {
                pageSize = Integer.parseInt(pageSizeVal.toString());
            } catch (Exception e) {
                pageSize = 20;
            }
        }
        // Turns a row on the current page into a row across all pages, so marks survive paging.
        // For example, page 3 with size 20 and row 5 gives 45.
        int absoluteRow = (pageIndex - 1) * pageSize + rowIndex;
        String caption = getDetaFieldCaption(fieldName);
        // The suffix is "cap_" plus the caption when getDetaFieldCaption returns one, and the raw
        // field name otherwise. All per-cell keys below share this suffix.
        String cacheKeySuffix = (caption != null) ? "cap_" + caption : fieldName;
        String cacheKey = "deta_edited_" + cacheKeySuffix;
        // The origin key holds the value from before the first edit of this cell and is written
        // only once, so later edits compare against that first value.
        String originKey = "deta_origin_" + absoluteRow + "_" + cacheKeySuffix;
        String originCacheVal = getPageCache().get(originKey);
        if (originCacheVal != null) {
            String originStr = originCacheVal.trim();
            boolean backToOrigin = false;
            try {
                // Values are compared as numbers, so 10, 10.0 and 10.00 match and an empty value
                // counts as zero. If either side is not numeric, the trimmed strings are compared
                // instead.
                java.math.BigDecimal bdNew = newValStr.isEmpty() ? java.math.BigDecimal.ZERO
                        : new java.math.BigDecimal(newValStr);
                java.math.BigDecimal bdOrigin = originStr.isEmpty() ? java.math.BigDecimal.ZERO
                        : new java.math.BigDecimal(originStr);
                backToOrigin = bdNew.compareTo(bdOrigin) == 0;
            } catch (NumberFormatException nfe) {
                backToOrigin = newValStr.equals(originStr);
            }
            // Undo path: the cell is back at its first value. Its value and origin entries, its
            // row in the edited list, its change-entry row and its cached change data are all
            // cleared.
            if (backToOrigin) {
                getPageCache().remove("deta_value_" + absoluteRow + "_" + cacheKeySuffix);
                getPageCache().remove(originKey);
                String existingCache = getPageCache().get(cacheKey);
                if (StringUtils.isNotEmpty(existingCache)) {
                    try {
                        JSONArray arr = JSONArray.parseArray(existingCache);
                        JSONArray newArr = new JSONArray();
                        for (int i = 0; i < arr.size(); i++) {
                            if (arr.getIntValue(i) != absoluteRow) {
                                newArr.add(arr.getIntValue(i));
                            }
                        }
                        // When no row of this suffix stays edited, the key is dropped and
                        // removeDetaCapList is called for the suffix.
                        if (newArr.isEmpty()) {
                            getPageCache().remove(cacheKey);
                            removeDetaCapList(cacheKeySuffix);
                        } else {
                            getPageCache().put(cacheKey, newArr.toJSONString());
                        }
                    } catch (Exception e) { }
                }
                int existModelRow = findChangeEntryModelRow("resentryentitydetail",
                        caption != null ? caption : fieldName, absoluteRow);
                if (existModelRow >= 0) {
                    // The row is deleted between beginInit and endInit, so the model treats the
                    // removal as initialization rather than as a user edit.
                    getModel().beginInit();
                    getModel().deleteEntryRow("changeentity", existModelRow);
                    getModel().endInit();
                    // lockChangeEntryFields is applied again after the deletion, then the change
                    // grid is refreshed.
                    lockChangeEntryFields();
                    getView().updateView("changeentity");
                }
                removeChangeDataCacheRow("resentryentitydetail",
                        caption != null ? caption : fieldName, absoluteRow);
                applyDetaEditedStyles();
                // Only this undo path calls updateAdjustNodeCount directly.
                updateAdjustNodeCount();
                return;
            }
        }
        String existingCache = getPageCache().get(cacheKey);
        // A set keeps each absolute row once, however often the cell is edited. If the stored list
        // cannot be parsed, the earlier rows are dropped and only this row is kept.
        java.util.Set<Integer> editedRows = new java.util.HashSet<>();
        if (StringUtils.isNotEmpty(existingCache)) {
            try {
                JSONArray arr = JSONArray.parseArray(existingCache);
                for (int i = 0; i < arr.size(); i++) {
                    editedRows.add(Integer.valueOf(arr.getIntValue(i)));
                }
            } catch (Exception ex) {
                editedRows = new java.util.HashSet<>();
            }
        }
        editedRows.add(Integer.valueOf(absoluteRow));
        getPageCache().put(cacheKey, JSONArray.toJSONString(new java.util.ArrayList<>(editedRows)));
        addDetaCapList(cacheKeySuffix);
        addDetaYellowCell(cacheKeySuffix, absoluteRow);
        String valueCacheKey = "deta_value_" + absoluteRow + "_" + cacheKeySuffix;
        getPageCache().put(valueCacheKey, newValStr);
        // Example: a first edit from 10 to 12 stores origin 10 and value 12. A second edit to 15
        // keeps origin 10, and a later edit back to 10 takes the undo path above.
        if (getPageCache().get(originKey) == null) {
            getPageCache().put(originKey, (oldValue == null) ? "" : oldValue.toString());
        }
        // The change entry receives both the row on the page and the absolute row, along with the
        // trimmed new value.
        recordDetaChangeEntry(fieldName, rowIndex, absoluteRow, oldValue, newValStr);
        applyDetaEditedStyles();
    }

    /**
     * 将编辑行加入黄色标记列表（pageCache: deta_yellow_cells）
     * 格式为 ["cacheKeySuffix:absoluteRow", ...]
     */
    private void addDetaYellowCell(String cacheKeySuffix, int absoluteRow) {
        String yellowCellsKey = "deta_yellow_cells";
        String existing = (String) getPageCache().get(yellowCellsKey);
        // A LinkedHashSet drops repeats while keeping first-insertion order, so editing num5 on
        // row 45 twice leaves a single "num5:45" entry.
        java.util.Set<String> cells = new java.util.LinkedHashSet<>();
        if (StringUtils.isNotEmpty(existing)) {
            try {
                JSONArray arr = JSONArray.parseArray(existing);

                for (int i = 0; i < arr.size(); i++) {
                    cells.add(arr.getString(i));
                }

            } catch (Exception ignored) { }
        }
        cells.add(cacheKeySuffix + ":" + absoluteRow);
        getPageCache().put(yellowCellsKey, JSONArray.toJSONString(new java.util.ArrayList<>(cells)));
    }
}
