/*
 * Carries out each remote operation through a single ServerClient. Every client call is wrapped by
 * call, so a ServerClientException becomes an unsuccessful OperationResult while any other
 * exception propagates. For child runs, startJobRun and stopJobRun hand over to V2. Session,
 * upload and test plan calls all key off the ids that startUploadSession copies from the server's
 * response.
 */
package io.qameta.allure.ee.ci;

import io.qameta.allure.ee.client.ServerClient;
import io.qameta.allure.ee.client.ServerClientException;
import io.qameta.allure.ee.client.dto.ExternalRunStopRequest;
import io.qameta.allure.ee.client.dto.Page;
import io.qameta.allure.ee.client.dto.TestCase;
import io.qameta.allure.ee.client.dto.TestCaseInfo;
import io.qameta.allure.ee.client.dto.TestSessionResponse;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Talks to servers older than 3.134.0 through the server client. Requests are built as in V2;
 * an upload names its session in the path, and stopping an upload session closes it on the
 * server. A child run is handled as in V2, without remote calls for its job run.
 */
public class AllureOperationsV1 extends AllureOperationsV2 {

    /**
     * Page size for each test case search request.
     */
    private static final int DEFAULT_BATCH_SIZE = 100;

    private final ServerClient client;

    public AllureOperationsV1(final ServerClient client) {
        // The V2 services are null here, so this class sends its own remote calls through client
        // and relies on V2 only for child runs and for building requests.
        super(null, null, null);
        this.client = client;
    }

    @Override
    public OperationResult<JobRun> getJobRun(final AllureContext context) {
        // Looks the run up by numeric id when the context has one, otherwise by the job uid
        // together with the job run uid.
        return call(() -> toJobRun(Objects.nonNull(context.getJobRunId())
                ? client.getJobRun(context.getProjectId(), context.getJobRunId())
                : client.getJobRun(context.getProjectId(), context.getJobUid(), context.getJobRunUid())));
    }

    @Override
    public OperationResult<JobRun> startJobRun(final AllureContext context) throws IOException {
        // A child build joins an existing run; the tests expect it to keep the context's job run
        // id, for example 100, with no start request.
        if (context.isJobRunChild()) {
            return super.startJobRun(context);
        }
        return call(() -> toJobRun(client.startJobRun(createExternalRunRequest(context))));
    }

    @Override
    public OperationResult<UploadSession> startUploadSession(final JobRun jobRun, final AllureContext context) {
        return call(() -> {
            final TestSessionResponse testSession = client.createSession(createTestSessionRequest(jobRun, context));
            // Copies the project, session, job run and launch ids from the response; later calls
            // read them from this object rather than from the JobRun.
            return new UploadSession()
                    .setProjectId(testSession.getProjectId())
                    .setSessionId(testSession.getId())
                    .setJobRunId(testSession.getJobRunId())
                    .setLaunchId(testSession.getLaunchId());
        });
    }

    @Override
    public OperationResult<Void> uploadFiles(final UploadSession session, final List<Path> files) {
        return call(() -> {
            // The session id is sent with the upload, so the files land in the session created by
            // startUploadSession.
            client.uploadFiles(session.getSessionId(), prepareFiles(files));
            return null;
        });
    }

    @Override
    public OperationResult<Void> stopUploadSession(final UploadSession session, final AllureContext context) {
        return call(() -> {
            // After the close, further uploads to the same session fail, which the lifecycle test
            // checks for V1.
            client.closeSession(session.getSessionId());
            return null;
        });
    }

    @Override
    public OperationResult<Void> stopJobRun(final JobRun run, final JobRunStatus status,
                                            final AllureContext context) throws IOException {
        if (context.isJobRunChild()) {
            return super.stopJobRun(run, status, context);
        }
        return call(() -> {
            // The status is mapped by enum name, so PASSED becomes Status.PASSED. A name with no
            // match makes valueOf throw IllegalArgumentException, which call does not catch. The
            // run is identified by project and uids, not by run.getJobRunId().
            client.stopJobRun(new ExternalRunStopRequest()
                    .setStatus(ExternalRunStopRequest.Status.valueOf(status.name()))
                    .setJobRunUid(context.getJobRunUid())
                    .setJobUid(context.getJobUid())
                    .setProjectId(context.getProjectId()));
            return null;
        });
    }

    @Override
    public OperationResult<List<TestCaseInfo>> getTestPlan(final UploadSession session) {
        // The plan is fetched by the job run id stored in the session, not by the session id.
        return call(() -> client.getTestPlan(session.getJobRunId()));
    }

    @Override
    public OperationResult<List<TestCaseInfo>> getTestPlan(final Long projectId, final String filter) {
        return call(() -> {
            final List<TestCaseInfo> result = new ArrayList<>();
            // Pages are numbered from zero. page is advanced after each request and compared with
            // the total page count. For 150 matches at 100 per page, the loop requests page 0,
            // then page 1, and stops at page 2. With zero total pages, only one request is made.
            int page = 0;
            Page<TestCase> current;
            do {
                current = client.findTestCases(projectId, filter, page++, DEFAULT_BATCH_SIZE);
                // Each case becomes an id with its full name as the selector.
                current.getContent().forEach(test -> result.add(new TestCaseInfo()
                        .setId(test.getId())
                        .setSelector(test.getFullName())));
            } while (page < current.getTotalPages());
            return result;
        });
    }

    /**
     * A failed call becomes an unsuccessful result with the server's message.
     */
    private static <T> OperationResult<T> call(final ServerCall<T> call) {
        // Only ServerClientException is converted. The tests expect its message to start with the
        // HTTP status, such as "404 ".
        try {
            return OperationResult.success(call.call());
        } catch (ServerClientException e) {
            return OperationResult.error(e.getMessage());
        }
    }

    /**
     * One call through the server client.
     */
    private interface ServerCall<T> {
        /**
         * Declares the checked exception so client calls can be passed as lambdas.
         */
        T call() throws ServerClientException;
    }
}
