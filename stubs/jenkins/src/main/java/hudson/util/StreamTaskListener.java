// Stands in for the Jenkins host: a task listener that logs to a stream.
package hudson.util;

import hudson.model.TaskListener;

import java.io.OutputStream;
import java.io.PrintStream;

public class StreamTaskListener implements TaskListener {

    private final PrintStream logger;

    public StreamTaskListener(final OutputStream out) {
        this.logger = out instanceof PrintStream ? (PrintStream) out : new PrintStream(out, true);
    }

    @Override
    public PrintStream getLogger() {
        return logger;
    }
}
