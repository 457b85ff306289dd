// Stands in for the Jenkins host: a build listener that writes to a task listener.
package jenkins.util;

import hudson.model.BuildListener;
import hudson.model.TaskListener;

import java.io.PrintStream;

public final class BuildListenerAdapter implements BuildListener {

    private final TaskListener delegate;

    public BuildListenerAdapter(final TaskListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public PrintStream getLogger() {
        return delegate.getLogger();
    }
}
