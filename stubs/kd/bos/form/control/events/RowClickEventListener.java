/*
 * Stand-in of the kd.bos platform: listens for clicks on entry rows.
 */
package kd.bos.form.control.events;

public interface RowClickEventListener {

    void entryRowClick(RowClickEvent event);
}
