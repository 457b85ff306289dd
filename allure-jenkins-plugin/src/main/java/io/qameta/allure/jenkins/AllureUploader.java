/*
 * Runs one Allure TestOps job run for a Jenkins build. startJobRun opens the job run on the
 * server, createTestPlan or startUploader can write a test plan into the workspace, startUploader
 * opens an upload session and starts an asynchronous upload on the workspace's node, stopUploader
 * waits for that upload and closes the session, and stopJobRun closes the job run. Because jobRun,
 * session and future are set by earlier calls and read by later ones, the calls must follow that
 * order. Each server call builds fresh AllureOperations from the config and turns an unsuccessful
 * OperationResult into an AllurePluginException. getEnv exports the collected server, project, job
 * run and test plan values as build variables.
 */
package io.qameta.allure.jenkins;

import hudson.EnvVars;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.remoting.Future;

import io.qameta.allure.ee.ci.AllureContext;
import io.qameta.allure.ee.ci.AllureOperations;
import io.qameta.allure.ee.ci.JobRun;
import io.qameta.allure.ee.ci.JobRunStatus;
import io.qameta.allure.ee.ci.OperationResult;
import io.qameta.allure.ee.ci.UploadSession;
import io.qameta.allure.ee.client.dto.TestCaseInfo;
import io.qameta.allure.jenkins.callable.AddTestPlanInfo;
import io.qameta.allure.jenkins.callable.UploadResultsCallable;
import io.qameta.allure.jenkins.config.AllureServerConfig;
import io.qameta.allure.jenkins.util.AllureJenkinsUtils;
import io.qameta.allure.jenkins.util.AllureServerUtils;
import io.qameta.allure.testfilter.TestPlanV1_0;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import jenkins.util.BuildListenerAdapter;

import org.apache.commons.lang3.StringUtils;

import static io.qameta.allure.jenkins.AllurePlugin.Environment.ALLURE_AGENT_ENDPOINT;
import static io.qameta.allure.jenkins.AllurePlugin.Environment.ALLURE_DELAYBEFOREUPLOADFINISH;
import static io.qameta.allure.jenkins.AllurePlugin.Environment.ALLURE_ENDPOINT;
import static io.qameta.allure.jenkins.AllurePlugin.Environment.ALLURE_JOB_RUN_ID;
import static io.qameta.allure.jenkins.AllurePlugin.Environment.ALLURE_JOB_RUN_UID;
import static io.qameta.allure.jenkins.AllurePlugin.Environment.ALLURE_JOB_UID;
import static io.qameta.allure.jenkins.AllurePlugin.Environment.ALLURE_LAUNCH_ID;
import static io.qameta.allure.jenkins.AllurePlugin.Environment.ALLURE_LAUNCH_NAME;
import static io.qameta.allure.jenkins.AllurePlugin.Environment.ALLURE_LAUNCH_TAGS;
import static io.qameta.allure.jenkins.AllurePlugin.Environment.ALLURE_PROJECT_ID;
import static io.qameta.allure.jenkins.AllurePlugin.Environment.ALLURE_SERVER_ID;
import static io.qameta.allure.jenkins.AllurePlugin.Environment.ALLURE_TESTPLAN_IDS;
import static io.qameta.allure.jenkins.AllurePlugin.Environment.ALLURE_TESTPLAN_PATH;
import static io.qameta.allure.jenkins.AllurePlugin.Environment.ALLURE_TESTPLAN_TAGS;
import static io.qameta.allure.jenkins.AllurePlugin.Environment.ALLURE_TOKEN;

public class AllureUploader {

    /**
     * Separator for the exported test plan id list, so ids 12 and 34 become "12,34".
     */
    public static final String JOIN_DELIMITER = ",";

    private final TaskListener listener;
    private final Launcher launcher;
    private final Run<?, ?> run;
    private final AllureLogger logger;
    /**
     * The build's variable map; startJobRun writes the launch name and tags into it, and each
     * AllureContext is built from it.
     */
    private final EnvVars env;
    private final AllureServerConfig config;
    /**
     * Kept as text; getProjectId parses it and rejects anything that is not all digits.
     */
    private final String projectId;

    /**
     * Set by startUploader and awaited by stopUploader.
     */
    private Future<UploadResultsCallable.UploadStatus> future;
    /**
     * Set by startUploader and used by stopUploader to signal, stop and archive the same session.
     */
    private UploadSession session;

    /**
     * Null until startJobRun succeeds, so getLaunchId, getJobRunId and getReportUrl need
     * startJobRun to have run first.
     */
    private JobRun jobRun;
    /**
     * Both set together, only when saveTestPlan actually writes a plan; getEnv exports them.
     */
    private FilePath testPlanPath;
    private TestPlanV1_0 testPlan;

    public AllureUploader(final AllureServerConfig config,
                          final String projectId,
                          final Run<?, ?> run,
                          final Launcher launcher,
                          final TaskListener listener,
                          final EnvVars env,
                          final AllureLogger logger) {
        this.projectId = projectId;
        this.launcher = launcher;
        this.listener = listener;
        this.logger = logger;
        this.config = config;
        this.run = run;
        this.env = env;
    }

    public Long getLaunchId() {
        return jobRun.getLaunchId();
    }

    public Long getJobRunId() {
        return jobRun.getJobRunId();
    }

    public String getReportUrl() {
        return AllureJenkinsUtils.getJobRunUrl(config.getEndpoint(), jobRun);
    }

    /**
     * Falls back to the bare endpoint when the job run or its id is null, so a null job run logs
     * just the server address.
     */
    public String buildReportUrl(final JobRun jobRun) {
        if (Objects.nonNull(jobRun) && Objects.nonNull(jobRun.getJobRunId())) {
            return AllureJenkinsUtils.getJobRunUrl(config.getEndpoint(), jobRun);
        } else {
            return config.getEndpoint();
        }

    }

    /**
     * Name and tags are stored in env before the context is built, so the context created below
     * gets them; a null argument leaves any earlier value in place. Every failure, including an
     * unsuccessful server result, is rethrown as "Can not prepare launch" with the real error as
     * its cause.
     */
    public void startJobRun(final String name, final String tags) {
        try {
            Optional.ofNullable(name)
                    .ifPresent(value -> env.put(ALLURE_LAUNCH_NAME, name));
            Optional.ofNullable(tags)
                    .ifPresent(value -> env.put(ALLURE_LAUNCH_TAGS, tags));
            final AllureOperations operations = AllureServerUtils.createAllureOperations(config);

            // getAllureContext parses the project id, so a non-numeric id fails here before any
            // server call.
            final OperationResult<JobRun> result = operations.startJobRun(getAllureContext());
            if (result.isUnsuccessful()) {
                throw new AllurePluginException(result.getErrorMessage());
            }
            jobRun = result.getData();
            logger.info("Job run [%s] started....", buildReportUrl(result.getData()));
        } catch (Exception e) {
            throw new AllurePluginException("Can not prepare launch", e);
        }
    }

    /**
     * Fetches the project's test cases that match filter and writes them as a test plan; override
     * decides whether a plan file already named by ALLURE_TESTPLAN_PATH is replaced.
     */
    public void createTestPlan(final String filter,
                               final boolean override,
                               final FilePath workspace) {
        try {
            final AllureOperations operations = AllureServerUtils.createAllureOperations(config);
            final OperationResult<List<TestCaseInfo>> result = operations.getTestPlan(getProjectId(), filter);
            if (result.isUnsuccessful()) {
                throw new AllurePluginException(result.getErrorMessage());
            }
            saveTestPlan(result.getData(), override, workspace);
        } catch (Exception e) {
            throw new AllurePluginException("Can not prepare test plan", e);
        }
    }

    /**
     * Needs jobRun from startJobRun. Opens the session, adds the build's report link once, writes
     * any server-side test plan with override on, and starts the upload without waiting for it.
     */
    public void startUploader(final FilePath workspace,
                              final boolean indexExistingFiles,
                              final List<String> results) throws AllurePluginException {
        try {
            final AllureOperations operations = AllureServerUtils.createAllureOperations(config);
            final OperationResult<UploadSession> sessionResult = operations.startUploadSession(jobRun,
                    getAllureContext());

            if (sessionResult.isUnsuccessful()) {
                throw new AllurePluginException(sessionResult.getErrorMessage());
            }

            // The action is added only when none exists, so a second call does not add a duplicate
            // link.
            if (Objects.isNull(run.getAction(AllureBuildAction.class))) {
                run.addAction(new AllureBuildAction(getReportUrl()));
            }

            //set session for method stopUploader close upload session after finished upload
            session = sessionResult.getData();

            results.forEach(result -> logger.info("Watching on [%s] for session [%d]",
                    result, session.getSessionId()));

            // This plan is tied to the session; an empty list leaves any existing plan file and
            // fields untouched.
            final OperationResult<List<TestCaseInfo>> testPlanResult = operations.getTestPlan(session);
            if (testPlanResult.isUnsuccessful()) {
                throw new AllurePluginException(testPlanResult.getErrorMessage());
            }
            if (!testPlanResult.getData().isEmpty()) {
                saveTestPlan(testPlanResult.getData(), true, workspace);
            }

            // If server address for allure agent is set then it overrides server address for uploader
            final AllureServerConfig uploaderConfig = config.copy();
            Optional.ofNullable(env.get(ALLURE_AGENT_ENDPOINT))
                    .ifPresent(uploaderConfig::setEndpoint);

            // actAsync runs the callable on the node that holds the workspace and returns at once;
            // the Future is collected in stopUploader.
            future = workspace.actAsync(new UploadResultsCallable(session, indexExistingFiles, results,
                    uploaderConfig));
        } catch (Exception e) {
            throw new AllurePluginException("Can't start uploader", e);
        }
    }

    /**
     * Waits the indexing delay, touches the session's finished-file path, then waits up to 60
     * minutes for the upload status, records it on the build action and stops the session.
     * IOException and InterruptedException propagate unchanged while other failures are wrapped,
     * and session files are archived in every case.
     */
    public void stopUploader(final FilePath workspace) throws AllurePluginException, IOException, InterruptedException {
        try {
            // The variable is used only when it is all digits, so "30" gives 30 seconds, while
            // "1.5", "-1" or an unset value fall back to the config default.
            final Integer delayInSeconds = Optional.ofNullable(
                            env.get(ALLURE_DELAYBEFOREUPLOADFINISH))
                    .filter(StringUtils::isNumeric)
                    .map(Integer::parseInt)
                    .orElseGet(config::getDelayBeforeUploadFinish);
            logger.info("Waiting [%s] seconds until all files will be indexed", delayInSeconds);
            Thread.sleep(TimeUnit.SECONDS.toMillis(delayInSeconds));
            AllureJenkinsUtils.getFinishedFilePath(workspace, session.getSessionId()).touch(System.currentTimeMillis());

            logger.info("Waiting until all files will be uploaded");
            // Past 60 minutes get throws TimeoutException, which the generic catch wraps as "Could
            // not stop uploader".
            final UploadResultsCallable.UploadStatus status = future.get(60, TimeUnit.MINUTES);
            updateAllureBuildAction(action -> action.setUploadStatus(session, status));
            logger.info("Session [%d] total indexed [%s], ignored [%s], processed [%s], errors [%s]",
                    session.getSessionId(), status.getIndexed(), status.getIgnored(),
                    status.getProcessed(), status.getErrors());
            final AllureOperations operations = AllureServerUtils.createAllureOperations(config);
            final OperationResult<Void> result = operations.stopUploadSession(session, getAllureContext());
            if (result.isUnsuccessful()) {
                throw new AllurePluginException(result.getErrorMessage());
            }
            logger.info("Session [%s] stopped successfully...", session.getSessionId());
        } catch (IOException | InterruptedException e) {
            throw e;
        } catch (Exception e) {
            throw new AllurePluginException("Could not stop uploader", e);
        } finally {
            // Runs on success and on failure, so the session's local files are archived and
            // removed even when stopping fails.
            archiveSessionInfo(workspace, launcher, listener, session.getSessionId());
        }
    }

    /**
     * Always reports the job run as PASSED, whatever the build result. The job run is then fetched
     * again through the context, and that fresh copy supplies the logged URL.
     */
    public void stopJobRun() throws AllurePluginException {
        try {
            final AllureOperations operations = AllureServerUtils.createAllureOperations(config);
            final OperationResult<Void> result = operations.stopJobRun(jobRun, JobRunStatus.PASSED,
                    getAllureContext());
            if (result.isUnsuccessful()) {
                throw new AllurePluginException(result.getErrorMessage());
            }
            final OperationResult<JobRun> jobRunResult = operations.getJobRun(getAllureContext());
            if (jobRunResult.isUnsuccessful()) {
                throw new AllurePluginException(jobRunResult.getErrorMessage());
            }
            logger.info("Job run [%s] stopped successfully...", buildReportUrl(jobRunResult.getData()));
        } catch (Exception e) {
            throw new AllurePluginException("Can not stop job run", e);
        }
    }

    /**
     * The local map shadows the env field, so the build's own variables are neither read nor
     * changed here. Server id, project id, launch id, job run id and test plan values go under
     * every alias getAliases returns, while endpoint, token and the job and job run uids go under
     * one name each. Null sources are skipped, and a null config skips the server entries.
     */
    public Map<String, String> getEnv() {
        final Map<String, String> env = new HashMap<>();

        Optional.ofNullable(config).ifPresent(c -> {
            AllurePlugin.Environment.getAliases(ALLURE_SERVER_ID)
                    .forEach(alias -> env.put(alias, c.getId()));
            env.put(ALLURE_ENDPOINT, c.getEndpoint());
            env.put(ALLURE_TOKEN, c.getToken());
        });
        final AllureContext context = getAllureContext();
        env.put(ALLURE_JOB_UID, context.getJobUid());
        env.put(ALLURE_JOB_RUN_UID, context.getJobRunUid());
        Optional.ofNullable(projectId).ifPresent(id -> AllurePlugin.Environment.getAliases(ALLURE_PROJECT_ID)
                .forEach(a -> env.put(a, id)));
        Optional.ofNullable(jobRun)
                .map(JobRun::getLaunchId)
                .map(Objects::toString)
                .ifPresent(value -> AllurePlugin.Environment.getAliases(ALLURE_LAUNCH_ID)
                        .forEach(a -> env.put(a, value)));
        Optional.ofNullable(jobRun)
                .map(JobRun::getJobRunId)
                .map(Objects::toString)
                .ifPresent(value -> AllurePlugin.Environment.getAliases(ALLURE_JOB_RUN_ID)
                        .forEach(a -> env.put(a, value)));
        // If the path cannot be made absolute it is only logged at debug level and left out of the
        // map.
        Optional.ofNullable(testPlanPath).ifPresent(value -> {
            try {
                final String path = testPlanPath.absolutize().getRemote();
                AllurePlugin.Environment.getAliases(ALLURE_TESTPLAN_PATH)
                        .forEach(a -> env.put(a, path));
            } catch (IOException | InterruptedException e) {
                logger.debug("Cannot get testPlan path", e);
            }
        });
        Optional.ofNullable(testPlan).map(AllureUploader::getIds).ifPresent(ids -> {
            final String idsString = String.join(JOIN_DELIMITER, ids);
            AllurePlugin.Environment.getAliases(ALLURE_TESTPLAN_IDS)
                    .forEach(a -> env.put(a, idsString));
            // Ids 12 and 34 give "@allure.id:12 or @allure.id:34"; a plan with no tests gives
            // empty strings for both ids and tags.
            final String tagsString = ids.stream()
                    .map(id -> "@allure.id:" + id)
                    .collect(Collectors.joining(" or "));
            AllurePlugin.Environment.getAliases(ALLURE_TESTPLAN_TAGS)
                    .forEach(a -> env.put(a, tagsString));
        });
        return env;
    }

    /**
     * "42" yields 42; null, "", "abc" or "-5" fail isNumeric and throw with the raw value in the
     * message. A digit string too large for a long passes the check but makes parseLong throw
     * NumberFormatException.
     */
    private Long getProjectId() {
        return Optional.ofNullable(projectId)
                .filter(StringUtils::isNumeric)
                .map(Long::parseLong)
                .orElseThrow(() -> new AllurePluginException(
                        String.format("Invalid project id '%s'", projectId)));
    }

    /**
     * The plan is skipped only when ALLURE_TESTPLAN_PATH names a file, resolved against the
     * workspace, that exists and override is false. Otherwise AddTestPlanInfo writes it under the
     * Allure meta directory and returns its path, and only then are testPlanPath and testPlan
     * updated.
     */
    private void saveTestPlan(final List<TestCaseInfo> testCases,
                              final boolean override,
                              final FilePath workspace) throws IOException, InterruptedException {
        final TestPlanV1_0 testPlan = new TestPlanV1_0()
                .setTests(testCases.stream()
                        .map(this::convert)
                        .collect(Collectors.toList()));
        logger.info("Save test plan for [%s] tests", testPlan.getTests().size());
        final FilePath allureMetaPath = AllureJenkinsUtils.getAllureMetaPath(workspace);
        final Optional<FilePath> existingTestPlanPath = AllureJenkinsUtils.getStringVariable(ALLURE_TESTPLAN_PATH, env)
                .map(workspace::child);
        if (existingTestPlanPath.isPresent() && existingTestPlanPath.get().exists() && !override) {
            logger.info("Allure test plan already exists, skipping...");
        } else {
            testPlanPath = allureMetaPath.act(new AddTestPlanInfo(testPlan));
            this.testPlan = testPlan;
            logger.info("Test plan with [%d] tests created at [%s]", testPlan.getTests().size(), testPlanPath);
        }
    }

    /**
     * The numeric id becomes its decimal text, so 1001 becomes "1001", and the selector is copied
     * as it is.
     */
    private TestPlanV1_0.TestCase convert(final TestCaseInfo testCase) {
        return new TestPlanV1_0.TestCase()
                .setId(Long.toString(testCase.getId()))
                .setSelector(testCase.getSelector());
    }

    /**
     * Built anew on each call, so it sees whatever env holds at that moment, such as the launch
     * name set by startJobRun.
     */
    private AllureContext getAllureContext() {
        return new AllureJenkinsContext(getProjectId(), run, env);
    }

    /**
     * A null plan or null test list gives an empty list; otherwise ids keep the order of the
     * tests.
     */
    private static List<String> getIds(final TestPlanV1_0 testPlan) {
        if (Objects.nonNull(testPlan) && Objects.nonNull(testPlan.getTests())) {
            return testPlan.getTests().stream()
                    .map(TestPlanV1_0.TestCase::getId)
                    .collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    /**
     * Zips the session directory into a temporary file in the workspace and archives it as
     * "allure-testops-session-<id>.zip". The session directory and the temporary zip are deleted
     * only after archiving returns.
     */
    private void archiveSessionInfo(final FilePath workspace,
                                    final Launcher launcher,
                                    final TaskListener listener,
                                    final Long sessionId) throws IOException, InterruptedException {
        FilePath sessionArchive = workspace.createTempFile("allure-testops-session", ".zip");
        FilePath sessionFilePath = AllureJenkinsUtils.getAllureSessionPath(workspace, sessionId);
        sessionFilePath.zip(sessionArchive);

        Map<String, String> files = new HashMap<>();
        String fileName = String.format("allure-testops-session-%s.zip", sessionId);
        files.put(fileName, sessionArchive.getName());

        // Map keys are artifact names and values are workspace-relative paths; the temp file sits
        // directly in the workspace, so its bare name is enough.
        run.getArtifactManager().archive(workspace, launcher, new BuildListenerAdapter(listener), files);
        sessionFilePath.deleteRecursive();
        sessionArchive.delete();
    }

    /**
     * Does nothing when the build has no AllureBuildAction; replaceAction is called after the
     * change so the build stores the updated action.
     */
    private void updateAllureBuildAction(final Consumer<AllureBuildAction> consumer) {
        Optional.ofNullable(run.getAction(AllureBuildAction.class)).ifPresent(action -> {
            consumer.accept(action);
            run.replaceAction(action);
        });
    }
}
