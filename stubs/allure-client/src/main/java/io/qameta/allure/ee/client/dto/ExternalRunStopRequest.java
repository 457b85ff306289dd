// Replaces the Allure client library: asks to stop a job run with a status.
package io.qameta.allure.ee.client.dto;

public class ExternalRunStopRequest {

    private Long projectId;
    private String jobUid;
    private String jobRunUid;
    private Status status;

    public ExternalRunStopRequest setProjectId(final Long projectId) {
        this.projectId = projectId;
        return this;
    }

    public ExternalRunStopRequest setJobUid(final String jobUid) {
        this.jobUid = jobUid;
        return this;
    }

    public ExternalRunStopRequest setJobRunUid(final String jobRunUid) {
        this.jobRunUid = jobRunUid;
        return this;
    }

    public ExternalRunStopRequest setStatus(final Status status) {
        this.status = status;
        return this;
    }

    /**
     * The status a job run ends with.
     */
    public enum Status {
        PASSED
    }
}
