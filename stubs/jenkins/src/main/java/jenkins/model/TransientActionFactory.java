// Stands in for the Jenkins host: an extension that adds actions to objects of one type.
package jenkins.model;

import hudson.model.Action;

import java.util.Collection;

public abstract class TransientActionFactory<T> {

    public abstract Class<T> type();

    public abstract Collection<? extends Action> createFor(T target);
}
