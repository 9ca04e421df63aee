/*
 * Stand-in of the kd.bos platform: listens for clicks on tree nodes.
 */
package kd.bos.form.control.events;

public interface TreeNodeClickListener {

    void treeNodeClick(TreeNodeEvent event);
}
