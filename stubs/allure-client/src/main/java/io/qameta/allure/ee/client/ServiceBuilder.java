// Replaces the Allure client library: builds the retrofit services that talk to an Allure server.
package io.qameta.allure.ee.client;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Objects;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class ServiceBuilder {

    /**
     * Maps the dto classes through their fields, so they need no accessors for the wire.
     */
    public static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final String endpoint;
    private boolean insecure;
    private String token;
    private int retryCount;

    public ServiceBuilder(final String endpoint) {
        this.endpoint = endpoint;
    }

    public ServiceBuilder insecure(final boolean insecure) {
        this.insecure = insecure;
        return this;
    }

    public ServiceBuilder authToken(final String token) {
        this.token = token;
        return this;
    }

    public ServiceBuilder retryCount(final int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public <T> T create(final Class<T> service) {
        final OkHttpClient.Builder client = new OkHttpClient.Builder()
                .addInterceptor(this::authorize)
                .addInterceptor(this::retry);
        if (insecure) {
            trustAll(client);
        }
        final String baseUrl = endpoint.endsWith("/") ? endpoint : endpoint + "/";
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client.build())
                .addConverterFactory(JacksonConverterFactory.create(MAPPER))
                .build()
                .create(service);
    }

    private Response authorize(final Interceptor.Chain chain) throws IOException {
        final Request.Builder request = chain.request().newBuilder();
        if (Objects.nonNull(token)) {
            request.header("Authorization", "Bearer " + token);
        }
        return chain.proceed(request.build());
    }

    private Response retry(final Interceptor.Chain chain) throws IOException {
        IOException failure = null;
        for (int attempt = 0; attempt <= retryCount; attempt++) {
            try {
                return chain.proceed(chain.request());
            } catch (IOException e) {
                failure = e;
            }
        }
        throw failure;
    }

    private static void trustAll(final OkHttpClient.Builder client) {
        final X509TrustManager trustManager = new X509TrustManager() {
            @Override
            public void checkClientTrusted(final X509Certificate[] chain, final String authType) {
                // any certificate is accepted
            }

            @Override
            public void checkServerTrusted(final X509Certificate[] chain, final String authType) {
                // any certificate is accepted
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            final SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{trustManager}, new SecureRandom());
            client.sslSocketFactory(context.getSocketFactory(), trustManager)
                    .hostnameVerifier((host, session) -> true);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Can't disable certificate checks", e);
        }
    }
}
