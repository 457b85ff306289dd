// Replaces the Allure client library: test case search.
package io.qameta.allure.ee.client;

import io.qameta.allure.ee.client.dto.Page;
import io.qameta.allure.ee.client.dto.TestCase;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface TestCaseService {

    @GET("api/projects/{projectId}/testcases")
    Call<Page<TestCase>> findByRql(@Path("projectId") Long projectId,
                                   @Query("rql") String rql,
                                   @Query("page") int page,
                                   @Query("size") int size);
}
