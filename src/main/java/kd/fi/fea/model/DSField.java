/*
 * Immutable holder for one common auxiliary accounting dimension: its localized name, number, data
 * type, value, entity id, group id and field key, all fixed at construction. The constructor
 * stores its arguments without checks, so any of them may be null. fieldValue and groupId are
 * typed Object, so readers must cast them to whatever type the creator stored.
 */
package kd.fi.fea.model;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 账簿的公共辅助核算维度（核算项目类型及其在凭证分录、余额上的字段）
 */
public class DSField {

    private final LocaleString fieldName;

    private final String fieldNumber;

    private final String dataType;

    private final Object fieldValue;

    private final String entityId;

    private final Object groupId;

    private final String fieldKey;

    public DSField(LocaleString fieldName, String fieldNumber, String dataType, Object fieldValue, String entityId,
                   Object groupId, String fieldKey) {
        this.fieldName = fieldName;
        this.fieldNumber = fieldNumber;
        this.dataType = dataType;
        this.fieldValue = fieldValue;
        this.entityId = entityId;
        this.groupId = groupId;
        this.fieldKey = fieldKey;
    }

    public LocaleString getFieldName() {
        return fieldName;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    /** 1 基础资料，2 辅助资料 */
    public String getDataType() {
        return dataType;
    }

    public Object getFieldValue() {
        return fieldValue;
    }

    public String getEntityId() {
        return entityId;
    }

    public Object getGroupId() {
        return groupId;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
