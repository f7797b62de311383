/*
 * Stand-in of the platform's base data entity type: an entity type with its table and its number and name
 * properties.
 */
package kd.bos.entity;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BasedataEntityType extends MainEntityType {

    private static final long serialVersionUID = 1L;

    private final String alias;

    private final String numberProperty;

    private final String nameProperty;

    public BasedataEntityType(String name, List<String> properties, Map<String, DynamicObjectType> entryTypes,
            String alias, String numberProperty, String nameProperty) {
        super(name, properties, entryTypes);
        this.alias = alias;
        this.numberProperty = numberProperty;
        this.nameProperty = nameProperty;
    }

    /** The entity's table. */
    public String getAlias() {
        return alias;
    }

    public String getNumberProperty() {
        return numberProperty;
    }

    public String getNameProperty() {
        return nameProperty;
    }
}
