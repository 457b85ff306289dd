/*
 * Runs each scenario against both V1 and V2 on a stub Allure server. The server is rebuilt for
 * every test from a copied seed file. The scenarios cover a full job run with an upload, a child
 * build joining an existing run, paged test case search, and server errors becoming unsuccessful
 * results. Operations use the stub URL and a fixed token, and contexts are built as dynamic
 * proxies.
 */
package io.qameta.allure.ee.ci;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.qameta.allure.ee.client.JobRunService;
import io.qameta.allure.ee.client.ServerApi;
import io.qameta.allure.ee.client.ServerClient;
import io.qameta.allure.ee.client.ServiceBuilder;
import io.qameta.allure.ee.client.TestCaseService;
import io.qameta.allure.ee.client.UploadService;
import io.qameta.allure.ee.client.dto.TestCaseInfo;
import io.qameta.allure.ee.server.StubServer;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AllureOperationsTest {

    /**
     * More than V1's page size of 100, so finding these cases takes two pages, 100 then 50.
     */
    private static final int BULK_TEST_CASES = 150;

    @TempDir
    Path dir;

    private StubServer server;
    private String url;

    @BeforeEach
    void startServer() throws IOException {
        final ObjectMapper mapper = new ObjectMapper();
        // The path is resolved against the working directory, so the tests must run from the
        // module directory.
        final ObjectNode seed = (ObjectNode) mapper.readTree(Paths.get("../stubs/allure-server/seed.json").toFile());
        final ArrayNode testCases = (ArrayNode) seed.get("projects").get(0).get("testCases");
        // Adds ids 1000 to 1149 to the first project. Each is tagged "bulk" and has full name
        // com.example.Bulk.case plus its id.
        for (int id = 1000; id < 1000 + BULK_TEST_CASES; id++) {
            testCases.addObject().put("id", id).put("name", "Case " + id).put("fullName", "com.example.Bulk.case" + id)
                    .putArray("tags").add("bulk");
        }
        // The enlarged seed is written into the temp directory, so the shared seed file stays
        // unchanged.
        mapper.writeValue(dir.resolve("seed.json").toFile(), seed);
        server = new StubServer(dir.resolve("seed.json"), dir.resolve("storage"));
        // start returns the base URL that operations() connects to.
        url = server.start(0);
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    @ParameterizedTest
    @ValueSource(strings = {"V1", "V2"})
    void filesAreUploadedIntoASessionOfAStartedJobRun(final String api) throws IOException {
        final AllureOperations operations = operations(api);
        final AllureContext context = context(1L, null);

        // Calls run in lifecycle order, each using the data of the previous result.
        final JobRun jobRun = operations.startJobRun(context).getData();
        final UploadSession session = operations.startUploadSession(jobRun, context).getData();
        final Path result = Files.write(dir.resolve("a-result.json"), "{}".getBytes());
        // The temp directory is passed along with the result file, and the call must still
        // succeed.
        assertFalse(operations.uploadFiles(session, Arrays.asList(result, dir)).isUnsuccessful());
        assertFalse(operations.stopUploadSession(session, context).isUnsuccessful());
        assertFalse(operations.stopJobRun(jobRun, JobRunStatus.PASSED, context).isUnsuccessful());

        assertEquals(jobRun.getJobRunId(), operations.getJobRun(context).getData().getJobRunId());
        assertEquals(jobRun.getJobRunId(), session.getJobRunId());
        // The stub stores each upload under storage/session-<id>.
        assertTrue(Files.exists(dir.resolve("storage/session-" + session.getSessionId() + "/a-result.json")));
        // the older API closes the session when it stops; the newer one makes no such call
        assertEquals("V1".equals(api), operations.uploadFiles(session, Collections.singletonList(result)).isUnsuccessful());
    }

    @ParameterizedTest
    @ValueSource(strings = {"V1", "V2"})
    void aChildRunJoinsTheGivenJobRunWithoutStartingOrStoppingIt(final String api) throws IOException {
        final AllureOperations operations = operations(api);
        // the job and build uids are unknown to the server, so a start or stop call would fail
        final AllureContext context = context(1L, 100L);

        // Neither start nor stop reaches the server, so both succeed and the run keeps id 100.
        final JobRun jobRun = operations.startJobRun(context).getData();
        final UploadSession session = operations.startUploadSession(jobRun, context).getData();
        final OperationResult<Void> stopped = operations.stopJobRun(jobRun, JobRunStatus.PASSED, context);

        assertEquals(100L, jobRun.getJobRunId());
        assertEquals(100L, session.getJobRunId());
        // The launch id comes back from the server in the session response.
        assertEquals(500L, session.getLaunchId());
        assertFalse(stopped.isUnsuccessful());
        final List<TestCaseInfo> plan = operations.getTestPlan(session).getData();
        assertEquals(Arrays.asList(11L, 12L), ids(plan));
        assertEquals("com.example.LoginTest.loginWorks", plan.get(0).getSelector());
    }

    @ParameterizedTest
    @ValueSource(strings = {"V1", "V2"})
    void testCaseSearchReadsEveryPage(final String api) throws IOException {
        final AllureOperations operations = operations(api);

        // The size and distinct count together show that every page was read exactly once; reading
        // only the first page would give 100.
        final List<Long> bulk = ids(operations.getTestPlan(1L, "tag = \"bulk\"").getData());

        assertEquals(BULK_TEST_CASES, bulk.size());
        assertEquals(BULK_TEST_CASES, bulk.stream().distinct().count());
        // Checks that a filter combining a name match and a tag narrows the result.
        assertEquals(Arrays.asList(11L, 13L), ids(operations.getTestPlan(1L, "name ~= \"Log\" and tag = \"smoke\"").getData()));
    }

    @ParameterizedTest
    @ValueSource(strings = {"V1", "V2"})
    void serverErrorsBecomeUnsuccessfulResultsWithTheServersMessage(final String api) throws IOException {
        final AllureOperations operations = operations(api);

        // Project 99 is expected to be unknown, giving 404, and the status filter is expected to
        // be rejected, giving 400.
        final OperationResult<JobRun> unknownProject = operations.startJobRun(context(99L, null));
        final OperationResult<List<TestCaseInfo>> badFilter = operations.getTestPlan(1L, "status = \"broken\"");

        assertTrue(unknownProject.isUnsuccessful());
        assertTrue(unknownProject.getErrorMessage().startsWith("404 "), unknownProject.getErrorMessage());
        assertTrue(badFilter.isUnsuccessful());
        assertTrue(badFilter.getErrorMessage().startsWith("400 "), badFilter.getErrorMessage());
    }

    private AllureOperations operations(final String api) {
        final ServiceBuilder builder = new ServiceBuilder(url).authToken("example-token");
        // V1 wraps one ServerApi in a ServerClient, while V2 gets three separate services from the
        // same builder.
        return "V1".equals(api)
                ? new AllureOperationsV1(new ServerClient(builder.create(ServerApi.class)))
                : new AllureOperationsV2(builder.create(TestCaseService.class),
                builder.create(JobRunService.class), builder.create(UploadService.class));
    }

    private static List<Long> ids(final List<TestCaseInfo> testCases) {
        // Sorted so comparisons do not depend on the order the server returns.
        return testCases.stream().map(TestCaseInfo::getId).sorted().collect(Collectors.toList());
    }

    /**
     * A build of job "tests"; with a job run id it is a child run of that job run.
     */
    private static AllureContext context(final Long projectId, final Long childOf) {
        // Maps interface method names to values. Unmapped methods return an empty map or list by
        // return type, and null otherwise. isJobRunChild must stay mapped, because null for its
        // primitive boolean would throw NullPointerException.
        final Map<String, Object> values = new HashMap<>();
        values.put("getProjectId", projectId);
        values.put("getLaunchName", "tests - #1");
        values.put("getJobUid", "tests");
        values.put("getJobRunUid", "tests#1");
        values.put("getJobRunId", childOf);
        values.put("isJobRunChild", childOf != null);
        return (AllureContext) Proxy.newProxyInstance(AllureContext.class.getClassLoader(),
                new Class<?>[]{AllureContext.class}, (self, method, args) -> values.containsKey(method.getName())
                        ? values.get(method.getName())
                        : method.getReturnType() == Map.class ? Collections.emptyMap()
                        : method.getReturnType() == List.class ? Collections.emptyList() : null);
    }
}
