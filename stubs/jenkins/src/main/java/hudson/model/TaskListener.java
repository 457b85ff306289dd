// Stands in for the Jenkins host: where a task writes its log.
package hudson.model;

import java.io.PrintStream;

public interface TaskListener {

    PrintStream getLogger();
}
