/*
 * Stand-in of the kd.bos platform: the layout of a form, read from forms/<form id>.json on the class
 * path. It names the form's entity, plug-ins and report query plug-in; its header fields and
 * entries as "key": "type [default | entity | @field naming the entity]"; its controls as "key":
 * "Type [caption]"; and its operations as "key": "work [control it works on]", the work being the
 * host's own: refresh (a list reloads, a report fills its grids again from its data), deleteentry,
 * or none ("").
 */
package kd.bos.form;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.exception.KDBizException;

public class FormLayout {

    /** A field: its type, its default or referenced entity, and the entry that holds it (null: header). */
    public static class FieldMeta {
        public final String key;
        public final String type;
        public final String arg;
        public final String entry;

        FieldMeta(String key, String spec, String entry) {
            String[] words = spec.split(" ", 2);
            this.key = key;
            this.type = words[0];
            this.arg = words.length > 1 ? words[1] : null;
            this.entry = entry;
        }
    }

    public final String id;
    public final String entity;
    public final String queryPlugin;
    public final List<String> plugins = new ArrayList<>();
    public final Map<String, FieldMeta> fields = new LinkedHashMap<>();
    public final Map<String, List<String>> entries = new LinkedHashMap<>();
    public final Map<String, String> controls = new LinkedHashMap<>();
    public final Map<String, String> operations = new LinkedHashMap<>();

    private FormLayout(JSONObject json) {
        id = json.getString("form");
        entity = json.getString("entity");
        queryPlugin = json.getString("query");
        plugins.addAll(json.getJSONArray("plugins").toJavaList(String.class));
        json.getJSONObject("fields").forEach((key, spec) -> fields.put(key, new FieldMeta(key, (String) spec, null)));
        JSONObject entryJson = json.getJSONObject("entries");
        if (entryJson != null) {
            entryJson.forEach((entryKey, entryFields) -> {
                entries.put(entryKey, new ArrayList<>());
                ((JSONObject) entryFields).forEach((key, spec) -> {
                    fields.put(key, new FieldMeta(key, (String) spec, entryKey));
                    entries.get(entryKey).add(key);
                });
            });
        }
        json.getJSONObject("controls").forEach((key, spec) -> controls.put(key, (String) spec));
        json.getJSONObject("operations").forEach((key, target) -> operations.put(key, (String) target));
    }

    public static FormLayout load(String formId) {
        try (InputStream in = FormLayout.class.getResourceAsStream("/forms/" + formId + ".json")) {
            if (in == null) {
                throw new KDBizException("no layout for form " + formId);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return new FormLayout(JSON.parseObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
