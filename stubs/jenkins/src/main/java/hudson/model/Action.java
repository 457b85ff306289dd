// Stands in for the Jenkins host: something attached to a build, job or queue item.
package hudson.model;

public interface Action {

    String getIconFileName();

    String getDisplayName();

    String getUrlName();
}
