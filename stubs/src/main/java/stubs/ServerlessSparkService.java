// Stand-in for the serverless Spark service: a plain HTTP server on this machine that answers the
// client stand-in (com.aliyun.emr_serverless_spark20230808.Client). Workspaces, their queues and
// templates come from a seed file; job runs are kept in memory. A run is Submitted for its first
// second, then Running until --run-seconds have passed, then Success; it ends Failed when its entry
// point (for SQL, the file after -f) is not an object in the store, or when it outlasts its
// executionTimeoutSeconds.
// Start: java -cp 'stubs/target/stubs-1.0.0.jar:stubs/target/lib/*' stubs.ServerlessSparkService
//        [--port 8080] [--store DIR] [--seed FILE] [--run-seconds 3]
package stubs;

import com.aliyun.emr_serverless_spark20230808.models.*;
import com.aliyun.oss.OSSClientBuilder;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.stream.Collectors;

public class ServerlessSparkService {
    private static final Gson GSON = new Gson();
    private static final List<String> TERM_STATES = Arrays.asList("Success", "Failed", "Cancelled");

    static class Seed {
        List<Workspace> workspaces;
    }

    static class Workspace {
        String workspaceId;
        String state;
        String storage;
        /** Queue names by environment. */
        Map<String, List<String>> queues = new HashMap<>();
        List<Template> templates = new ArrayList<>();
        transient Map<String, Run> runs = new LinkedHashMap<>();
    }

    class Run {
        String id;
        String workspaceId;
        StartJobRunRequest request;
        long submitTime = System.currentTimeMillis();
        boolean inStore;
        boolean cancelled;

        String state() {
            long age = System.currentTimeMillis() - submitTime;
            Integer timeout = request.getExecutionTimeoutSeconds();
            boolean timedOut = timeout != null && timeout * 1000L < runMillis;
            long end = timedOut ? timeout * 1000L : runMillis;
            if (cancelled) {
                return "Cancelled";
            } else if (age < end) {
                return age < 1000 ? "Submitted" : "Running";
            }
            return inStore && !timedOut ? "Success" : "Failed";
        }

        /**
         * Log lines are built from the stored request: entry point and arguments for stdout,
         * submit parameters and configuration overrides for the other name. The real service
         * returns what the Spark driver actually printed.
         */
        List<String> log(String name) {
            JobDriver.JobDriverSparkSubmit driver = request.getJobDriver().getSparkSubmit();
            List<String> lines = new ArrayList<>();
            if (name.equals("stdout")) {
                lines.add("entry point: " + driver.getEntryPoint());
                lines.add("arguments: " + driver.getEntryPointArguments());
            } else {
                lines.add("submit parameters: " + driver.getSparkSubmitParameters());
                request.getConfigurationOverrides().getConfigurations()
                        .forEach(item -> lines.add(item.getConfigItemKey() + "=" + item.getConfigItemValue()));
            }
            return lines;
        }
    }

    private final Map<String, Workspace> workspaces = new LinkedHashMap<>();
    private final Path store;
    private final long runMillis;
    private final HttpServer server;

    public ServerlessSparkService(int port, Path store, Reader seed, long runMillis) throws IOException {
        this.store = store;
        this.runMillis = runMillis;
        GSON.fromJson(seed, Seed.class).workspaces.forEach(ws -> workspaces.put(ws.workspaceId, ws));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = 8080;
        Path store = OSSClientBuilder.storeDir();
        Reader seed = new InputStreamReader(ServerlessSparkService.class.getResourceAsStream("/seed.json"), StandardCharsets.UTF_8);
        long runSeconds = 3;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--store": store = Paths.get(args[i + 1]); break;
                case "--seed": seed = Files.newBufferedReader(Paths.get(args[i + 1])); break;
                case "--run-seconds": runSeconds = Long.parseLong(args[i + 1]); break;
                default: throw new IllegalArgumentException("unknown option: " + args[i]);
            }
        }
        ServerlessSparkService service = new ServerlessSparkService(port, store, seed, runSeconds * 1000);
        System.out.println("service stand-in on localhost:" + service.port() + ", store " + store.toAbsolutePath());
    }

    /**
     * Any request is answered without checking a signature or credentials, unlike the real
     * service, which refuses calls that are not signed with a valid key.
     */
    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            String action = exchange.getRequestURI().getPath().substring(1);
            JsonObject message = new JsonObject();
            if (action.startsWith("ui/")) { // the webUI of a run: ui/<workspace>/<run>
                String[] parts = action.split("/");
                message.addProperty("workspaceId", parts[1]);
                message.addProperty("jobRunId", parts[2]);
                action = "GetJobRun";
            } else {
                message = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
            answer = answer(action, message);
        } catch (NoSuchElementException e) {
            status = 404;
            answer = e.getMessage();
        } catch (RuntimeException e) {
            status = 400;
            answer = e.toString();
        }
        byte[] bytes = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized Object answer(String action, JsonObject message) {
        JsonElement request = message.get("request");
        if (action.equals("ListWorkspaces")) {
            ListWorkspacesRequest listWorkspaces = GSON.fromJson(request, ListWorkspacesRequest.class);
            return new ListWorkspacesResponseBody().setWorkspaces(workspaces.values().stream()
                    .filter(ws -> listWorkspaces.getState() == null || listWorkspaces.getState().equals(ws.state))
                    .limit(listWorkspaces.getMaxResults() == null ? Long.MAX_VALUE : listWorkspaces.getMaxResults())
                    .map(ws -> new ListWorkspacesResponseBody.ListWorkspacesResponseBodyWorkspaces().setWorkspaceId(ws.workspaceId).setStorage(ws.storage))
                    .collect(Collectors.toList()));
        }
        Workspace ws = workspaces.get(text(message, "workspaceId"));
        if (ws == null) {
            throw new NoSuchElementException("unknown workspace: " + text(message, "workspaceId"));
        }
        switch (action) {
            case "StartJobRun":
                return new StartJobRunResponseBody().setJobRunId(start(ws, GSON.fromJson(request, StartJobRunRequest.class)).id);
            case "GetJobRun":
                return new GetJobRunResponseBody().setJobRun(view(run(ws, text(message, "jobRunId"))));
            case "CancelJobRun": {
                Run run = run(ws, text(message, "jobRunId"));
                if (!TERM_STATES.contains(run.state())) {
                    run.cancelled = true;
                }
                return new CancelJobRunResponseBody().setJobRunId(run.id);
            }
            case "ListJobRuns": {
                ListJobRunsRequest listJobRuns = GSON.fromJson(request, ListJobRunsRequest.class);
                List<Run> runs = ws.runs.values().stream()
                        .filter(run -> listJobRuns.getStates() == null || listJobRuns.getStates().contains(run.state()))
                        .collect(Collectors.toList());
                int from = listJobRuns.getNextToken() == null ? 0 : Integer.parseInt(listJobRuns.getNextToken());
                int max = listJobRuns.getMaxResults() == null ? 20 : listJobRuns.getMaxResults();
                int to = Math.min(runs.size(), from + max);
                return new ListJobRunsResponseBody()
                        .setJobRuns(runs.subList(from, to).stream().map(run -> new ListJobRunsResponseBody.ListJobRunsResponseBodyJobRuns()
                                .setJobRunId(run.id).setName(run.request.getName()).setCodeType(run.request.getCodeType()).setState(run.state()))
                                .collect(Collectors.toList()))
                        .setNextToken(to < runs.size() ? String.valueOf(to) : null)
                        .setMaxResults(max)
                        .setTotalCount(runs.size());
            }
            case "GetTemplate": {
                String bizId = GSON.fromJson(request, GetTemplateRequest.class).getTemplateBizId();
                return new GetTemplateResponseBody().setData(ws.templates.stream()
                        .filter(template -> bizId != null && bizId.equals(template.getBizId())).findFirst()
                        .or(() -> ws.templates.stream().filter(template -> Boolean.TRUE.equals(template.getIsDefault())).findFirst())
                        .orElse(new Template()));
            }
            case "ListTemplate":
                return new ListTemplateResponseBody().setData(ws.templates);
            case "ListLogContents": {
                ListLogContentsRequest listLogContents = GSON.fromJson(request, ListLogContentsRequest.class);
                String[] fileName = listLogContents.getFileName().split("/"); // <run>/stdout or <run>/stderr
                List<String> lines = run(ws, fileName[0]).log(fileName[1]);
                return new ListLogContentsResponseBody().setListLogContent(new ListLogContentsResponseBody.ListLogContentsResponseBodyListLogContent()
                        .setTotalLength(lines.size())
                        .setContents(lines.stream().skip(listLogContents.getOffset()).limit(listLogContents.getLength())
                                .map(line -> new ListLogContentsResponseBody.ListLogContentsResponseBodyListLogContentContents().setLineContent(line))
                                .collect(Collectors.toList())));
            }
            case "ListWorkspaceQueues": {
                String environment = GSON.fromJson(request, ListWorkspaceQueuesRequest.class).getEnvironment();
                return new ListWorkspaceQueuesResponseBody().setQueues(ws.queues.getOrDefault(environment, Collections.emptyList()).stream()
                        .map(queue -> new ListWorkspaceQueuesResponseBody.ListWorkspaceQueuesResponseBodyQueues().setQueueName(queue))
                        .collect(Collectors.toList()));
            }
            default:
                throw new NoSuchElementException("unknown action: " + action);
        }
    }

    private Run start(Workspace ws, StartJobRunRequest request) {
        for (Run run : ws.runs.values()) {
            if (request.getClientToken() != null && request.getClientToken().equals(run.request.getClientToken())) {
                return run;
            }
        }
        Run run = new Run();
        run.id = "jr-" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        run.workspaceId = ws.workspaceId;
        run.request = request;
        JobDriver.JobDriverSparkSubmit driver = request.getJobDriver().getSparkSubmit();
        if ("SQL".equals(request.getCodeType())) {
            int file = driver.getEntryPointArguments().indexOf("-f");
            run.inStore = file < 0 || inStore(driver.getEntryPointArguments().get(file + 1));
        } else {
            run.inStore = inStore(driver.getEntryPoint());
        }
        ws.runs.put(run.id, run);
        return run;
    }

    /** The service reads only objects of the store; a client's local path is not one. */
    private boolean inStore(String path) {
        return path != null && path.startsWith("oss://") && Files.isRegularFile(store.resolve(path.substring("oss://".length())));
    }

    private static String text(JsonObject message, String name) {
        JsonElement value = message.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private Run run(Workspace ws, String jobRunId) {
        Run run = ws.runs.get(jobRunId);
        if (run == null) {
            throw new NoSuchElementException("unknown job run: " + jobRunId);
        }
        return run;
    }

    private GetJobRunResponseBody.GetJobRunResponseBodyJobRun view(Run run) {
        return new GetJobRunResponseBody.GetJobRunResponseBodyJobRun()
                .setJobRunId(run.id)
                .setName(run.request.getName())
                .setCodeType(run.request.getCodeType())
                .setState(run.state())
                .setWebUI("http://localhost:" + port() + "/ui/" + run.workspaceId + "/" + run.id)
                .setSubmitTime(run.submitTime)
                .setLog(new GetJobRunResponseBody.GetJobRunResponseBodyJobRunLog()
                        .setDriverStdOut(run.id + "/stdout")
                        .setDriverStdError(run.id + "/stderr"));
    }
}
