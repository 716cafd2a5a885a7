// Stand-in for the host platform's combo field property: the items declared in the metadata file.
package kd.bos.entity.property;

import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends Property {
    private final List<ValueMapItem> items;

    public ComboProp(String name, List<ValueMapItem> items) {
        super(name);
        this.items = items;
    }

    public List<ValueMapItem> getComboItems() {
        return items;
    }
}
