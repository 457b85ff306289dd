// Stands in for the Jenkins host: an object that holds actions.
package hudson.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jenkins.model.Jenkins;
import jenkins.model.TransientActionFactory;

/**
 * Holds a build's or job's actions, but a null action is stored here, while Jenkins rejects it
 * with IllegalArgumentException.
 */
public abstract class Actionable {

    private final List<Action> actions = new CopyOnWriteArrayList<>();

    public List<Action> getActions() {
        return Collections.unmodifiableList(actions);
    }

    public List<Action> getAllActions() {
        final List<Action> all = new ArrayList<>(actions);
        for (final TransientActionFactory<?> factory : Jenkins.get().getExtensionList(TransientActionFactory.class)) {
            all.addAll(createFor(factory));
        }
        return Collections.unmodifiableList(all);
    }

    public <T extends Action> List<T> getActions(final Class<T> type) {
        final List<T> found = new ArrayList<>();
        for (final Action action : getAllActions()) {
            if (type.isInstance(action)) {
                found.add(type.cast(action));
            }
        }
        return found;
    }

    public <T extends Action> T getAction(final Class<T> type) {
        final List<T> found = getActions(type);
        return found.isEmpty() ? null : found.get(0);
    }

    public void addAction(final Action action) {
        actions.add(action);
    }

    public void replaceAction(final Action action) {
        actions.removeIf(existing -> existing.getClass() == action.getClass());
        actions.add(action);
    }

    private <T> Collection<? extends Action> createFor(final TransientActionFactory<T> factory) {
        final Class<T> type = factory.type();
        return type.isInstance(this) ? factory.createFor(type.cast(this)) : Collections.<Action>emptyList();
    }
}
