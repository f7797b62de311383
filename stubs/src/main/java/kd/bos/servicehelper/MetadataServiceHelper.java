/*
 * Stand-in of the platform's metadata service: the type of an entity by name.
 */
package kd.bos.servicehelper;

import kd.bos.entity.EntityMeta;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

    /** The entity's type, a BasedataEntityType. */
    public static MainEntityType getDataEntityType(String entityName) {
        return (MainEntityType) EntityMeta.of(entityName).type();
    }
}
