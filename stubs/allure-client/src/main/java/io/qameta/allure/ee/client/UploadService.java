// Replaces the Allure client library: job runs and upload sessions of the newer upload API.
package io.qameta.allure.ee.client;

import io.qameta.allure.ee.client.dto.ExternalRunResponse;
import io.qameta.allure.ee.client.dto.ExternalRunStartRequest;
import io.qameta.allure.ee.client.dto.ExternalRunStopRequest;
import io.qameta.allure.ee.client.dto.JobRunSessionRequest;
import io.qameta.allure.ee.client.dto.TestSessionResponse;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface UploadService {

    @GET("api/projects/{projectId}/jobruns/{id}")
    Call<ExternalRunResponse> getJobRunByID(@Path("projectId") Long projectId, @Path("id") Long jobRunId);

    @GET("api/jobruns")
    Call<ExternalRunResponse> getJobRunByUID(@Query("projectId") Long projectId,
                                             @Query("jobUid") String jobUid,
                                             @Query("jobRunUid") String jobRunUid);

    @POST("api/jobruns/start")
    Call<ExternalRunResponse> startJobRun(@Body ExternalRunStartRequest request);

    @POST("api/jobruns/stop")
    Call<ExternalRunResponse> stopJobRun(@Body ExternalRunStopRequest request);

    @POST("api/sessions")
    Call<TestSessionResponse> createSession(@Body JobRunSessionRequest request);

    @Multipart
    @POST("api/upload")
    Call<ResponseBody> uploadFiles(@Part("sessionId") RequestBody sessionId, @Part List<MultipartBody.Part> files);
}
