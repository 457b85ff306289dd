/*
 * Holds the project, launch and job run ids of a run that has been started or looked up.
 */
package io.qameta.allure.ee.ci;

/**
 * A job run on the server, with the launch it reports to.
 */
public class JobRun {

    /**
     * Fluent setters return this so the run can be built in one chained expression;
     * startUploadSession receives the whole object to build its request.
     */
    private Long projectId;
    private Long launchId;
    private Long jobRunId;

    public Long getProjectId() {
        return projectId;
    }

    public JobRun setProjectId(final Long projectId) {
        this.projectId = projectId;
        return this;
    }

    public Long getLaunchId() {
        return launchId;
    }

    public JobRun setLaunchId(final Long launchId) {
        this.launchId = launchId;
        return this;
    }

    public Long getJobRunId() {
        return jobRunId;
    }

    public JobRun setJobRunId(final Long jobRunId) {
        this.jobRunId = jobRunId;
        return this;
    }
}
