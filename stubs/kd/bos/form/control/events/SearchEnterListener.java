/*
 * Stand-in of the kd.bos platform: listens for Enter in a search box.
 */
package kd.bos.form.control.events;

public interface SearchEnterListener {

    void search(SearchEnterEvent event);
}
