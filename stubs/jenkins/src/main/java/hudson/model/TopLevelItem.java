// Stands in for the Jenkins host: an item that can sit directly in Jenkins or in a folder.
package hudson.model;

public interface TopLevelItem extends Item {
}
