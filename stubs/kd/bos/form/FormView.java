/*
 * Stand-in of the kd.bos platform: the host's side of an open form. open() reads the form's layout,
 * builds model, view, controls and page cache, creates the plug-ins the layout names and calls
 * initialize, registerListener and afterBindData (a bill opened on a stored record loads it first; a
 * list shows the stored records of its entity; a report then runs its query plug-in and afterQuery).
 * The user's actions are edit, lookup and invokeOperation here, and the actions of the controls.
 * Visibility, enabled state and notifications are remembered; notifications are also printed.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormView implements IFormView {

    private static int pages;

    private final FormLayout layout;
    private final DataModel model;
    private final IPageCache pageCache = new PageCache();
    private final String pageId = "page" + (++pages);
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final List<String> notices = new ArrayList<>();

    private FormView(FormLayout layout) {
        this.layout = layout;
        this.model = new DataModel(layout, this);
        layout.controls.forEach((key, spec) -> controls.put(key, createControl(key, spec)));
        for (String type : layout.plugins) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) newInstance(type);
            plugin.setView(this);
            plugins.add(plugin);
        }
    }

    public static FormView open(String formId) {
        return open(formId, null);
    }

    /** Opens a form; a bill with the primary key of its stored record. */
    public static FormView open(String formId, Object pk) {
        FormView view = new FormView(FormLayout.load(formId));
        EventObject event = new EventObject(view);
        view.plugins.forEach(AbstractFormPlugin::initialize);
        view.plugins.forEach(plugin -> plugin.registerListener(event));
        if (pk != null) {
            DynamicObject record = BusinessDataServiceHelper.loadSingle(pk, view.layout.entity);
            if (record == null) {
                throw new KDBizException("no " + view.layout.entity + " record " + pk);
            }
            view.model.load(record);
        }
        view.controls.values().stream().filter(c -> c instanceof BillList).forEach(c -> ((BillList) c).refresh());
        view.plugins.forEach(plugin -> plugin.afterBindData(event));
        if (view.layout.queryPlugin != null) {
            view.query();
        }
        return view;
    }

    /** Runs the report's query plug-in, then afterQuery on the form's plug-ins. */
    private void query() {
        ReportQueryParam param = new ReportQueryParam();
        try {
            ((AbstractReportListDataPlugin) newInstance(layout.queryPlugin)).query(param, null);
        } catch (Throwable t) {
            throw new KDBizException("report query failed: " + t);
        }
        plugins.stream().filter(p -> p instanceof AbstractReportFormPlugin)
                .forEach(p -> ((AbstractReportFormPlugin) p).afterQuery(param));
    }

    /** The user types a value into a header field. */
    public void edit(String key, Object value) {
        model.setValue(key, value);
    }

    /** The user types a value into a cell of an entry, which focuses that row. */
    public void edit(String key, Object value, int row) {
        String entry = layout.fields.get(key).entry;
        if (entry != null) {
            model.setFocusRow(entry, row);
        }
        model.setValue(key, value, row);
    }

    /**
     * The user opens the lookup of a reference field (row -1 for a header field) and picks a record,
     * or none. Returns the show parameter of the list as beforeF7Select left it.
     */
    public ListShowParameter lookup(String key, int row, DynamicObject picked) {
        BasedataEdit edit = getControl(key);
        String entry = layout.fields.get(key).entry;
        if (entry != null) {
            model.setFocusRow(entry, row);
        }
        ListShowParameter parameter = new ListShowParameter();
        edit.fireBeforeF7Select(new BeforeF7SelectEvent(edit, () -> key, parameter));
        if (picked != null) {
            model.setValue(key, picked);
            edit.fireAfterF7Select(new AfterF7SelectEvent(edit));
        }
        return parameter;
    }

    public void firePropertyChanged(String key, int row, Object oldValue, Object newValue) {
        PropertyChangedArgs args = new PropertyChangedArgs(() -> key, new ChangeData[] {new ChangeData(row, oldValue, newValue)});
        plugins.forEach(plugin -> plugin.propertyChanged(args));
    }

    public void fireAfterAddRow(int[] rows) {
        RowDataEntity[] entities = new RowDataEntity[rows.length];
        for (int i = 0; i < rows.length; i++) {
            entities[i] = new RowDataEntity(rows[i]);
        }
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(entities);
        plugins.forEach(plugin -> plugin.afterAddRow(args));
    }

    /** Runs an operation of the layout: beforeDoOperation (cancel stops it), its own work, afterDoOperation. */
    @Override
    public void invokeOperation(String operateKey) {
        if (!layout.operations.containsKey(operateKey)) {
            throw new KDBizException("no operation " + operateKey + " on form " + layout.id);
        }
        FormOperate operate = new FormOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        plugins.forEach(plugin -> plugin.beforeDoOperation(before));
        if (before.isCancel()) {
            return;
        }
        String[] work = layout.operations.get(operateKey).split(" ");
        Control target = controls.get(work[work.length - 1]);
        if ("refresh".equals(work[0]) && target instanceof BillList) {
            ((BillList) target).refresh();
        } else if ("refresh".equals(work[0])) {
            // a report's grids are filled again from its data, without the styles set on them
            for (String entryKey : model.reloadEntries()) {
                ((AbstractGrid) controls.get(entryKey)).setCellStyle(Collections.emptyList());
            }
        } else if ("deleteentry".equals(work[0]) && target instanceof EntryGrid) {
            int[] rows = ((EntryGrid) target).getSelectRows();
            for (int i = rows.length - 1; i >= 0; i--) {
                model.deleteEntryRow(target.getKey(), rows[i]);
            }
            ((EntryGrid) target).selectRows(new int[0], 0);
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey);
        plugins.forEach(plugin -> plugin.afterDoOperation(after));
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public DataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public void updateView() {
        // the stand-in draws nothing: the model is what the form shows
    }

    @Override
    public void updateView(String key) {
        updateView();
    }

    @Override
    public void updateView(String key, int row) {
        updateView();
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, enable);
        }
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    /** Whether a header field or column is enabled. */
    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, true);
    }

    /** Whether a cell is enabled: its row's state, else its column's. */
    public boolean isEnabled(String key, int row) {
        return enabled.getOrDefault(key + "#" + row, isEnabled(key));
    }

    @Override
    public void showTipNotification(String message) {
        notice("tip", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notice("success", message);
    }

    @Override
    public void showErrorNotification(String message) {
        notice("error", message);
    }

    @Override
    public void showMessage(String title, String message, MessageTypes type) {
        notice("message", title + ": " + message);
    }

    /** The notifications and messages shown so far, as "kind: text". */
    public List<String> getNotices() {
        return notices;
    }

    private void notice(String kind, String text) {
        notices.add(kind + ": " + text);
        System.out.println("[" + layout.id + "] " + kind + ": " + text);
    }

    private Control createControl(String key, String spec) {
        String[] words = spec.split(" ", 2);
        String caption = words.length > 1 ? words[1] : null;
        switch (words[0]) {
            case "EntryGrid":
                return new EntryGrid(key, this);
            case "CardEntry":
                return new CardEntry(key, this);
            case "TreeView":
                return new TreeView(key, this);
            case "Search":
                return new Search(key, this);
            case "TextEdit":
                return new TextEdit(key, this, caption);
            case "BasedataEdit":
                return new BasedataEdit(key, this, caption);
            case "BillList":
                return new BillList(key, this, layout.entity);
            default:
                throw new KDBizException("unknown control type " + words[0]);
        }
    }

    private static Object newInstance(String type) {
        try {
            return Class.forName(type).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("cannot create " + type + ": " + e);
        }
    }

    public FormLayout getLayout() {
        return layout;
    }
}
