/*
 * Stand-in of the kd.bos platform: a node of a tree control. Its getters and setters let it go
 * through JSON.
 */
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {

    private String parentid;
    private String id;
    private String text;
    private boolean isOpened;
    private boolean disabled;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentId, String id, String text) {
        this.parentid = parentId;
        this.id = id;
        this.text = text;
    }

    /** Adds to the list this node and the nodes below it, down to the given depth, whose text holds the search text. */
    public List<TreeNode> getTreeNodeListByText(List<TreeNode> list, String searchText, int depth) {
        if (text != null && text.contains(searchText)) {
            list.add(this);
        }
        if (children != null && depth > 0) {
            for (TreeNode child : children) {
                child.getTreeNodeListByText(list, searchText, depth - 1);
            }
        }
        return list;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children == null ? null : new ArrayList<>(children);
    }
}
