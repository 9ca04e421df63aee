/*
 * Stand-in of the kd.bos platform: a control of a form's view, known by its key.
 */
package kd.bos.form.control;

import kd.bos.form.FormView;

public class Control {

    protected final String key;
    protected final FormView view;

    public Control(String key, FormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }
}
