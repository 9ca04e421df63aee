/*
 * Keeps an editable log of cell changes (the changeentity entry) for a report form, and lets the
 * user switch, through a tree, between the current unsaved adjustment and saved rccp_adjustdeta
 * records (drafts and version history). propertyChanged screens each edit and hands it to
 * per-entry marking methods. treeNodeClick and afterDoOperation decide which log is shown and
 * which buttons are visible. The current log lives in the page cache as a JSON array under
 * changedata_cache, rebuilt into the entry on demand. Other page-cache keys carry state between
 * calls: the selected node, the chosen record id, whether the draft-name panel is open, and two
 * "1" flags that silence propertyChanged.
 */
package kd.mmc.rccp.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class RccpdetaRptFormPlugin extends AbstractReportFormPlugin
	implements SearchEnterListener,TreeNodeClickListener {

	private static final String ORCYCLEENTRYENTITY="orcycleentryentity";
    /** 分页页号     */
    private static final String PAGEINDEXORC = "pageindexorc";
    /** 每页条数     */
    private static final String PAGESIZEORC = "pagesizeorc";
	private static final String RESENTRYENTITYDETAIL="resentryentitydetail";
    /** 分页页号     */
    private static final String PAGEINDEXDETA = "pageindexdeta";
    /** 每页条数     */
    private static final String PAGESIZEDETA = "pagesizedeta";
    private static final String ORDERLOADENTRYENTITY = "orderloadentryentity";
    /** 分页页号     */
    private static final String PAGEINDEXORL = "pageindexorl";
    /** 每页条数     */
    private static final String PAGESIZEORL = "pagesizeorl";

    /**
     * Page-cache keys; the sync_ prefix suggests a sync map per entry, though nothing shown here
     * reads them.
     */
    private static final String SYNC_DETA_MAP = "sync_deta_map";
    private static final String SYNC_ORL_MAP = "sync_orl_map";
    /**
     * Property keys on changeentity rows that point a log row back at its source: entry key,
     * field, absolute row number and cache prefix.
     */
    private static final String CHANGE_SOURCE_ENTRY  = "sourceentrykey";
    private static final String CHANGE_SOURCE_FIELD  = "sourcefield";
    private static final String CHANGE_SOURCE_ROW    = "sourceabsoluterow";
    private static final String CHANGE_SOURCE_CACHE  = "sourcecacheprefix";
    /** 支持的日期格式 */
    private static final List<String> DATE_PATTERNS = Arrays.asList(
            "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyyMMdd");

    /**
     * Further changeentity properties that store the before and after values, the source row's
     * primary-key field and value, and a main object id, so a saved log row still carries its
     * source identity.
     */
    private static final String CHANGE_SOURCE_OLD_VALUE = "sourceoldvalue";
    private static final String CHANGE_SOURCE_NEW_VALUE = "sourcenewvalue";
    private static final String CHANGE_SOURCE_PK_FIELD  = "sourcepkfield";
    private static final String CHANGE_SOURCE_PK_VALUE  = "sourcepkvalue";
    private static final String CHANGE_MAIN_OBJ_ID      = "mainobjid";


    private static final int DRAFT_SAVE_MAX_COUNT = 20;

	private static final String RCCP_ALLOCATION_DETAIL = "rccp_allocation_detail";

	/**
	 * Every message logged by this class starts with "rccp_detarpt" so its lines can be grepped
	 * together.
	 */
	private  Log logger = LogFactory.getLog(RccpdetaRptFormPlugin.class);
	
	@Override
	public void initialize() {
		// The page cache outlives a single call, so this flag makes initTreePlan run only the
		// first time initialize runs for this page.
		if (getPageCache().get("treeplan_inited") == null) {
			getPageCache().put("treeplan_inited", "1");
			initTreePlan();
		}
		// The draft-name panel starts hidden unless flexplan_visible was set by saveplanbtn or a
		// failed btnsave, so an open panel is not closed by a later initialize.
		if (getPageCache().get("flexplan_visible") == null) {
			getView().setVisible(false, new String[]{"flexplan"});
		}
		// 修改记录实体字段始终锁定
		lockChangeEntryFields();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Each listener is attached only if its control exists on the form, so a layout without
		// the search box or the tree still opens.
		Search searchap=(Search) this.getControl("searchap");
		if(null!=searchap){
			searchap.addEnterListener(this);
		}
		TreeView treeView = (TreeView) this.getControl("treeplan");
		if (treeView != null) {
			treeView.addTreeNodeClickListener(this);
		}
	}

	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		String nodeId = String.valueOf(e.getNodeId());
		if (nodeId == null) return;
		// The clicked node id is kept so later calls know which tree node is active.
		getPageCache().put("treeplan_selected", nodeId);

		// Three node kinds are told apart by id: "currentadjust" rebuilds the unsaved log from the
		// cache, while "draft_<id>" and "versionhistory_<id>" load a saved record; for example
		// "draft_1024" stores 1024 in current_draft_id and loads record 1024.
		if ("currentadjust".equals(nodeId)) {
			loadCacheToChangeEntry();
			setTreeButtonVisible(true, false, false);
		} else if (nodeId.startsWith("draft_")) {
			String idStr = nodeId.substring("draft_".length());
			try {
				long recordId = Long.parseLong(idStr);
				getPageCache().put("current_draft_id", String.valueOf(recordId));
				loadAdjustDetaToEntry(recordId);
			} catch (NumberFormatException ex) {
				// A suffix that is not a long is only logged, and the draft buttons are still
				// shown below.
				logger.error("rccp_detarpt Invalid draft node id: " + nodeId, ex);
			}
			setTreeButtonVisible(false, true, false);
		} else if (nodeId.startsWith("versionhistory_")) {
			String idStr = nodeId.substring("versionhistory_".length());
			try {
				long recordId = Long.parseLong(idStr);
				getPageCache().put("current_draft_id", String.valueOf(recordId));
				loadAdjustDetaToEntry(recordId);
			} catch (NumberFormatException ex) {
				logger.error("rccp_detarpt Invalid versionhistory node id: " + nodeId, ex);
			}
			setTreeButtonVisible(false, false, true);
		}
	}

	/** 根据树节点类型设置按钮可见性 */
	private void setTreeButtonVisible(boolean showCurrentAdjust, boolean showDraft, boolean showHistory) {
		// Exactly one button group is shown per node kind: edit actions for the current
		// adjustment, delete and load for a draft, load for a history version.
		getView().setVisible(showCurrentAdjust, new String[]{"syncbtn", "clearbtn","saveplanbtn"});
		getView().setVisible(showDraft, new String[]{"deletedraft"});
		getView().setVisible(showDraft, new String[]{"loaddraft"});
		getView().setVisible(showHistory, new String[]{"loadver"});
		// 每次切换树节点时重置面板
		getView().setVisible(false, new String[]{"flexplan"});
		getPageCache().remove("flexplan_visible");
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String operateKey = e.getOperateKey();
		if ("saveplanbtn".equals(operateKey)) {
			// Clear the plan name field and make the panel visible
			getModel().setValue("txtplan", null);
			getView().setVisible(true, new String[]{"flexplan"});
			getPageCache().put("flexplan_visible", "1");

		} else if ("btnsave".equals(operateKey)) {
			// Validate required name field before saving
			Object planName = getModel().getValue("txtplan");
			// A null, empty or whitespace-only name stops the save with a tip, and the panel stays
			// as it was.
			if (planName == null || planName.toString().trim().isEmpty()) {
				getView().showTipNotification(ResManager.loadKDString("请输入草稿名称", "RccpdetaRptPlugin_10", "mmc-rccp-formplugin", new Object[0]));
				return;
			}
			// saveAdjustDeta() returns true on success, false on failure.
			if (!saveAdjustDeta()) {
				// save failed: keep the panel visible so the user can retry
				getView().setVisible(true, new String[]{"flexplan"});
				getPageCache().put("flexplan_visible", "1");
			} else {
				// save succeeded: close the panel
				getView().setVisible(false, new String[]{"flexplan"});
				getPageCache().remove("flexplan_visible");
			}
		} else if ("btnclose".equals(operateKey)) {
			getView().setVisible(false, new String[]{"flexplan"});
			getPageCache().remove("flexplan_visible");
		} else if ("syncbtn".equals(operateKey)) {
			syncAllRows();
		} else if ("loadver".equals(operateKey)) {
			// current_draft_id is set only by clicking a draft or history node, so loading is
			// refused until such a node has been clicked.
			String draftIdStr = getPageCache().get("current_draft_id");
			if (draftIdStr == null || draftIdStr.isEmpty()) {
				getView().showTipNotification(ResManager.loadKDString("请先选中版本历史节点", "RccpdetaRptPlugin_34", "mmc-rccp-formplugin", new Object[0]));
				return;
			}
			try {
				// The order matters: edits are cleared before the load so old changes do not mix
				// with the record's, and the loaded log is cached before replay so it becomes the
				// current adjustment.
				long recordId = Long.parseLong(draftIdStr);
				// 1. 清空当前编辑
				clearAllEdits();
				// 2. 从数据库加载该版本记录
				loadAdjustDetaToEntry(recordId);
				// 3. 快照刚加载的 change 到 pageCache（内存态）
				snapshotCurrentChangeEntryToCache();
				// 4. 以 change 为准 replay 到 source
				replayLoadedChangesToSource();
			} catch (NumberFormatException ex) {
				logger.error("rccp_detarpt Invalid loadver draft id: " + draftIdStr, ex);
				return;
			}
			// Switch focus to currentadjust node
			getPageCache().put("treeplan_selected", "currentadjust");
			setTreeButtonVisible(true, false, false);
			TreeView treeView = (TreeView) this.getControl("treeplan");
			if (treeView != null) {
				TreeNode focusNode = new TreeNode("currentedit", "currentadjust", "");
				treeView.focusNodeWithoutChildren(focusNode);
			}
			updateAdjustNodeCount();
		} else if ("loaddraft".equals(operateKey)) {
			// Same sequence as loadver, differing only in the tip shown when no node has been
			// chosen.
			String draftIdStr = getPageCache().get("current_draft_id");
			if (draftIdStr == null || draftIdStr.isEmpty()) {
				getView().showTipNotification(ResManager.loadKDString("请先选中草稿节点", "RccpdetaRptPlugin_35", "mmc-rccp-formplugin", new Object[0]));
				return;
			}
			try {
				long recordId = Long.parseLong(draftIdStr);
				// 1. 清空当前编辑
				clearAllEdits();
				// 2. 从数据库加载该草稿记录
				loadAdjustDetaToEntry(recordId);
				// 3. 快照刚加载的 change 到 pageCache（内存态）
				snapshotCurrentChangeEntryToCache();
				// 4. 以 change 为准 replay 到 source
				replayLoadedChangesToSource();
			} catch (NumberFormatException ex) {
				logger.error("rccp_detarpt Invalid loaddraft draft id: " + draftIdStr, ex);
				return;
			}
			// Switch focus to currentadjust node
			getPageCache().put("treeplan_selected", "currentadjust");
			setTreeButtonVisible(true, false, false);
			TreeView treeView = (TreeView) this.getControl("treeplan");
			if (treeView != null) {
				TreeNode focusNode = new TreeNode("currentedit", "currentadjust", "");
				treeView.focusNodeWithoutChildren(focusNode);
			}
			updateAdjustNodeCount();
		} else if ("clearbtn".equals(operateKey)) {
			undoSelectedRows(true);
		} else if ("deletedraft".equals(operateKey)) {
			deleteDraftRecord();
		}
	}
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// 回放模式下不处理任何属性变化事件
		if ("1".equals(getPageCache().get("replaying_changes"))) {
			return;
		}
		// 日期纠错模式下也不处理
		if ("1".equals(getPageCache().get("orl_date_validating"))) {
			return;
		}
		String name = e.getProperty().getName();
		ChangeData[] changeDatas = e.getChangeSet();
		for (ChangeData changeData: changeDatas) {
			int rowIndex = changeData.getRowIndex();
			// 值未真正变化（含 null 与 "" 等）时跳过

			Object oldVal = changeData.getOldValue();
			Object newVal = changeData.getNewValue();
			// Values are compared as strings with null taken as "", so null to "" is skipped, and
			// Integer 5 to String "5" also counts as unchanged.
			String oldStr = oldVal == null ? "" : oldVal.toString();
			String newStr = newVal == null ? "" : newVal.toString();
			if (oldStr.equals(newStr)) continue;
			// Detail fields are logged with both old and new values; order-load fields with only
			// the old value.
			if (isDetaEditableField(name)) {
				markDetaEditedCell(name, rowIndex, changeData.getOldValue(), changeData.getNewValue());
			} else if (isOrlEditableField(name)) {
				// An order-load start or end date is logged only if validateAndAdjustOrlDate
				// returns true; a false result drops this change.
				if ("orloadplanstartdate".equals(name) || "orloadplanenddate".equals(name)) {
					if (!validateAndAdjustOrlDate(name, rowIndex, changeData.getOldValue())) {
						continue;
					}
				}
				markOrlEditedCell(name, rowIndex, changeData.getOldValue());
			} else if (CHANGE_READONLY_FIELDS.contains(name)) {
				// Any other listed read-only field is written back to its old value on the same
				// row, undoing the edit.
				getModel().setValue(name, oldVal, rowIndex);
			}
		}
	}

	/** 从 pageCache 的 changedata_cache 恢复修改记录到 changeentity 实体 */
	private void loadCacheToChangeEntry() {
		try {
			// The entry is always emptied first, so calling this twice never duplicates rows.
			String cacheStr = getPageCache().get("changedata_cache");
			getModel().deleteEntryData("changeentity");
			// Rows are written between beginInit and endInit, that is, as model initialization
			// rather than as user edits.
			getModel().beginInit();
			// A null, empty or "[]" cache leaves the entry empty, but it is still locked and
			// refreshed below.
			if (cacheStr != null && !cacheStr.isEmpty() && !"[]".equals(cacheStr)) {
				JSONArray allRows = JSONArray.parseArray(cacheStr);

				for (int i = 0; i < allRows.size(); i++) {
					JSONObject row = allRows.getJSONObject(i);

					// Entry row i matches JSON array position i, so the on-screen order follows
					// the cached order.
					getModel().insertEntryRow("changeentity", i);

					// 基本字段
					getModel().setValue("changetime", row.getString("changetime"), i);
					getModel().setValue("changetype", row.getString("changetype"), i);
					getModel().setValue("changeobject", row.getString("changeobject"), i);
					getModel().setValue("changefiled", row.getString("changefiled"), i);
					getModel().setValue("changevalue", row.getString("changevalue"), i);
					getModel().setValue("changestat", row.getString("changestat"), i);
					getModel().setValue("changedate", row.getString("changedate"), i);
					getModel().setValue("synctime", row.getString("synctime"), i);
					getModel().setValue("syncuserid", row.getString("syncuserid"), i);
					getModel().setValue("syncdesc", row.getString("syncdesc"), i);
					getModel().setValue("changeentryid", row.getString("changeentryid"), i);
					getModel().setValue(CHANGE_SOURCE_ENTRY, row.getString(CHANGE_SOURCE_ENTRY), i);
					getModel().setValue(CHANGE_SOURCE_FIELD, row.getString(CHANGE_SOURCE_FIELD), i);
					// The source row is read as an Integer and the main object id as a BigInteger;
					// every other cached value is read as a string.
					getModel().setValue(CHANGE_SOURCE_ROW, row.getInteger(CHANGE_SOURCE_ROW), i);
					getModel().setValue(CHANGE_SOURCE_CACHE, row.getString(CHANGE_SOURCE_CACHE), i);
					getModel().setValue(CHANGE_SOURCE_OLD_VALUE, row.getString(CHANGE_SOURCE_OLD_VALUE), i);
					getModel().setValue(CHANGE_SOURCE_NEW_VALUE, row.getString(CHANGE_SOURCE_NEW_VALUE), i);
					getModel().setValue(CHANGE_SOURCE_PK_FIELD, row.getString(CHANGE_SOURCE_PK_FIELD), i);
					getModel().setValue(CHANGE_SOURCE_PK_VALUE, row.getString(CHANGE_SOURCE_PK_VALUE), i);
					getModel().setValue(CHANGE_MAIN_OBJ_ID, row.getBigInteger(CHANGE_MAIN_OBJ_ID), i);
				}
			}
			getModel().endInit();
			lockChangeEntryFields();
			getView().updateView("changeentity");
		} catch (Exception ex) {
			logger.error("rccp_detarpt Failed to restore changeentity from cache", ex);
		}
	}
	/* ===================================================================
	 *  内部工具方法
	 * =================================================================== */

	/** 设置模型字段值，忽略异常 */
	private void safeSetModelValue(String fieldName, Object value, int rowIndex) {
		// A failure on one field is swallowed, so the remaining fields of the same row are still
		// written.
		try {
			getModel().setValue(fieldName, value, rowIndex);
		} catch (Exception ignore) {}
	}

	private Object safeGetModelValue(String fieldName, int rowIndex) {
		try {
			// Returns null on any failure, so callers cannot tell a missing field from an empty
			// one.
			return getModel().getValue(fieldName, rowIndex);
		} catch (Exception ex) {
			return null;
		}
	}

	private Object safeGetDynamicValue(DynamicObject row, String fieldName) {
		try {
			return row.get(fieldName);
		} catch (Exception ex) {
			return null;
		}
	}

	private Integer parseIntegerSafely(Object value) {
		// null, an empty string or non-integer text give null; for example "12" gives 12, but
		// "12.0" and "abc" give null.
		if (value == null) return null;
		String text = String.valueOf(value);
		if (StringUtils.isEmpty(text)) return null;
		try {
			return Integer.parseInt(text);
		} catch (Exception ex) {
			return null;
		}
	}

	private void safeSetDynamicValue(DynamicObject row, String fieldName, Object value) {
		try {
			row.set(fieldName, value);
		} catch (Exception ignore) {}
	}

	/** 设置修改记录实体的来源映射字段（含原值/新值/PK信息） */
	private void setChangeSourceFields(int rowIndex, String sourceEntryKey,
			String sourceField, Integer sourceAbsoluteRow, String sourceCachePrefix,
			String sourceOldValue, String sourceNewValue, String sourcePkField, String sourcePkValue) {
		// Each field is set on its own through safeSetModelValue, so a missing property skips only
		// that field.
		safeSetModelValue(CHANGE_SOURCE_ENTRY, sourceEntryKey, rowIndex);
		safeSetModelValue(CHANGE_SOURCE_FIELD, sourceField, rowIndex);
		safeSetModelValue(CHANGE_SOURCE_ROW, sourceAbsoluteRow, rowIndex);
		safeSetModelValue(CHANGE_SOURCE_CACHE, sourceCachePrefix, rowIndex);
		safeSetModelValue(CHANGE_SOURCE_OLD_VALUE, sourceOldValue, rowIndex);
		safeSetModelValue(CHANGE_SOURCE_NEW_VALUE, sourceNewValue, rowIndex);
		safeSetModelValue(CHANGE_SOURCE_PK_FIELD, sourcePkField, rowIndex);
		safeSetModelValue(CHANGE_SOURCE_PK_VALUE, sourcePkValue, rowIndex);
	}

	/** 根据来源 entry+field+row 查找 changeentity 中的行索引 */
	private int findChangeEntryModelRow(String sourceEntryKey, String sourceField, int sourceAbsoluteRow) {
		try {
			// A linear scan that returns the first row matching entry key, field and absolute row
			// whose changestat is not "B"; rows lacking any of the three keys are skipped, and -1
			// means no match or an error.
			int rowCount = getModel().getEntryRowCount("changeentity");
			for (int i = 0; i < rowCount; i++) {
				Object entryKeyObj = safeGetModelValue(CHANGE_SOURCE_ENTRY, i);
				Object fieldObj = safeGetModelValue(CHANGE_SOURCE_FIELD, i);
				Object rowObj = safeGetModelValue(CHANGE_SOURCE_ROW, i);
				if (entryKeyObj == null || fieldObj == null || rowObj == null) continue;
				if (sourceEntryKey.equals(entryKeyObj.toString())
						&& sourceField.equals(fieldObj.toString())
						&& sourceAbsoluteRow == parseIntOrNeg(rowObj)) {
					// 跳过状态为 B 的记录
					Object statObj = safeGetModelValue("changestat", i);
					if (!"B".equals(statObj == null ? null : statObj.toString())) {
						return i;
					}
				}
			}
		} catch (Exception ex) {
			logger.error("rccp_detarpt Failed to find change entry model row", ex);
		}
		return -1;
	}

	/**
	 * null or unparsable text gives -1; for example "7" gives 7 and "x" gives -1.
	 */
	private int parseIntOrNeg(Object value) {
		if (value == null) return -1;
		try { return Integer.parseInt(value.toString()); } catch (Exception e) { return -1; }
	}

	/** 从 pageCache 的 changedata_cache 中删除指定来源的记录 */
	private void removeChangeDataCacheRow(String sourceEntryKey, String sourceField, int sourceAbsoluteRow) {
		try {
			String cacheStr = getPageCache().get("changedata_cache");
			if (cacheStr == null || cacheStr.isEmpty()) return;
			// The cache array is rebuilt keeping non-matching rows, so every matching row that is
			// not "B" is dropped, not just the first one.
			JSONArray arr = JSONArray.parseArray(cacheStr);
			JSONArray newArr = new JSONArray();
			for (int i = 0; i < arr.size(); i++) {
				JSONObject row = arr.getJSONObject(i);
				String entryKey = row.getString(CHANGE_SOURCE_ENTRY);
				String field = row.getString(CHANGE_SOURCE_FIELD);
				// getIntValue returns 0 when the key is absent, so a cached row with no source row
				// number is treated as row 0.
				int absRow = row.getIntValue(CHANGE_SOURCE_ROW);
				String changestat = row.getString("changestat");
				boolean match = sourceEntryKey.equals(entryKey)
						&& sourceField.equals(field)
						&& sourceAbsoluteRow == absRow
						&& !"B".equals(changestat);  // B 记录保留
				if (!match) {
					newArr.add(row);
				}
			}
			getPageCache().put("changedata_cache", newArr.toJSONString());
		} catch (Exception ex) {
			logger.error("rccp_detarpt Failed to remove changedata_cache row", ex);
		}
	}

	/** 将 rccp_adjustdeta 数据库记录加载到 changeentity 实体和草稿名称 txtplan */
	private void loadAdjustDetaToEntry(long recordId) {
		try {
			DynamicObject record = BusinessDataServiceHelper.loadSingle(
					Long.valueOf(recordId), "rccp_adjustdeta");
			// An unknown id returns silently, leaving the name and the entry as they were.
			if (record == null) return;
			getModel().setValue("txtplan", record.getString("name"));

			DynamicObjectCollection srcEntries = record.getDynamicObjectCollection("changeentity");
			// The entry is emptied before the record's rows are copied in, so the shown log is
			// exactly the record's log.
			getModel().deleteEntryData("changeentity");
			getModel().beginInit();
			for (int i = 0; i < srcEntries.size(); i++) {
				DynamicObject srcRow = srcEntries.get(i);

				getModel().insertEntryRow("changeentity", i);

				// 基本字段
				getModel().setValue("changetime", srcRow.get("changetime"), i);
				getModel().setValue("changetype", srcRow.get("changetype"), i);
				getModel().setValue("changeobject", srcRow.get("changeobject"), i);
				getModel().setValue("changefiled", srcRow.get("changefiled"), i);
				getModel().setValue("changevalue", srcRow.get("changevalue"), i);
				getModel().setValue("changestat", srcRow.get("changestat"), i);
				getModel().setValue("changedate", srcRow.get("changedate"), i);
				getModel().setValue("synctime", srcRow.get("synctime"), i);
				// The user reference is copied from its syncuserid_id property, and changeentryid
				// takes the stored entry row's id, linking each log row to its persisted row.
				getModel().setValue("syncuserid", Long.valueOf(srcRow.getLong("syncuserid_id")), i);
				getModel().setValue("syncdesc", srcRow.getString("syncdesc"), i);
				getModel().setValue("changeentryid", Long.valueOf(srcRow.getLong("id")), i);

				// 映射字段（从数据库读取持久化值）
				safeSetModelValue(CHANGE_SOURCE_ENTRY, safeGetDynamicValue(srcRow, CHANGE_SOURCE_ENTRY), i);
				safeSetModelValue(CHANGE_SOURCE_FIELD, safeGetDynamicValue(srcRow, CHANGE_SOURCE_FIELD), i);
				safeSetModelValue(CHANGE_SOURCE_ROW,
						safeGetDynamicValue(srcRow, CHANGE_SOURCE_ROW), i);
				safeSetModelValue(CHANGE_SOURCE_CACHE, safeGetDynamicValue(srcRow, CHANGE_SOURCE_CACHE), i);
				safeSetModelValue(CHANGE_SOURCE_OLD_VALUE, safeGetDynamicValue(srcRow, CHANGE_SOURCE_OLD_VALUE), i);
				safeSetModelValue(CHANGE_SOURCE_NEW_VALUE, safeGetDynamicValue(srcRow, CHANGE_SOURCE_NEW_VALUE), i);
				safeSetModelValue(CHANGE_SOURCE_PK_FIELD, safeGetDynamicValue(srcRow, CHANGE_SOURCE_PK_FIELD), i);
				safeSetModelValue(CHANGE_SOURCE_PK_VALUE, safeGetDynamicValue(srcRow, CHANGE_SOURCE_PK_VALUE), i);
				safeSetModelValue(CHANGE_MAIN_OBJ_ID, safeGetDynamicValue(srcRow, CHANGE_MAIN_OBJ_ID), i);
			}
			getModel().endInit();
			// This method never touches changedata_cache; loadver and loaddraft snapshot the
			// loaded log afterwards, while a tree click only displays it.
			lockChangeEntryFields();
			getView().updateView("changeentity");
			getView().updateView("txtplan");
		} catch (Exception ex) {
			logger.error("rccp_detarpt Failed to load rccp_adjustdeta entry, id=" + recordId, ex);
		}
	}

}
