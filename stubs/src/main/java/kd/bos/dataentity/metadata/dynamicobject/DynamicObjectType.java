/*
 * Stand-in of the platform's dynamic object type: the name of an entity, an entry or a query result, its
 * properties, and the types of its entry collections.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DynamicObjectType implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final List<String> properties;

    private final Map<String, DynamicObjectType> entryTypes;

    public DynamicObjectType(String name, List<String> properties, Map<String, DynamicObjectType> entryTypes) {
        this.name = name;
        this.properties = Collections.unmodifiableList(new ArrayList<>(properties));
        this.entryTypes = Collections.unmodifiableMap(new LinkedHashMap<>(entryTypes));
    }

    public String getName() {
        return name;
    }

    /** The property names (an entry collection counts as one). */
    public List<String> getProperties() {
        return properties;
    }

    /** The type of the entry collection property, else null. */
    public DynamicObjectType getEntryType(String property) {
        return entryTypes.get(property);
    }

    @Override
    public String toString() {
        return name;
    }
}
