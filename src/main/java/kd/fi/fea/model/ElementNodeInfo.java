/*
 * Mutable per-record state filled while one data row is turned into a record element.
 * buildElements puts each element's node name and text into allNodes, and extensions may add
 * flexible dimension values and assist-group, account and common-assist ids through the same
 * instance. allNodes keeps insertion order, so nodes are later emitted in element order.
 */
package kd.fi.fea.model;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 一条记录的节点值及核算维度信息
 */
public class ElementNodeInfo {

    private final Map<String, String> allNodes = new LinkedHashMap<>();

    private final Map<String, Object> flexItemTypeValMap = new HashMap<>();

    private Long assgrpId;

    private int assgrpIndex;

    private Long comAssistVal;

    private Long accountId;

    /**
     * Joins type and id with an underscore, e.g. "t" and 5 give "t_5"; a null id gives "t_null".
     */
    public static String getTypeAndIdKey(String flexType, Long id) {
        return flexType + "_" + id;
    }

    public Map<String, String> getAllNodes() {
        return allNodes;
    }

    public void addFlexItemTypeAndVal(String type, Object val) {
        flexItemTypeValMap.put(type, val);
    }

    public Map<String, Object> getFlexItemTypeValMap() {
        return flexItemTypeValMap;
    }

    public Long getAssgrpId() {
        return assgrpId;
    }

    public void setAssgrpId(Long assgrpId) {
        this.assgrpId = assgrpId;
    }

    public int getAssgrpIndex() {
        return assgrpIndex;
    }

    public void setAssgrpIndex(int assgrpIndex) {
        this.assgrpIndex = assgrpIndex;
    }

    public Long getComAssistVal() {
        return comAssistVal;
    }

    public void setComAssistVal(Long comAssistVal) {
        this.comAssistVal = comAssistVal;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }
}
