// Stands in for the Jenkins host: where a build writes its log.
package hudson.model;

public interface BuildListener extends TaskListener {
}
