/*
 * Stand-in of the kd.bos platform: an entry shown as cards; a user's click on a row fires
 * entryRowClick on its listeners.
 */
package kd.bos.form.cardentry;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class CardEntry extends EntryGrid {

    private final List<RowClickEventListener> listeners = new ArrayList<>();

    public CardEntry(String key, FormView view) {
        super(key, view);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        listeners.add(listener);
    }

    /** The controls of the card's fields. */
    public List<Control> getControls() {
        List<Control> controls = new ArrayList<>();
        for (String field : view.getLayout().entries.get(key)) {
            if (view.getControl(field) != null) {
                controls.add(view.getControl(field));
            }
        }
        return controls;
    }

    /** The user clicks a row; the selection stays as it is. */
    public void clickRow(int row) {
        view.getModel().setFocusRow(key, row);
        RowClickEvent event = new RowClickEvent(this);
        listeners.forEach(l -> l.entryRowClick(event));
    }
}
