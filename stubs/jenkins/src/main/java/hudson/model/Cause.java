// Stands in for the Jenkins host: why a build was started.
package hudson.model;

public abstract class Cause {

    public abstract String getShortDescription();
}
