// Replaces the Allure client library: the calls behind ServerClient, with the older upload API.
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

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ServerApi {

    @GET("api/account")
    Call<Account> getAccount();

    @GET("api/projects")
    Call<List<Project>> listProjects();

    @GET("api/projects/{projectId}/testcases")
    Call<Page<TestCase>> findTestCases(@Path("projectId") Long projectId,
                                       @Query("rql") String rql,
                                       @Query("page") int page,
                                       @Query("size") int size);

    @GET("api/jobruns/{id}/testplan")
    Call<List<TestCaseInfo>> getTestPlan(@Path("id") Long jobRunId, @Query("selector") boolean selector);

    @GET("api/projects/{projectId}/jobruns/{id}")
    Call<ExternalRunResponse> getJobRun(@Path("projectId") Long projectId, @Path("id") Long jobRunId);

    @GET("api/jobruns")
    Call<ExternalRunResponse> getJobRun(@Query("projectId") Long projectId,
                                        @Query("jobUid") String jobUid,
                                        @Query("jobRunUid") String jobRunUid);

    @POST("api/jobruns/start")
    Call<ExternalRunResponse> startJobRun(@Body ExternalRunStartRequest request);

    @POST("api/jobruns/stop")
    Call<ExternalRunResponse> stopJobRun(@Body ExternalRunStopRequest request);

    @POST("api/sessions")
    Call<TestSessionResponse> createSession(@Body JobRunSessionRequest request);

    @Multipart
    @POST("api/sessions/{id}/files")
    Call<ResponseBody> uploadFiles(@Path("id") Long sessionId, @Part List<MultipartBody.Part> files);

    @POST("api/sessions/{id}/close")
    Call<ResponseBody> closeSession(@Path("id") Long sessionId);
}
