/*
 * Stand-in of the platform's main entity type: the dynamic object type of an entity (a bill or base data).
 */
package kd.bos.entity;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private static final long serialVersionUID = 1L;

    public MainEntityType(String name, List<String> properties, Map<String, DynamicObjectType> entryTypes) {
        super(name, properties, entryTypes);
    }
}
