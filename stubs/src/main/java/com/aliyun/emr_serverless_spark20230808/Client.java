// Stand-in for the service client package: each call goes over HTTP to the service stand-in at
// the Config's endpoint, as JSON; an answer other than 200 throws.
package com.aliyun.emr_serverless_spark20230808;

import com.aliyun.emr_serverless_spark20230808.models.*;
import com.aliyun.teaopenapi.models.Config;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

public class Client {
    private final Gson gson = new Gson();
    private final HttpClient http = HttpClient.newHttpClient();
    private final Config config;

    /**
     * This only keeps the config. The SDK's Client checks the config and sets up endpoint and
     * credential handling, and none of that happens here.
     */
    public Client(Config config) throws Exception {
        this.config = config;
    }

    public StartJobRunResponse startJobRun(String workspaceId, StartJobRunRequest request) throws Exception {
        return new StartJobRunResponse().setBody(call("StartJobRun", workspaceId, null, request, StartJobRunResponseBody.class));
    }

    public GetJobRunResponse getJobRun(String workspaceId, String jobRunId, GetJobRunRequest request) throws Exception {
        return new GetJobRunResponse().setBody(call("GetJobRun", workspaceId, jobRunId, request, GetJobRunResponseBody.class));
    }

    public CancelJobRunResponse cancelJobRun(String workspaceId, String jobRunId, CancelJobRunRequest request) throws Exception {
        return new CancelJobRunResponse().setBody(call("CancelJobRun", workspaceId, jobRunId, request, CancelJobRunResponseBody.class));
    }

    public ListJobRunsResponse listJobRuns(String workspaceId, ListJobRunsRequest request) throws Exception {
        return new ListJobRunsResponse().setBody(call("ListJobRuns", workspaceId, null, request, ListJobRunsResponseBody.class));
    }

    public GetTemplateResponse getTemplate(String workspaceId, GetTemplateRequest request) throws Exception {
        return new GetTemplateResponse().setBody(call("GetTemplate", workspaceId, null, request, GetTemplateResponseBody.class));
    }

    public ListTemplateResponse listTemplate(String workspaceId, ListTemplateRequest request) throws Exception {
        return new ListTemplateResponse().setBody(call("ListTemplate", workspaceId, null, request, ListTemplateResponseBody.class));
    }

    public ListLogContentsResponse listLogContents(String workspaceId, ListLogContentsRequest request) throws Exception {
        return new ListLogContentsResponse().setBody(call("ListLogContents", workspaceId, null, request, ListLogContentsResponseBody.class));
    }

    public ListWorkspaceQueuesResponse listWorkspaceQueues(String workspaceId, ListWorkspaceQueuesRequest request) throws Exception {
        return new ListWorkspaceQueuesResponse().setBody(call("ListWorkspaceQueues", workspaceId, null, request, ListWorkspaceQueuesResponseBody.class));
    }

    public ListWorkspacesResponse listWorkspaces(ListWorkspacesRequest request) throws Exception {
        return new ListWorkspacesResponse().setBody(call("ListWorkspaces", null, null, request, ListWorkspacesResponseBody.class));
    }

    private <T> T call(String action, String workspaceId, String jobRunId, Object request, Class<T> bodyType) throws Exception {
        JsonObject message = new JsonObject();
        message.addProperty("workspaceId", workspaceId);
        message.addProperty("jobRunId", jobRunId);
        message.add("request", gson.toJsonTree(request));
        HttpRequest httpRequest = HttpRequest.newBuilder(URI.create("http://" + config.getEndpoint() + "/" + action))
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(message))).build();
        HttpResponse<String> response = http.send(httpRequest, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            throw new Exception(action + " failed with status " + response.statusCode() + ": " + response.body());
        }
        return gson.fromJson(response.body(), bodyType);
    }
}
