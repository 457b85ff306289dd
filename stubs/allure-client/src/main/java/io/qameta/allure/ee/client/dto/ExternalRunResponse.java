// Replaces the Allure client library: a job run as the server reports it.
package io.qameta.allure.ee.client.dto;

public class ExternalRunResponse {

    private Long projectId;
    private Long launchId;
    private Long jobRunId;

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
