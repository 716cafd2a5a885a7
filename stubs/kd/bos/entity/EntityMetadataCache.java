// Stand-in for the host platform's entity metadata cache: every entity type is built from its metadata file.
package kd.bos.entity;

import kd.bos.gptas.entity.KMEntityType;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String number) {
        return new KMEntityType(number);
    }
}
