/*
 * Stand-in of the kd.bos platform: anything with a name, such as a property or an entity type.
 */
package kd.bos.dataentity.metadata;

public interface NamedElement {

    String getName();
}
