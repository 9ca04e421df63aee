/*
 * Stand-in of the kd.bos platform: listens after a record is picked in a lookup.
 */
package kd.bos.form.field.events;

public interface AfterF7SelectListener {

    void afterF7Select(AfterF7SelectEvent event);
}
