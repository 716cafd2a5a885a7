// Stand-in for the host platform's main entity type: field properties read from the entity's metadata file.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.Property;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    /**
     * An unknown field gives a Property here; the platform gives null.
     */
    public Property findProperty(String name) {
        Map<String, String> combo = getMetadata().combo(name);
        if (combo.isEmpty()) {
            return new Property(name);
        }
        List<ValueMapItem> items = new ArrayList<>();
        combo.forEach((v, caption) -> items.add(new ValueMapItem(new LocaleString(caption), v)));
        return new ComboProp(name, items);
    }
}
