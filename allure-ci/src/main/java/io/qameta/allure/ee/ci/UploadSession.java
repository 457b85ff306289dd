/*
 * Holds the ids the server returns when a session opens. Uploading, closing and reading the test
 * plan all use them. It is Serializable so it can be sent to another node.
 */
package io.qameta.allure.ee.ci;

import java.io.Serializable;

/**
 * An upload session of a job run; it travels with the upload to the node that holds the workspace.
 */
public class UploadSession implements Serializable {

    /**
     * Kept fixed so that both ends of the transfer agree on the serialized form.
     */
    private static final long serialVersionUID = 1L;

    private Long projectId;
    /**
     * V1 sends this id with uploads and with the close call.
     */
    private Long sessionId;
    /**
     * getTestPlan(session) reads the plan by this id.
     */
    private Long jobRunId;
    private Long launchId;

    public Long getProjectId() {
        return projectId;
    }

    public UploadSession setProjectId(final Long projectId) {
        this.projectId = projectId;
        return this;
    }

    public Long getSessionId() {
        return sessionId;
    }

    public UploadSession setSessionId(final Long sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    public Long getJobRunId() {
        return jobRunId;
    }

    public UploadSession setJobRunId(final Long jobRunId) {
        this.jobRunId = jobRunId;
        return this;
    }

    public Long getLaunchId() {
        return launchId;
    }

    public UploadSession setLaunchId(final Long launchId) {
        this.launchId = launchId;
        return this;
    }
}
