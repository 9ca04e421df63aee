/*
 * Stand-in of the kd.bos platform: the data model of an open form. Its fields, entries, types and
 * defaults come from the form's layout. setValue converts a value to the field's type and, outside
 * beginInit/endInit, fires propertyChanged on the form's plug-ins once the model holds the new
 * value, except for a plug-in's write to the very field and row whose change it is handling. An
 * entry field set without a row goes to the entry's focused row.
 */
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormLayout;
import kd.bos.form.FormLayout.FieldMeta;
import kd.bos.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DataModel implements IDataModel {

    private final FormLayout layout;
    private final FormView view;
    private final DynamicObject data;
    private final Map<String, Integer> focusRows = new HashMap<>();
    private final Set<String> handling = new HashSet<>();
    private final Map<String, List<DynamicObject>> loadedRows = new HashMap<>();
    private int initDepth;
    private boolean dataChanged;

    public DataModel(FormLayout layout, FormView view) {
        this.layout = layout;
        this.view = view;
        this.data = newRecord(layout.entity, null);
        for (String entryKey : layout.entries.keySet()) {
            data.getDynamicObjectCollection(entryKey);
        }
    }

    /** Loads a stored record into the model, silently. */
    public void load(DynamicObject record) {
        record.values().forEach((key, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = data.getDynamicObjectCollection(key);
                for (DynamicObject stored : (DynamicObjectCollection) value) {
                    DynamicObject row = newRecord(key, key);
                    stored.values().forEach((k, v) -> row.set(k, convert(k, v)));
                    rows.add(row);
                }
            } else {
                data.set(key, convert(key, value));
            }
        });
    }

    /** Fills an entry with rows of the named fields' values, silently, as a report's load does. */
    public void loadEntry(String entryKey, String fields, Object[]... rows) {
        String[] keys = fields.split(",");
        for (Object[] values : rows) {
            DynamicObject row = newRecord(entryKey, entryKey);
            for (int i = 0; i < keys.length; i++) {
                row.set(keys[i], convert(keys[i], values[i]));
            }
            rows(entryKey).add(row);
        }
        renumber(rows(entryKey));
        loadedRows.put(entryKey, rows(entryKey).stream().map(DynamicObject::copy).collect(Collectors.toList()));
    }

    /** A report's refresh: fills each entry the host loaded again with the rows it loaded, silently. */
    public Set<String> reloadEntries() {
        loadedRows.forEach((entryKey, loaded) -> {
            rows(entryKey).clear();
            loaded.forEach(row -> rows(entryKey).add(row.copy()));
        });
        return loadedRows.keySet();
    }

    /** The user's focus moves to a row of an entry. */
    public void setFocusRow(String entryKey, int row) {
        focusRows.put(entryKey, row);
    }

    private int focusRow(String entryKey) {
        int size = rows(entryKey).size();
        return Math.min(focusRows.getOrDefault(entryKey, 0), size - 1);
    }

    @Override
    public Object getValue(String key) {
        FieldMeta field = layout.fields.get(key);
        return field == null || field.entry == null ? data.get(key) : getValue(key, focusRow(field.entry));
    }

    @Override
    public Object getValue(String key, int row) {
        FieldMeta field = layout.fields.get(key);
        if (field == null || field.entry == null) {
            return data.get(key);
        }
        DynamicObjectCollection rows = rows(field.entry);
        return row >= 0 && row < rows.size() ? rows.get(row).get(key) : null;
    }

    @Override
    public void setValue(String key, Object value) {
        FieldMeta field = field(key);
        setValue(key, value, field.entry == null ? 0 : focusRow(field.entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        FieldMeta field = field(key);
        DynamicObject target = field.entry == null ? data : rows(field.entry).get(row);
        Object oldValue = target.get(key);
        Object newValue = convert(key, value);
        target.set(key, newValue);
        dataChanged = true;
        String token = key + "#" + row;
        if (initDepth == 0 && !same(oldValue, newValue) && handling.add(token)) {
            try {
                view.firePropertyChanged(key, row, oldValue, newValue);
            } finally {
                handling.remove(token);
            }
        }
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = rows(entryKey);
        int at = Math.max(0, Math.min(row, rows.size()));
        rows.add(at, newRecord(entryKey, entryKey));
        renumber(rows);
        focusRows.put(entryKey, at);
        view.fireAfterAddRow(new int[] {at});
        return at;
    }

    @Override
    public int[] appendEntryRow(String entryKey, int afterRow, int count) {
        DynamicObjectCollection rows = rows(entryKey);
        int[] added = new int[count];
        for (int i = 0; i < count; i++) {
            added[i] = Math.max(0, Math.min(afterRow + 1 + i, rows.size()));
            rows.add(added[i], newRecord(entryKey, entryKey));
        }
        renumber(rows);
        focusRows.put(entryKey, added[count - 1]);
        view.fireAfterAddRow(added);
        return added;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        // In this stub, deleting a row only removes it and renumbers seq. It raises no delete-row
        // event to the form's plug-ins and leaves the entry's focused row as it was, unlike the
        // platform's model, which notifies plug-ins of deleted rows.
        rows(entryKey).remove(row);
        renumber(rows(entryKey));
    }

    @Override
    public void deleteEntryData(String entryKey) {
        rows(entryKey).clear();
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return rows(entryKey).size();
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return rows(entryKey);
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        // the model hands out its live rows; only their numbering is brought up to date
        renumber(rows);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    /** Whether the data changed since it was loaded or last marked unchanged. */
    public boolean isDataChanged() {
        return dataChanged;
    }

    /** Entry rows carry seq 1..n. */
    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    private DynamicObjectCollection rows(String entryKey) {
        if (!layout.entries.containsKey(entryKey)) {
            throw new KDBizException("no entry " + entryKey + " on form " + layout.id);
        }
        return data.getDynamicObjectCollection(entryKey);
    }

    private FieldMeta field(String key) {
        FieldMeta field = layout.fields.get(key);
        if (field == null) {
            throw new KDBizException("no field " + key + " on form " + layout.id);
        }
        return field;
    }

    /** A record or entry row holding the defaults of its fields. */
    private DynamicObject newRecord(String entityName, String entryKey) {
        DynamicObject record = new DynamicObject(entityName == null ? layout.id : entityName);
        for (FieldMeta field : layout.fields.values()) {
            if (Objects.equals(field.entry, entryKey)) {
                boolean zero = field.arg == null && "integer".equals(field.type);
                record.set(field.key, zero ? (Object) 0 : "ref".equals(field.type) ? null : convert(field.key, field.arg));
            }
        }
        return record;
    }

    private Object convert(String key, Object value) {
        FieldMeta field = layout.fields.get(key);
        if (field == null) {
            return value;
        }
        try {
            switch (field.type) {
                case "text":
                case "combo":
                    return value == null ? "" : value.toString();
                case "checkbox":
                    return value instanceof Boolean ? value
                            : value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
                case "integer":
                    return number(value).intValue();
                case "long":
                    return number(value).longValue();
                case "decimal":
                    return number(value);
                case "date":
                    return date(value);
                case "ref":
                    return reference(field, value);
                default:
                    return value;
            }
        } catch (RuntimeException unconvertible) {
            return null;
        }
    }

    private static BigDecimal number(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }

    private static Date date(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        for (String pattern : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "EEE MMM dd HH:mm:ss zzz yyyy"}) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(text);
            } catch (java.text.ParseException ignore) {
                // try the next pattern
            }
        }
        return null;
    }

    private Object reference(FieldMeta field, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        String entity = field.arg.startsWith("@") ? String.valueOf(data.get(field.arg.substring(1))) : field.arg;
        long id = number(value).longValue();
        return id == 0L ? null : BusinessDataServiceHelper.loadSingle(id, entity);
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        return Objects.equals(a, b);
    }
}
