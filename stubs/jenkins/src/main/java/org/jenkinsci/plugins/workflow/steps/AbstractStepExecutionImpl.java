// Stands in for the Jenkins host: a step execution created and filled in by AbstractStepImpl.
package org.jenkinsci.plugins.workflow.steps;

public abstract class AbstractStepExecutionImpl extends StepExecution {
}
