// Stands in for the Jenkins host: a step descriptor that names the step's execution type.
package org.jenkinsci.plugins.workflow.steps;

public abstract class AbstractStepDescriptorImpl extends StepDescriptor {

    private final transient Class<? extends StepExecution> executionType;

    protected AbstractStepDescriptorImpl(final Class<? extends StepExecution> executionType) {
        this.executionType = executionType;
    }

    public Class<? extends StepExecution> getExecutionType() {
        return executionType;
    }
}
