// Stand-in for the host platform's knowledge entity type: import plug-ins come from the entity's metadata file.
package kd.bos.gptas.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.Plugin;

public class KMEntityType extends MainEntityType {

    public KMEntityType(String name) {
        super(name);
    }

    public List<Plugin> getImportPlugins() {
        List<Plugin> list = new ArrayList<>();
        getMetadata().importPlugins.forEach(c -> list.add(new Plugin(c)));
        return list;
    }
}
