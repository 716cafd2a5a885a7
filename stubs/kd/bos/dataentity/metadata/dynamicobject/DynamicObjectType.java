// Stand-in for the host platform's entity type: a name and the metadata the stand-in reads for it.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.standin.Metadata;

public class DynamicObjectType {
    private final String name;
    private final String entry;

    public DynamicObjectType(String name) {
        this(name, null);
    }

    /** The type of the rows of an entry of the entity {@code name}. */
    public DynamicObjectType(String name, String entry) {
        this.name = name;
        this.entry = entry;
    }

    public String getName() {
        return name;
    }

    public String getEntry() {
        return entry;
    }

    public Metadata getMetadata() {
        return Metadata.of(name);
    }
}
