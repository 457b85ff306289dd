// Stands in for the Jenkins host: one build of a job.
package hudson.model;

import hudson.EnvVars;

import java.io.File;
import java.io.IOException;

import jenkins.model.ArtifactManager;
import jenkins.model.Jenkins;

public abstract class Run<JobT extends Job<JobT, RunT>, RunT extends Run<JobT, RunT>> extends Actionable {

    private final JobT project;
    private final int number;

    protected Run(final JobT job) {
        this.project = job;
        this.number = job.assignBuildNumber();
    }

    public JobT getParent() {
        return project;
    }

    public int getNumber() {
        return number;
    }

    public String getDisplayName() {
        return "#" + number;
    }

    public String getExternalizableId() {
        return project.getFullName() + "#" + number;
    }

    public String getUrl() {
        return project.getUrl() + number + "/";
    }

    public File getRootDir() {
        return new File(new File(project.getRootDir(), "builds"), Integer.toString(number));
    }

    public File getArtifactsDir() {
        return new File(getRootDir(), "archive");
    }

    public ArtifactManager getArtifactManager() {
        return new ArtifactManager(getArtifactsDir());
    }

    public EnvVars getEnvironment(final TaskListener listener) throws IOException, InterruptedException {
        // This starts from this process's environment plus the contributors, without the
        // BUILD_NUMBER, JOB_NAME and similar variables that Jenkins itself adds.
        final EnvVars env = new EnvVars(System.getenv());
        for (final EnvironmentContributor contributor : Jenkins.get().getExtensionList(EnvironmentContributor.class)) {
            contributor.buildEnvironmentFor(this, env, listener);
        }
        return env;
    }
}
