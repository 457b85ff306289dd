// Replaces the Allure client library: asks for an upload session in a job run.
package io.qameta.allure.ee.client.dto;

import java.util.List;

public class JobRunSessionRequest {

    private Long projectId;
    private Long jobRunId;
    private String jobUid;
    private String jobRunUid;
    private List<SessionVariable> environment;

    public JobRunSessionRequest setProjectId(final Long projectId) {
        this.projectId = projectId;
        return this;
    }

    public JobRunSessionRequest setJobRunId(final Long jobRunId) {
        this.jobRunId = jobRunId;
        return this;
    }

    public JobRunSessionRequest setJobUid(final String jobUid) {
        this.jobUid = jobUid;
        return this;
    }

    public JobRunSessionRequest setJobRunUid(final String jobRunUid) {
        this.jobRunUid = jobRunUid;
        return this;
    }

    public JobRunSessionRequest setEnvironment(final List<SessionVariable> environment) {
        this.environment = environment;
        return this;
    }
}
