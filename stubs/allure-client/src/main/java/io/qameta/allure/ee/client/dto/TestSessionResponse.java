// Replaces the Allure client library: an upload session as the server reports it.
package io.qameta.allure.ee.client.dto;

public class TestSessionResponse {

    private Long id;
    private Long projectId;
    private Long launchId;
    private Long jobRunId;

    public Long getId() {
        return id;
    }

    public Long getProjectId() {
        return projectId;
    }

    public Long getLaunchId() {
        return launchId;
    }

    public Long getJobRunId() {
        return jobRunId;
    }
}
