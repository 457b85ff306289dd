// Stands in for the Allure server: serves the client stub's calls from in-memory state and stores uploads on disk.
package io.qameta.allure.ee.server;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.InvalidFileNameException;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

public class StubServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern ID_PATH =
            Pattern.compile("(GET /api/projects|GET /api/jobruns|POST /api/sessions)/(\\d+)");
    private static final Pattern PROJECT_JOB_RUN = Pattern.compile("GET /api/projects/(\\d+)/jobruns/(\\d+)");
    private static final String CONDITION_TEXT = "\\s*(?:(name)\\s*~=|tag\\s*=)\\s*\"([^\"]*)\"\\s*";
    private static final Pattern CONDITION = Pattern.compile(CONDITION_TEXT);
    private static final Pattern FILTER = Pattern.compile(CONDITION_TEXT + "(?:and\\s+" + CONDITION_TEXT + ")*");

    private final Path storage;
    private final String version;
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<Long, ObjectNode> projects = new LinkedHashMap<>();
    private final Map<Long, List<JsonNode>> testCases = new HashMap<>();
    private final Map<Long, ObjectNode> launches = new HashMap<>();
    private final Map<Long, ObjectNode> jobRuns = new LinkedHashMap<>();
    private final Map<Long, ObjectNode> sessions = new HashMap<>();
    private long lastId;
    private HttpServer server;
    private ExecutorService executor;

    public StubServer(final Path seed, final Path storage) throws IOException {
        this.storage = storage;
        final JsonNode root = MAPPER.readTree(seed.toFile());
        version = root.path("version").asText();
        root.path("tokens").properties().forEach(token -> tokens.put(token.getKey(), token.getValue().asText()));
        for (JsonNode project : root.path("projects")) {
            final long id = seen(project.path("id").asLong());
            projects.put(id, MAPPER.createObjectNode().put("id", id).put("name", project.path("name").asText()));
            testCases.put(id, new ArrayList<>());
            for (JsonNode testCase : project.path("testCases")) {
                seen(testCase.path("id").asLong());
                testCases.get(id).add(testCase);
            }
        }
        for (JsonNode run : root.path("jobRuns")) {
            final long projectId = run.path("projectId").asLong();
            final ObjectNode launch = newLaunch(seen(run.at("/launch/id").asLong()), projectId, run.path("launch"));
            final ObjectNode jobRun = newJobRun(seen(run.path("id").asLong()), projectId,
                    run.path("jobUid").asText(), run.path("jobRunUid").asText(), launch);
            for (JsonNode testCaseId : run.path("testPlan")) {
                if (testCase(projectId, testCaseId.asLong()) == null) {
                    throw new IOException("Seed job run " + jobRun.get("jobRunId") + " plans test case " + testCaseId);
                }
                jobRun.withArray("testPlan").add(testCaseId.asLong());
            }
        }
    }

    public static void main(final String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("Usage: StubServer <port> <seed file> <storage folder>");
            System.exit(2);
        }
        final String url = new StubServer(Paths.get(args[1]), Paths.get(args[2])).start(Integer.parseInt(args[0]));
        System.out.println("Allure stand-in server listening on " + url);
    }

    public synchronized String start(final int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    private void handle(final HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        try {
            body = MAPPER.writeValueAsBytes(route(exchange));
        } catch (HttpError e) {
            status = e.status;
            body = e.getMessage().getBytes(StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            status = 500;
            body = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type",
                status == 200 ? "application/json" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private JsonNode route(final HttpExchange exchange) throws IOException {
        final String auth = exchange.getRequestHeaders().getFirst("Authorization");
        final String user = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
        if (user == null) {
            throw new HttpError(401, "Missing or unknown API token");
        }
        final String key = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        final Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        final Matcher projectJobRun = PROJECT_JOB_RUN.matcher(key);
        if (projectJobRun.matches()) {
            return jobRunAnswer(number(projectJobRun.group(1), "projectId"), number(projectJobRun.group(2), "id"));
        }
        final Matcher idPath = ID_PATH.matcher(key);
        final boolean withId = idPath.lookingAt();
        final long id = withId ? number(idPath.group(2), "id") : 0;
        switch (withId ? idPath.group(1) + "/{id}" + key.substring(idPath.end()) : key) {
            case "GET /api/info":
                return MAPPER.createObjectNode().set("build", MAPPER.createObjectNode().put("version", version));
            case "GET /api/account":
                return MAPPER.createObjectNode().put("username", user);
            case "GET /api/projects":
                return MAPPER.createArrayNode().addAll(projects.values());
            case "GET /api/projects/{id}/testcases":
                return findTestCases(id, query.get("rql"), number(query, "page"), number(query, "size"));
            case "GET /api/jobruns/{id}/testplan":
                return testPlan(id, "true".equals(query.get("selector")));
            case "GET /api/jobruns":
                return answer(jobRun(number(query, "projectId"), param(query, "jobUid"), param(query, "jobRunUid")));
            case "POST /api/jobruns/start":
                return startJobRun(readJson(exchange));
            case "POST /api/jobruns/stop":
                return stopJobRun(readJson(exchange));
            case "POST /api/sessions":
                return createSession(readJson(exchange));
            case "POST /api/upload":
                return upload(exchange, null);
            case "POST /api/sessions/{id}/files":
                return upload(exchange, id);
            case "POST /api/sessions/{id}/close":
                return closeSession(id);
            default:
                throw new HttpError(404, "No such call: " + key);
        }
    }

    private synchronized JsonNode findTestCases(final long projectId, final String rql, final long page,
                                                final long size) {
        found(projects.get(projectId), "Project " + projectId);
        if (page < 0 || size < 1) {
            throw new HttpError(400, "Page must be 0 or more and size 1 or more");
        }
        final List<JsonNode> matching = testCases.get(projectId).stream().filter(parseFilter(rql))
                .collect(Collectors.toList());
        final ObjectNode answer = MAPPER.createObjectNode();
        answer.putArray("content").addAll(matching.stream().skip(page * size).limit(size).collect(Collectors.toList()));
        return answer.put("number", page).put("totalPages", (matching.size() + size - 1) / size)
                .put("totalElements", matching.size());
    }

    /**
     * Only conditions of the form name ~= "text" (the test case name contains the text) or tag =
     * "text" (one of its tags equals the text), joined by and, are understood here; any other
     * query gets a 400. The Allure TestOps query language also has other fields, operators and
     * or/not.
     */
    private static Predicate<JsonNode> parseFilter(final String rql) {
        Predicate<JsonNode> filter = testCase -> true;
        if (rql == null || rql.trim().isEmpty()) {
            return filter;
        } else if (!FILTER.matcher(rql).matches()) {
            throw new HttpError(400, "Bad filter: " + rql);
        }
        final Matcher condition = CONDITION.matcher(rql);
        while (condition.find()) {
            final String text = condition.group(2);
            filter = filter.and(condition.group(1) != null
                    ? testCase -> testCase.path("name").asText().contains(text)
                    : testCase -> StreamSupport.stream(testCase.path("tags").spliterator(), false)
                            .anyMatch(tag -> tag.asText().equals(text)));
        }
        return filter;
    }

    private synchronized JsonNode testPlan(final long jobRunId, final boolean selector) {
        final ObjectNode jobRun = found(jobRuns.get(jobRunId), "Job run " + jobRunId);
        final ArrayNode answer = MAPPER.createArrayNode();
        for (JsonNode id : jobRun.get("testPlan")) {
            final ObjectNode item = answer.addObject().put("id", id.asLong());
            if (selector) {
                item.set("selector", testCase(jobRun.get("projectId").asLong(), id.asLong()).get("fullName"));
            }
        }
        return answer;
    }

    private synchronized JsonNode jobRunAnswer(final long projectId, final long jobRunId) {
        return answer(inProject(jobRuns.get(jobRunId), projectId, "Job run " + jobRunId));
    }

    private synchronized JsonNode startJobRun(final JsonNode request) {
        final long projectId = number(request, "projectId");
        found(projects.get(projectId), "Project " + projectId);
        if (present(request.at("/jobRun/id"))) {
            return jobRunAnswer(projectId, number(request, "jobRun.id"));
        }
        final String jobUid = text(request, "job.uid");
        final String jobRunUid = text(request, "jobRun.uid");
        ObjectNode jobRun = findJobRun(projectId, jobUid, jobRunUid);
        if (jobRun == null) {
            final ObjectNode launch = present(request.at("/launch/id"))
                    ? inProject(launches.get(number(request, "launch.id")), projectId,
                            "Launch " + request.at("/launch/id"))
                    : newLaunch(++lastId, projectId, request.path("launch"));
            jobRun = newJobRun(++lastId, projectId, jobUid, jobRunUid, launch);
        }
        return answer(jobRun);
    }

    private synchronized JsonNode stopJobRun(final JsonNode request) {
        final ObjectNode jobRun = jobRun(number(request, "projectId"), text(request, "jobUid"),
                text(request, "jobRunUid"));
        jobRun.put("status", text(request, "status"));
        return answer(jobRun);
    }

    private synchronized JsonNode createSession(final JsonNode request) {
        final ArrayNode environment = list(request, "environment");
        final ObjectNode jobRun = present(request.path("jobRunId"))
                ? found(jobRuns.get(number(request, "jobRunId")), "Job run " + request.get("jobRunId"))
                : jobRun(number(request, "projectId"), text(request, "jobUid"), text(request, "jobRunUid"));
        final ObjectNode session = MAPPER.createObjectNode().put("id", ++lastId).put("projectId",
                jobRun.get("projectId").asLong()).put("launchId", jobRun.get("launchId").asLong())
                .put("jobRunId", jobRun.get("jobRunId").asLong());
        session.put("closed", false).set("environment", environment);
        sessions.put(session.get("id").asLong(), session);
        return sessionAnswer(session);
    }

    private synchronized JsonNode closeSession(final long sessionId) {
        return sessionAnswer(found(sessions.get(sessionId), "Session " + sessionId).put("closed", true));
    }

    private JsonNode upload(final HttpExchange exchange, final Long pathSessionId) throws IOException {
        final Map<String, List<FileItem>> parts = parseMultipart(exchange);
        try {
            final List<FileItem> field = parts.getOrDefault("sessionId", Collections.emptyList());
            if (pathSessionId == null && (field.isEmpty() || !field.get(0).isFormField())) {
                throw new HttpError(400, "Missing field sessionId");
            }
            final long sessionId = pathSessionId != null ? pathSessionId
                    : number(field.get(0).getString("UTF-8"), "sessionId");
            final Map<String, FileItem> files = new LinkedHashMap<>();
            for (FileItem item : parts.getOrDefault("file", Collections.emptyList())) {
                final String name = item.isFormField() ? null : item.getName().replaceAll(".*[/\\\\]", "");
                if (name != null && name.matches("\\.{0,2}")) {
                    throw new HttpError(400, "Bad file name: " + item.getName());
                } else if (name != null) {
                    files.put(name, item);
                }
            }
            return store(sessionId, files);
        } catch (InvalidFileNameException e) {
            throw new HttpError(400, e.getMessage());
        } finally {
            parts.values().forEach(items -> items.forEach(FileItem::delete));
        }
    }

    private synchronized JsonNode store(final long sessionId, final Map<String, FileItem> files) throws IOException {
        if (found(sessions.get(sessionId), "Session " + sessionId).get("closed").asBoolean()) {
            throw new HttpError(409, "Session " + sessionId + " is closed");
        }
        final Path folder = Files.createDirectories(storage.resolve("session-" + sessionId));
        for (Map.Entry<String, FileItem> file : files.entrySet()) {
            try (InputStream in = file.getValue().getInputStream()) {
                Files.copy(in, folder.resolve(file.getKey()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return MAPPER.createObjectNode().put("files", files.size());
    }

    private static Map<String, List<FileItem>> parseMultipart(final HttpExchange exchange) {
        final String length = exchange.getRequestHeaders().getFirst("Content-Length");
        final FileUpload upload = new FileUpload(new DiskFileItemFactory());
        upload.setHeaderEncoding("UTF-8");
        try {
            return upload.parseParameterMap(new RequestContext() {
                @Override
                public int getContentLength() {
                    return length == null ? -1 : (int) Math.min(Integer.MAX_VALUE, Long.parseLong(length));
                }

                @Override
                public String getCharacterEncoding() {
                    return "UTF-8";
                }

                @Override
                public String getContentType() {
                    return exchange.getRequestHeaders().getFirst("Content-Type");
                }

                @Override
                public InputStream getInputStream() {
                    return exchange.getRequestBody();
                }
            });
        } catch (FileUploadException | RuntimeException e) {
            throw new HttpError(400, "Bad multipart request: " + e.getMessage());
        }
    }

    private JsonNode testCase(final long projectId, final long testCaseId) {
        return testCases.getOrDefault(projectId, Collections.emptyList()).stream()
                .filter(testCase -> testCase.path("id").asLong() == testCaseId).findFirst().orElse(null);
    }

    private synchronized ObjectNode jobRun(final long projectId, final String jobUid, final String jobRunUid) {
        found(projects.get(projectId), "Project " + projectId);
        return found(findJobRun(projectId, jobUid, jobRunUid),
                "Job run " + jobUid + " / " + jobRunUid + " in project " + projectId);
    }

    private ObjectNode findJobRun(final long projectId, final String jobUid, final String jobRunUid) {
        return jobRuns.values().stream().filter(run -> run.get("projectId").asLong() == projectId
                && run.get("jobUid").asText().equals(jobUid) && run.get("jobRunUid").asText().equals(jobRunUid))
                .findFirst().orElse(null);
    }

    private synchronized JsonNode answer(final ObjectNode jobRun) {
        return jobRun.deepCopy().without("testPlan");
    }

    private static JsonNode sessionAnswer(final ObjectNode session) {
        return session.deepCopy().without(Arrays.asList("environment", "closed"));
    }

    private ObjectNode newJobRun(final long id, final long projectId, final String jobUid, final String jobRunUid,
                                 final ObjectNode launch) {
        final ObjectNode jobRun = MAPPER.createObjectNode().put("projectId", projectId)
                .put("launchId", launch.get("id").asLong()).put("jobRunId", id).put("jobUid", jobUid)
                .put("jobRunUid", jobRunUid).put("status", "RUNNING");
        jobRun.set("launchName", launch.get("name"));
        jobRun.set("launchTags", launch.get("tags"));
        jobRun.putArray("testPlan");
        jobRuns.put(id, jobRun);
        return jobRun;
    }

    private ObjectNode newLaunch(final long id, final long projectId, final JsonNode request) {
        final ObjectNode launch = MAPPER.createObjectNode().put("id", id).put("projectId", projectId);
        launch.set("name", request.path("name").isTextual() ? request.get("name") : MAPPER.nullNode());
        launch.set("tags", list(request, "tags"));
        launches.put(id, launch);
        return launch;
    }

    private long seen(final long id) {
        lastId = Math.max(lastId, id);
        return id;
    }

    private static <T> T found(final T value, final String what) {
        if (value == null) {
            throw new HttpError(404, what + " not found");
        }
        return value;
    }

    private static ObjectNode inProject(final ObjectNode node, final long projectId, final String what) {
        if (node == null || node.get("projectId").asLong() != projectId) {
            throw new HttpError(404, what + " not found in project " + projectId);
        }
        return node;
    }

    private static boolean present(final JsonNode value) {
        return !value.isMissingNode() && !value.isNull();
    }

    private static JsonNode readJson(final HttpExchange exchange) throws IOException {
        try {
            final JsonNode body = MAPPER.readTree(exchange.getRequestBody());
            if (body != null && body.isObject()) {
                return body;
            }
        } catch (JsonProcessingException e) {
            throw new HttpError(400, "Malformed JSON: " + e.getOriginalMessage());
        }
        throw new HttpError(400, "The body must be a JSON object");
    }

    private static Map<String, String> query(final String raw) {
        final Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            final String[] parts = pair.split("=", 2);
            try {
                query.put(URLDecoder.decode(parts[0], "UTF-8"),
                        parts.length < 2 ? "" : URLDecoder.decode(parts[1], "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                throw new HttpError(400, "Malformed query: " + raw);
            }
        }
        return query;
    }

    private static String param(final Map<String, String> query, final String name) {
        if (!query.containsKey(name)) {
            throw new HttpError(400, "Missing query parameter " + name);
        }
        return query.get(name);
    }

    private static long number(final Map<String, String> query, final String name) {
        return number(param(query, name), name);
    }

    private static long number(final String value, final String name) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw new HttpError(400, name + " must be a number: " + value);
        }
    }

    private static long number(final JsonNode request, final String field) {
        final JsonNode value = request.at("/" + field.replace('.', '/'));
        if (!value.isIntegralNumber() || !value.canConvertToLong()) {
            throw new HttpError(400, "Missing number field " + field);
        }
        return value.asLong();
    }

    private static String text(final JsonNode request, final String field) {
        final JsonNode value = request.at("/" + field.replace('.', '/'));
        if (!value.isTextual() || value.asText().isEmpty()) {
            throw new HttpError(400, "Missing text field " + field);
        }
        return value.asText();
    }

    private static ArrayNode list(final JsonNode request, final String field) {
        final JsonNode value = request.path(field);
        if (present(value) && !value.isArray()) {
            throw new HttpError(400, "Field " + field + " must be a list");
        }
        return value.isArray() ? (ArrayNode) value : MAPPER.createArrayNode();
    }

    // A refused request: its HTTP status and plain-text message.
    private static final class HttpError extends RuntimeException {

        private final int status;

        HttpError(final int status, final String message) {
            super(message);
            this.status = status;
        }
    }
}
