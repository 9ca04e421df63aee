/*
 * Stand-in of the kd.bos platform: a reference field's edit, with its lookup listeners and caption.
 * FormView.lookup drives a user's lookup through it.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {

    private final List<BeforeF7SelectListener> beforeListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterListeners = new ArrayList<>();
    private LocaleString caption;

    public BasedataEdit(String key, FormView view, String caption) {
        super(key, view);
        this.caption = caption == null ? null : new LocaleString(caption);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeListeners.add(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterListeners.add(listener);
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void fireBeforeF7Select(BeforeF7SelectEvent event) {
        beforeListeners.forEach(l -> l.beforeF7Select(event));
    }

    public void fireAfterF7Select(AfterF7SelectEvent event) {
        afterListeners.forEach(l -> l.afterF7Select(event));
    }
}
