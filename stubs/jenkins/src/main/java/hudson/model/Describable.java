// Stands in for the Jenkins host: an object that has a descriptor.
package hudson.model;

public interface Describable<T extends Describable<T>> {

    Descriptor<T> getDescriptor();
}
