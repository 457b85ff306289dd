// Stands in for the Jenkins host: one build of a pipeline job.
package org.jenkinsci.plugins.workflow.job;

import hudson.model.Run;

public class WorkflowRun extends Run<WorkflowJob, WorkflowRun> {

    public WorkflowRun(final WorkflowJob job) {
        super(job);
    }
}
