// Replaces the Allure client library: the server's report information.
package io.qameta.allure.ee.client;

import io.qameta.allure.ee.client.dto.ServiceInfo;

import retrofit2.Call;
import retrofit2.http.GET;

public interface ReportService {

    @GET("api/info")
    Call<ServiceInfo> getInfo();
}
