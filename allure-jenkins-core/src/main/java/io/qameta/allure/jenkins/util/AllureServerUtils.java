/*
 * Creates clients for an Allure server from a stored server configuration. Each client factory
 * starts from the same service builder, which sets the endpoint, token, SSL validation and a retry
 * count. createAllureOperations also queries the version the server reports, and uses it to choose
 * between the older single-client operations and the newer per-service operations. The directory
 * watcher factory copies the configuration's upload tuning values onto a new watcher.
 */
package io.qameta.allure.jenkins.util;

import io.qameta.allure.ee.ci.AllureOperations;
import io.qameta.allure.ee.ci.AllureOperationsV1;
import io.qameta.allure.ee.ci.AllureOperationsV2;
import io.qameta.allure.ee.client.DirectoryWatcher;
import io.qameta.allure.ee.client.JobRunService;
import io.qameta.allure.ee.client.ReportService;
import io.qameta.allure.ee.client.ServerApi;
import io.qameta.allure.ee.client.ServerClient;
import io.qameta.allure.ee.client.ServiceBuilder;
import io.qameta.allure.ee.client.TestCaseService;
import io.qameta.allure.ee.client.UploadService;
import io.qameta.allure.ee.client.dto.ServiceBuild;
import io.qameta.allure.ee.client.dto.ServiceInfo;
import io.qameta.allure.jenkins.config.AllureServerConfig;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.maven.artifact.versioning.ComparableVersion;

import retrofit2.Response;

public final class AllureServerUtils {

    private static final int RETRY_COUNT = 3;
    /**
     * Servers reporting a version below this one get the V1 operations.
     */
    private static final ComparableVersion BREAKING_UPLOAD_API_VERSION = new ComparableVersion("3.134.0");

    private AllureServerUtils() {
        throw new IllegalStateException("do not instance");
    }

    /**
     * The version check makes a network call on every invocation. When the version is unknown (the
     * request failed, the status was not successful, the body was missing or the build is a
     * SNAPSHOT), V2 is chosen. For example, 3.120.0 compares below 3.134.0 and gets V1, while
     * 3.134.0 itself gets V2.
     */
    public static AllureOperations createAllureOperations(final AllureServerConfig config) {
        final ServiceBuilder builder = createServiceBuilder(config);
        final Optional<ComparableVersion> currentVersion = getVersion(builder.create(ReportService.class));

        if (currentVersion.isPresent() && currentVersion.get().compareTo(BREAKING_UPLOAD_API_VERSION) < 0) {
            return new AllureOperationsV1(new ServerClient(builder.create(ServerApi.class)));
        }

        return new AllureOperationsV2(
                builder.create(TestCaseService.class),
                builder.create(JobRunService.class),
                builder.create(UploadService.class)
        );
    }

    public static ServerClient createDefaultClient(final AllureServerConfig config) {
        return new ServerClient(createServiceBuilder(config).create(ServerApi.class));
    }

    public static DirectoryWatcher createDefaultDirectoryWatcher(final AllureServerConfig config) {
        final DirectoryWatcher watcher = new DirectoryWatcher();
        watcher.setMaxDepth(config.getMaxDepth());
        watcher.setBatchSize(config.getBatchSize());
        // The interval values from the configuration are treated as seconds.
        watcher.setProcessInterval(config.getProcessInterval(), TimeUnit.SECONDS);
        watcher.setIndexInterval(config.getIndexInterval(), TimeUnit.SECONDS);
        watcher.setUploadThreadsCount(config.getThreadsCount());
        watcher.setDelayInterval(config.getDelayInterval(), TimeUnit.SECONDS);
        return watcher;
    }

    /**
     * Any exception, including a network failure, becomes an empty result, so operation creation
     * never fails on the version check.
     */
    private static Optional<ComparableVersion> getVersion(final ReportService service) {
        try {
            final Response<ServiceInfo> response = service.getInfo().execute();
            if (response.isSuccessful()) {
                // SNAPSHOT versions are treated as unknown, which leads the caller to V2.
                return Optional.ofNullable(response.body())
                        .map(ServiceInfo::getBuild)
                        .map(ServiceBuild::getVersion)
                        .filter(version -> !version.endsWith("SNAPSHOT"))
                        .map(ComparableVersion::new);
            }
            return Optional.empty();
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    private static ServiceBuilder createServiceBuilder(final AllureServerConfig config) {
        // SSL validation is turned off only when the flag is explicitly FALSE; a null flag keeps
        // validation on.
        return new ServiceBuilder(config.getEndpoint())
                .insecure(Boolean.FALSE.equals(config.getEnableSslValidation()))
                .authToken(config.getToken())
                .retryCount(RETRY_COUNT);
    }
}
