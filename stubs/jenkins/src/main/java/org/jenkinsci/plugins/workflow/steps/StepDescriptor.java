// Stands in for the Jenkins host: describes a pipeline step and names its function.
package org.jenkinsci.plugins.workflow.steps;

import hudson.model.Descriptor;

public abstract class StepDescriptor extends Descriptor<Step> {

    public abstract String getFunctionName();

    public boolean takesImplicitBlockArgument() {
        return false;
    }

    public boolean isAdvanced() {
        return false;
    }
}
