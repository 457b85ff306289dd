// Stands in for the Jenkins host: a folder of pipeline jobs, one per branch.
package org.jenkinsci.plugins.workflow.multibranch;

import com.cloudbees.hudson.plugins.folder.AbstractFolder;

import hudson.model.Item;
import hudson.model.ItemGroup;

import org.jenkinsci.plugins.workflow.job.WorkflowJob;

public class WorkflowMultiBranchProject extends AbstractFolder<WorkflowJob> {

    public WorkflowMultiBranchProject(final ItemGroup<? extends Item> parent, final String name) {
        super(parent, name);
    }
}
