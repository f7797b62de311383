/*
 * Stand-in of the platform's entity metadata cache: the type of an entity by name.
 */
package kd.bos.entity;

public final class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return (MainEntityType) EntityMeta.of(entityName).type();
    }
}
