/*
 * Pairs an element's node name with a flag marking it as an auxiliary accounting item.
 */
package kd.fi.fea.model;

/**
 * 元素节点：节点名，是否核算维度（展开为按序号命名的核算维度节点）
 */
public class ElementModel {

    private final String nodeName;

    private final boolean assistItem;

    public ElementModel(String nodeName, boolean assistItem) {
        this.nodeName = nodeName;
        this.assistItem = assistItem;
    }

    public String getNodeName() {
        return nodeName;
    }

    public boolean isAssistItem() {
        return assistItem;
    }

    /**
     * Appends the index directly to the name, so "item" with 2 gives "item2".
     */
    public String getAssistNodeName(int index) {
        return nodeName + index;
    }
}
