// Stands in for the Jenkins host: one running pipeline step.
package org.jenkinsci.plugins.workflow.steps;

import java.io.Serializable;

public abstract class StepExecution implements Serializable {

    private StepContext context;

    public StepContext getContext() {
        return context;
    }

    void setContext(final StepContext context) {
        this.context = context;
    }

    public abstract boolean start() throws Exception;

    public abstract void stop(Throwable cause) throws Exception;
}
