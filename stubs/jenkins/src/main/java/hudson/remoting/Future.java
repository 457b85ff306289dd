// Stands in for the Jenkins host: the result of work started on a node.
package hudson.remoting;

public interface Future<V> extends java.util.concurrent.Future<V> {
}
