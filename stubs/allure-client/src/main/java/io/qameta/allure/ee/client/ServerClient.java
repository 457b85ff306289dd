// Replaces the Allure client library: blocking calls to the server that throw on failure.
package io.qameta.allure.ee.client;

import io.qameta.allure.ee.client.dto.Account;
import io.qameta.allure.ee.client.dto.ExternalRunResponse;
import io.qameta.allure.ee.client.dto.ExternalRunStartRequest;
import io.qameta.allure.ee.client.dto.ExternalRunStopRequest;
import io.qameta.allure.ee.client.dto.JobRunSessionRequest;
import io.qameta.allure.ee.client.dto.Page;
import io.qameta.allure.ee.client.dto.Project;
import io.qameta.allure.ee.client.dto.TestCase;
import io.qameta.allure.ee.client.dto.TestCaseInfo;
import io.qameta.allure.ee.client.dto.TestSessionResponse;

import java.io.IOException;
import java.util.List;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.Response;

public class ServerClient {

    private final ServerApi api;

    public ServerClient(final ServerApi api) {
        this.api = api;
    }

    public Account getAccount() throws ServerClientException {
        return execute(api.getAccount());
    }

    public List<Project> listProjects() throws ServerClientException {
        return execute(api.listProjects());
    }

    public Page<TestCase> findTestCases(final Long projectId, final String rql,
                                        final int page, final int size) throws ServerClientException {
        return execute(api.findTestCases(projectId, rql, page, size));
    }

    public List<TestCaseInfo> getTestPlan(final Long jobRunId) throws ServerClientException {
        return execute(api.getTestPlan(jobRunId, true));
    }

    public ExternalRunResponse getJobRun(final Long projectId, final Long jobRunId) throws ServerClientException {
        return execute(api.getJobRun(projectId, jobRunId));
    }

    public ExternalRunResponse getJobRun(final Long projectId, final String jobUid,
                                         final String jobRunUid) throws ServerClientException {
        return execute(api.getJobRun(projectId, jobUid, jobRunUid));
    }

    public ExternalRunResponse startJobRun(final ExternalRunStartRequest request) throws ServerClientException {
        return execute(api.startJobRun(request));
    }

    public ExternalRunResponse stopJobRun(final ExternalRunStopRequest request) throws ServerClientException {
        return execute(api.stopJobRun(request));
    }

    public TestSessionResponse createSession(final JobRunSessionRequest request) throws ServerClientException {
        return execute(api.createSession(request));
    }

    public void uploadFiles(final Long sessionId, final List<MultipartBody.Part> files) throws ServerClientException {
        execute(api.uploadFiles(sessionId, files));
    }

    public void closeSession(final Long sessionId) throws ServerClientException {
        execute(api.closeSession(sessionId));
    }

    private static <T> T execute(final Call<T> call) throws ServerClientException {
        final Response<T> response;
        try {
            response = call.execute();
        } catch (IOException e) {
            throw new ServerClientException(e.getMessage(), e);
        }
        if (response.isSuccessful()) {
            return response.body();
        }
        final String text;
        try {
            text = response.errorBody().string();
        } catch (IOException e) {
            throw new ServerClientException(String.format("%d %s", response.code(), response.message()), e);
        }
        throw new ServerClientException(String.format("%d %s", response.code(), text));
    }
}
