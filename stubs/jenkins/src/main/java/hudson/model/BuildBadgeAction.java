// Stands in for the Jenkins host: an action shown as a badge of its build.
package hudson.model;

public interface BuildBadgeAction extends Action {
}
