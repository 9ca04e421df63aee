/*
 * Stand-in of the kd.bos platform: a text or number field's edit; its display name is the caption
 * the layout gives.
 */
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormView;
import kd.bos.form.control.Control;

public class TextEdit extends Control {

    private final String caption;

    public TextEdit(String key, FormView view, String caption) {
        super(key, view);
        this.caption = caption;
    }

    public LocaleString getDisplayName() {
        return caption == null ? null : new LocaleString(caption);
    }
}
