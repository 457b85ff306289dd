// Stands in for the Jenkins host: a setting kept on a job.
package hudson.model;

public abstract class JobProperty {
}
