// Stands in for the Jenkins host: the channel to the node that owns a file.
package hudson.remoting;

public interface VirtualChannel {
}
