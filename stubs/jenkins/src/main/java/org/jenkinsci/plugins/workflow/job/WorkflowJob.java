// Stands in for the Jenkins host: a pipeline job.
package org.jenkinsci.plugins.workflow.job;

import hudson.model.Item;
import hudson.model.ItemGroup;
import hudson.model.Job;
import hudson.model.Queue;
import hudson.model.TopLevelItem;

public class WorkflowJob extends Job<WorkflowJob, WorkflowRun> implements TopLevelItem, Queue.Task {

    public WorkflowJob(final ItemGroup<? extends Item> parent, final String name) {
        super(parent, name);
    }
}
