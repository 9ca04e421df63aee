/*
 * Stand-in of the kd.bos platform: a reference field's lookup list is about to open.
 */
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.NamedElement;
import kd.bos.list.ListShowParameter;

public class BeforeF7SelectEvent extends EventObject {

    private final NamedElement property;
    private final ListShowParameter formShowParameter;

    public BeforeF7SelectEvent(Object source, NamedElement property, ListShowParameter formShowParameter) {
        super(source);
        this.property = property;
        this.formShowParameter = formShowParameter;
    }

    public NamedElement getProperty() {
        return property;
    }

    public ListShowParameter getFormShowParameter() {
        return formShowParameter;
    }
}
