// Replaces the Allure client library: the test plan of a job run.
package io.qameta.allure.ee.client;

import io.qameta.allure.ee.client.dto.TestCaseInfo;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface JobRunService {

    @GET("api/jobruns/{id}/testplan")
    Call<List<TestCaseInfo>> getTestPlan(@Path("id") Long jobRunId, @Query("selector") boolean selector);
}
