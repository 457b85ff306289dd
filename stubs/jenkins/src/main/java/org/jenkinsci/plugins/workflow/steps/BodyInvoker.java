// Stands in for the Jenkins host: starts the block of a block step.
package org.jenkinsci.plugins.workflow.steps;

public abstract class BodyInvoker {

    public abstract BodyInvoker withContext(Object override);

    public abstract BodyInvoker withCallback(BodyExecutionCallback callback);

    public abstract void start();
}
