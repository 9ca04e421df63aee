/*
 * Stand-in of the kd.bos platform: a search box; Enter fires search on its listeners.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {

    private final List<SearchEnterListener> listeners = new ArrayList<>();

    public Search(String key, FormView view) {
        super(key, view);
    }

    public void addEnterListener(SearchEnterListener listener) {
        listeners.add(listener);
    }

    /** The user types a text and presses Enter. */
    public void enter(String text) {
        SearchEnterEvent event = new SearchEnterEvent(this, text);
        listeners.forEach(l -> l.search(event));
    }
}
