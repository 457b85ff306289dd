/*
 * Creates the clients that talk to an Allure server from a stored server config. Every client
 * starts from a service builder carrying the endpoint, auth token, retry count and SSL setting.
 * When building upload operations, the server is first asked for its version, and the older or
 * newer upload API is chosen from the answer. The directory watcher is configured separately, from
 * the config's batching, depth, interval and thread settings.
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

    /**
     * Passed to every service builder as its retry count.
     */
    private static final int RETRY_COUNT = 3;

    /**
     * Servers reporting a version below this one get the older upload API.
     */
    private static final ComparableVersion BREAKING_UPLOAD_API_VERSION = new ComparableVersion("3.134.0");

    private AllureServerUtils() {
        throw new IllegalStateException("do not instance");
    }

    public static AllureOperations createAllureOperations(final AllureServerConfig config) {
        final ServiceBuilder builder = createServiceBuilder(config);
        // One service builder serves both the version probe and the chosen operations, so both use
        // the same endpoint, token and SSL setting.
        final Optional<ComparableVersion> currentVersion = getVersion(builder.create(ReportService.class));

        // Example: "3.120.1" compares below 3.134.0 and gets the V1 operations; "3.134.0" compares
        // equal, not below, so it gets V2.
        if (currentVersion.isPresent() && currentVersion.get().compareTo(BREAKING_UPLOAD_API_VERSION) < 0) {
            return new AllureOperationsV1(new ServerClient(builder.create(ServerApi.class)));
        } else {
            // Also reached when the version is unknown, so a server that cannot be probed is
            // treated as new.
            return new AllureOperationsV2(builder.create(TestCaseService.class),
                    builder.create(JobRunService.class),
                    builder.create(UploadService.class));
        }
    }

    public static ServerClient createDefaultClient(final AllureServerConfig config) {
        return new ServerClient(createServiceBuilder(config).create(ServerApi.class));
    }

    public static DirectoryWatcher createDefaultDirectoryWatcher(final AllureServerConfig config) {
        final DirectoryWatcher watcher = new DirectoryWatcher();
        watcher.setMaxDepth(config.getMaxDepth());
        watcher.setBatchSize(config.getBatchSize());
        // All intervals from the config are read as seconds.
        watcher.setProcessInterval(config.getProcessInterval(), TimeUnit.SECONDS);
        watcher.setIndexInterval(config.getIndexInterval(), TimeUnit.SECONDS);
        watcher.setUploadThreadsCount(config.getThreadsCount());
        watcher.setDelayInterval(config.getDelayInterval(), TimeUnit.SECONDS);
        return watcher;
    }

    /**
     * Returns empty when the request fails or throws, the body or version is missing, or the
     * version ends in "SNAPSHOT", since such a build cannot be placed against the breaking
     * version.
     */
    private static Optional<ComparableVersion> getVersion(final ReportService service) {
        try {
            final Response<ServiceInfo> response = service.getInfo().execute();
            if (response.isSuccessful()) {
                return Optional.ofNullable(response.body())
                        .map(ServiceInfo::getBuild)
                        .map(ServiceBuild::getVersion)
                        .filter(version -> !version.endsWith("SNAPSHOT"))
                        .map(ComparableVersion::new);
            }
        } catch (Exception e) {
            // version unknown, fall back to the latest API
        }

        return Optional.empty();
    }

    private static ServiceBuilder createServiceBuilder(final AllureServerConfig config) {
        // SSL validation is turned off only when the setting is exactly false; a null setting
        // keeps it on.
        return new ServiceBuilder(config.getEndpoint())
                .insecure(Boolean.FALSE.equals(config.getEnableSslValidation()))
                .authToken(config.getToken())
                .retryCount(RETRY_COUNT);
    }

}
