/*
 * Implements the Allure operations over Retrofit services and runs every remote call synchronously
 * with execute(). A non-2xx response becomes OperationResult.error and an IOException from the
 * transport propagates to the caller. Job runs are looked up, started and stopped through the
 * upload client, but the start and stop calls skip the server when the context marks the job run
 * as a child. Upload sessions are created from the context and files are sent as multipart parts.
 * Test plans come either from the job run service or from a paged RQL search over the test case
 * service.
 */
package io.qameta.allure.ee.ci;

import io.qameta.allure.ee.client.JobRunService;
import io.qameta.allure.ee.client.TestCaseService;
import io.qameta.allure.ee.client.UploadService;
import io.qameta.allure.ee.client.dto.ExternalRunResponse;
import io.qameta.allure.ee.client.dto.ExternalRunStartRequest;
import io.qameta.allure.ee.client.dto.ExternalRunStopRequest;
import io.qameta.allure.ee.client.dto.JobRunSessionRequest;
import io.qameta.allure.ee.client.dto.Page;
import io.qameta.allure.ee.client.dto.SessionVariable;
import io.qameta.allure.ee.client.dto.TestCase;
import io.qameta.allure.ee.client.dto.TestCaseInfo;
import io.qameta.allure.ee.client.dto.TestSessionResponse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Response;

public class AllureOperationsV2 implements AllureOperations {

    /**
     * Page size for each RQL request in getTestCasesForFilter.
     */
    private static final int DEFAULT_BATCH_SIZE = 100;

    private final TestCaseService testCaseService;

    private final JobRunService jobRunService;

    private final UploadService uploadClient;

    public AllureOperationsV2(final TestCaseService testCaseService,
                              final JobRunService jobRunService,
                              final UploadService uploadClient) {
        this.testCaseService = testCaseService;
        this.jobRunService = jobRunService;
        this.uploadClient = uploadClient;
    }

    @Override
    public OperationResult<JobRun> getJobRun(final AllureContext context) throws IOException {
        if (Objects.nonNull(context.getJobRunId())) {
            final Response<ExternalRunResponse> response = uploadClient
                    .getJobRunByID(context.getProjectId(), context.getJobRunId())
                    .execute();
            if (response.isSuccessful()) {
                return OperationResult.success(toJobRun(response.body()));
            } else {
                return OperationResult.error(response);
            }
        } else {
            final Response<ExternalRunResponse> response = uploadClient
                    .getJobRunByUID(context.getProjectId(), context.getJobUid(), context.getJobRunUid())
                    .execute();
            if (response.isSuccessful()) {
                return OperationResult.success(toJobRun(response.body()));
            } else {
                return OperationResult.error(response);
            }
        }
    }

    @Override
    public OperationResult<JobRun> startJobRun(final AllureContext context) throws IOException {
        // A child run reuses the job run id from the context without a server call, so the
        // returned JobRun has no launch or project id set.
        if (context.isJobRunChild()) {
            final JobRun jobRun = new JobRun().setJobRunId(context.getJobRunId());
            return OperationResult.success(jobRun);
        } else {
            final ExternalRunStartRequest request = createExternalRunRequest(context);
            final Response<ExternalRunResponse> response = uploadClient.startJobRun(request).execute();
            if (response.isSuccessful()) {
                return OperationResult.success(toJobRun(response.body()));
            }
            return OperationResult.error(response);
        }
    }

    @Override
    public OperationResult<UploadSession> startUploadSession(final JobRun jobRun,
                                                             final AllureContext context) throws IOException {
        // The request shape depends on whether the context is a child run; see
        // createTestSessionRequest.
        final JobRunSessionRequest request = createTestSessionRequest(jobRun, context);
        final Response<TestSessionResponse> response = uploadClient.createSession(request).execute();
        if (response.isSuccessful()) {
            final TestSessionResponse testSession = response.body();
            // The session keeps the server-assigned ids, which later calls rely on: uploadFiles
            // sends the session id and getTestPlan reads the job run id.
            final UploadSession session = new UploadSession()
                    .setProjectId(testSession.getProjectId())
                    .setSessionId(testSession.getId())
                    .setJobRunId(testSession.getJobRunId())
                    .setLaunchId(testSession.getLaunchId());
            return OperationResult.success(session);
        }
        return OperationResult.error(response);
    }

    @Override
    public OperationResult<Void> uploadFiles(final UploadSession session,
                                             final List<Path> files) throws IOException {
        // The session id travels as a text/plain multipart part next to the file parts.
        final RequestBody sessionId = RequestBody.create(
                MediaType.parse("text/plain"),
                Long.toString(session.getSessionId())
        );
        // Paths that are not regular files or cannot be read are dropped before sending, so the
        // request still goes out even when no file part remains.
        final Response<ResponseBody> response = uploadClient.uploadFiles(sessionId, prepareFiles(files)).execute();
        if (response.isSuccessful()) {
            return OperationResult.success();
        }
        return OperationResult.error(response);
    }

    @Override
    public OperationResult<Void> stopUploadSession(final UploadSession session,
                                                   final AllureContext context) throws IOException {
        return OperationResult.success();
    }

    @Override
    public OperationResult<Void> stopJobRun(final JobRun run,
                                            final JobRunStatus status,
                                            final AllureContext context) throws IOException {
        // A child run was never started here, so stopping it makes no server call.
        if (context.isJobRunChild()) {
            return OperationResult.success();
        } else {
            // The status is mapped by enum constant name, so valueOf throws
            // IllegalArgumentException if JobRunStatus has a name that
            // ExternalRunStopRequest.Status lacks.
            final ExternalRunStopRequest request = new ExternalRunStopRequest()
                    .setStatus(ExternalRunStopRequest.Status.valueOf(status.name()))
                    .setJobRunUid(context.getJobRunUid())
                    .setJobUid(context.getJobUid())
                    .setProjectId(context.getProjectId());
            final Response<ExternalRunResponse> response = uploadClient.stopJobRun(request).execute();
            if (response.isSuccessful()) {
                return OperationResult.success();
            }
            return OperationResult.error(response);
        }
    }

    @Override
    public OperationResult<List<TestCaseInfo>> getTestPlan(final UploadSession session) throws IOException {
        // The true flag is passed unchanged to the job run service's test plan query.
        final Response<List<TestCaseInfo>> response = jobRunService.getTestPlan(session.getJobRunId(), true).execute();
        if (response.isSuccessful()) {
            return OperationResult.success(response.body());
        }
        return OperationResult.error(response);
    }

    @Override
    public OperationResult<List<TestCaseInfo>> getTestPlan(final Long projectId, final String filter) throws IOException {
        return getTestCasesForFilter(projectId, filter);
    }

    private OperationResult<List<TestCaseInfo>> getTestCasesForFilter(final Long projectId, final String filter) throws IOException {
        final List<TestCaseInfo> result = new ArrayList<>();
        // Page number -1 is a seed so that the first request asks for page 0.
        Page<TestCase> current = new Page<TestCase>().setNumber(-1);
        do {
            // Requests page current.getNumber() + 1 with DEFAULT_BATCH_SIZE items; with totalPages
            // 2, pages 0, 1 and 2 are requested, and the loop ends once the returned number
            // reaches totalPages.
            final Response<Page<TestCase>> response = testCaseService.findByRql(
                    projectId,
                    filter,
                    current.getNumber() + 1,
                    DEFAULT_BATCH_SIZE
            ).execute();
            // Any failed page discards what was collected so far and returns only the error.
            if (!response.isSuccessful()) {
                return OperationResult.error(response);
            }
            current = response.body();
            // Each test case becomes an id plus its full name as the selector, in the order the
            // pages return them.
            current.getContent().forEach(test -> result.add(new TestCaseInfo()
                    .setId(test.getId())
                    .setSelector(test.getFullName())));
        } while (current.getNumber() < current.getTotalPages());
        return OperationResult.success(result);
    }

    /**
     * Directories and missing paths fail the regular-file check and are skipped; per-file read
     * errors are handled in prepareFilePart, so the list may be shorter than the input.
     */
    public List<MultipartBody.Part> prepareFiles(final List<Path> files) {
        return files.stream()
                .filter(path -> Files.isRegularFile(path))
                .map(this::prepareFilePart)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    private Optional<MultipartBody.Part> prepareFilePart(final Path file) {
        try {
            // The whole file is read into memory before it becomes a request body.
            final byte[] content = Files.readAllBytes(file);
            final RequestBody requestFile = RequestBody.create(MediaType.parse("*/*"), content);
            final String originalFileName = file.getFileName().toString();
            // Every part uses the form field name "file" and sends only the last path segment as
            // the file name.
            return Optional.of(MultipartBody.Part.createFormData("file", originalFileName, requestFile));
        } catch (Exception e) {
            // files that cannot be read are skipped
        }
        return Optional.empty();
    }

    protected ExternalRunStartRequest createExternalRunRequest(final AllureContext context) {
        final ExternalRunStartRequest.Launch launch = new ExternalRunStartRequest.Launch()
                .setTags(context.getLaunchTags())
                .setName(context.getLaunchName());
        // The launch id is set only when the context has one, so otherwise the field keeps its
        // default.
        Optional.ofNullable(context.getLaunchId()).ifPresent(launch::setId);

        final ExternalRunStartRequest.Ci ci = new ExternalRunStartRequest.Ci()
                .setEndpoint(context.getCiUrl())
                .setType(context.getCiType());

        // Each job parameter entry becomes a parameter whose map value is sent as the default
        // value, in the map's iteration order.
        final List<ExternalRunStartRequest.Job.Parameter> jobParams = context.getJobParameters().entrySet().stream()
                .map(this::toJobParameter)
                .collect(Collectors.toList());
        final ExternalRunStartRequest.Job job = new ExternalRunStartRequest.Job()
                .setUid(context.getJobUid())
                .setName(context.getJobName())
                .setUrl(context.getJobUrl())
                .setParameters(jobParams);

        // Job run parameters carry the map value as the actual value, unlike job parameters.
        final List<ExternalRunStartRequest.JobRun.Parameter> parameters = context.getJobRunParameters().entrySet().stream()
                .map(this::toJobRunParameter)
                .collect(Collectors.toList());

        final ExternalRunStartRequest.JobRun jobRun = new ExternalRunStartRequest.JobRun()
                .setName(context.getJobRunName())
                .setUid(context.getJobRunUid())
                .setUrl(context.getJobRunUrl())
                .setParameters(parameters);
        // As with the launch, an absent job run id leaves the field unset.
        Optional.ofNullable(context.getJobRunId()).ifPresent(jobRun::setId);

        return new ExternalRunStartRequest()
                .setProjectId(context.getProjectId())
                .setLaunch(launch)
                .setJobRun(jobRun)
                .setJob(job)
                .setCi(ci);
    }

    public JobRunSessionRequest createTestSessionRequest(final JobRun jobRun,
                                                         final AllureContext context) {
        // Session variables map one-to-one from the context entries to key/value pairs.
        final List<SessionVariable> variables = context.getSessionVariables().entrySet().stream()
                .map((p) -> new SessionVariable().setKey(p.getKey()).setValue(p.getValue()))
                .collect(Collectors.toList());

        // A child run is identified by the context's job run id alone, and the jobRun argument is
        // not read; otherwise the project id comes from the JobRun returned by the server, with
        // job and job run uids taken from the context.
        if (context.isJobRunChild()) {
            return new JobRunSessionRequest()
                    .setJobRunId(context.getJobRunId())
                    .setEnvironment(variables);
        } else {
            return new JobRunSessionRequest()
                    .setProjectId(jobRun.getProjectId())
                    .setJobUid(context.getJobUid())
                    .setJobRunUid(context.getJobRunUid())
                    .setEnvironment(variables);
        }
    }

    /**
     * Copies only the launch, project and job run ids, and returns null for a null response body.
     */
    protected JobRun toJobRun(final ExternalRunResponse externalRun) {
        if (Objects.nonNull(externalRun)) {
            return new JobRun()
                    .setLaunchId(externalRun.getLaunchId())
                    .setProjectId(externalRun.getProjectId())
                    .setJobRunId(externalRun.getJobRunId());
        }
        return null;
    }

    /**
     * Maps a name and value into a job parameter with that value as its default.
     */
    private ExternalRunStartRequest.Job.Parameter toJobParameter(final Map.Entry<String, String> entry) {
        return new ExternalRunStartRequest.Job.Parameter()
                .setName(entry.getKey())
                .setDefaultValue(entry.getValue());
    }

    /**
     * Maps a name and value into a job run parameter that carries the value itself.
     */
    private ExternalRunStartRequest.JobRun.Parameter toJobRunParameter(final Map.Entry<String, String> entry) {
        return new ExternalRunStartRequest.JobRun.Parameter()
                .setName(entry.getKey())
                .setValue(entry.getValue());
    }

}
