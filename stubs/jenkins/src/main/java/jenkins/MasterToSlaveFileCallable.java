// Stands in for the Jenkins host: a file callable sent from the controller to a node.
package jenkins;

import hudson.FilePath;

public abstract class MasterToSlaveFileCallable<T> implements FilePath.FileCallable<T> {
}
