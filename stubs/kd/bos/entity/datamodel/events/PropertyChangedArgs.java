/*
 * Stand-in of the kd.bos platform: a property's value changed.
 */
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.NamedElement;

public class PropertyChangedArgs {

    private final NamedElement property;
    private final ChangeData[] changeSet;

    public PropertyChangedArgs(NamedElement property, ChangeData[] changeSet) {
        this.property = property;
        this.changeSet = changeSet;
    }

    public NamedElement getProperty() {
        return property;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }
}
