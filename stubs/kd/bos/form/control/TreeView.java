/*
 * Stand-in of the kd.bos platform: a tree. It keeps its nodes by id, the focused and the shown
 * node; a user's click focuses a node and fires treeNodeClick.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

/**
 * In this stub the nodes, the focused node and the shown node live only in these fields and
 * nothing is drawn; the platform's tree control sends such changes to the page.
 */
public class TreeView extends Control {

    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private final Map<String, TreeNode> nodes = new LinkedHashMap<>();
    private String focusedId;
    private String shownId;

    public TreeView(String key, FormView view) {
        super(key, view);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public void addNode(TreeNode node) {
        nodes.put(node.getId(), node);
    }

    public void updateNode(TreeNode node) {
        TreeNode old = nodes.get(node.getId());
        if (old != null) {
            old.setText(node.getText());
        }
    }

    public void showNode(String id) {
        shownId = id;
    }

    public void focusNode(TreeNode node) {
        focusedId = node.getId();
    }

    public void focusNodeWithoutChildren(TreeNode node) {
        focusedId = node.getId();
    }

    /** The user clicks a node. */
    public void click(String id) {
        focusedId = id;
        TreeNodeEvent event = new TreeNodeEvent(this, id);
        listeners.forEach(l -> l.treeNodeClick(event));
    }

    public List<TreeNode> getNodes() {
        return new ArrayList<>(nodes.values());
    }

    public TreeNode getNode(String id) {
        return nodes.get(id);
    }

    public String getFocusedId() {
        return focusedId;
    }

    public String getShownId() {
        return shownId;
    }
}
