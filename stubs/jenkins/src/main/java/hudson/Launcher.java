// Stands in for the Jenkins host: starts processes on a node.
package hudson;

import hudson.model.TaskListener;

public abstract class Launcher {

    protected final TaskListener listener;

    protected Launcher(final TaskListener listener) {
        this.listener = listener;
    }

    public static class LocalLauncher extends Launcher {

        public LocalLauncher(final TaskListener listener) {
            super(listener);
        }
    }
}
