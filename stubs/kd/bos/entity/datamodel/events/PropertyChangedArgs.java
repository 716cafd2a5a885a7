// Stand-in for the host platform's value-changed event: the changed field.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.Property;

public class PropertyChangedArgs {
    private final Property property;

    public PropertyChangedArgs(Property property) {
        this.property = property;
    }

    public Property getProperty() {
        return property;
    }
}
