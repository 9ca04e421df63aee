/*
 * Stand-in of the kd.bos platform: listens before a lookup list opens.
 */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent event);
}
