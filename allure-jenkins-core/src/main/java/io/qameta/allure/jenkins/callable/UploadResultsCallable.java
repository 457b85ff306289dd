/*
 * Runs on the agent against the workspace: it watches the configured result directories, uploads
 * each batch of files the watcher reports to the server session, and polls until a finished marker
 * file exists in the session's meta directory. Then it stops the watcher, writes the marker, and
 * saves file counts as a JSON status file in that directory. The collected log text is written
 * there too, from the finally block. Files already present at start are skipped unless
 * indexExistingFiles is true.
 */
package io.qameta.allure.jenkins.callable;

import com.fasterxml.jackson.databind.ObjectMapper;

import hudson.remoting.VirtualChannel;

import io.qameta.allure.ee.ci.AllureOperations;
import io.qameta.allure.ee.ci.OperationResult;
import io.qameta.allure.ee.ci.UploadSession;
import io.qameta.allure.ee.client.DirectoryWatcher;
import io.qameta.allure.jenkins.AllurePlugin;
import io.qameta.allure.jenkins.AllurePluginException;
import io.qameta.allure.jenkins.config.AllureServerConfig;
import io.qameta.allure.jenkins.util.AllureJenkinsUtils;
import io.qameta.allure.jenkins.util.AllureServerUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import jenkins.MasterToSlaveFileCallable;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Callable that uploads results into the allure server.
 */
public class UploadResultsCallable extends MasterToSlaveFileCallable<UploadResultsCallable.UploadStatus> {

    private static final DateTimeFormatter LOG_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * A StringBuffer, whose appends are synchronized, so log can be called from upload callbacks
     * and from invoke without mixing characters within a line; the text is written to the log file
     * at the end of invoke.
     */
    private final StringBuffer logger;
    private final AllureServerConfig config;
    private final boolean indexExistingFiles;
    private final UploadSession session;
    private final List<String> results;

    public UploadResultsCallable(
            final UploadSession session,
            final boolean indexExistingFiles,
            final List<String> results,
            final AllureServerConfig config) {
        this.indexExistingFiles = indexExistingFiles;
        this.logger = new StringBuffer();
        this.session = session;
        this.results = results;
        this.config = config;
    }

    @Override
    public UploadStatus invoke(final File workspace,
                               final VirtualChannel channel) throws IOException {
        final DirectoryWatcher directoryWatcher = AllureServerUtils.createDefaultDirectoryWatcher(config);
        final AllureOperations operations = AllureServerUtils.createAllureOperations(config);

        final Path output = workspace.toPath();

        // Entries in results become paths under the workspace, and each one is watched for new
        // files.
        final List<Path> indexedPath = getResultsPath(output);

        // When existing files are skipped, a snapshot of everything already in the result
        // directories is taken before watching starts; otherwise the list is empty and the ignored
        // count is 0.
        final List<Path> ignoredFiles = ignoreExistingFiles()
                ? AllureJenkinsUtils.listFiles(indexedPath) : new ArrayList<>();

        // Created before the try block so the finally block always has a directory to write the
        // log into.
        final Path meta = getAllureMetaDirectory(output, session.getSessionId());

        try {
            // skip the files that already existed
            directoryWatcher.setIgnoredFiles(ignoredFiles);
            // start watching the given directories
            directoryWatcher.watch(
                    files -> safeUploadFiles(session, files, operations),
                    indexedPath.toArray(new Path[0])
            );

            // Polls once a second with no timeout; nothing in this class creates the marker before
            // this loop ends. An interrupt during sleep lands in the catch block and produces a
            // failed status.
            while (isUploadNotFinished(output, session.getSessionId())) {
                Thread.sleep(TimeUnit.SECONDS.toMillis(1));
            }
            // The orderly shutdown comes first so pending uploads can finish, waiting up to 60
            // minutes, before the counts below are read.
            directoryWatcher.shutdown();
            directoryWatcher.awaitTermination(60, TimeUnit.MINUTES);
            // Overwrites the marker with the text "true".
            updateFinishedFile(output, session.getSessionId());

            // The counts are read only after termination. For example, with 2 old files skipped
            // and 5 new files watched and uploaded, ignored is 2 and indexed is 5.
            final UploadStatus status = new UploadStatus()
                    .setIgnored(ignoredFiles.size())
                    .setIndexed(directoryWatcher.getIndexedFiles().size())
                    .setProcessed(directoryWatcher.getProcessedFiles().size())
                    .setErrors(directoryWatcher.getErrors().size());
            Files.write(meta.resolve(AllurePlugin.STATUS_FILE_NAME), new ObjectMapper().writeValueAsBytes(status));
            return status;
        } catch (Exception e) {
            log("Uploading error: %s", ExceptionUtils.getStackTrace(e));
            // Only the ignored count and the failure flag are set here; indexed, processed and
            // errors stay 0, and no status file is written.
            return new UploadStatus().setIgnored(ignoredFiles.size()).setFailed(true);
        } finally {
            Files.write(meta.resolve(AllurePlugin.LOG_FILE_NAME), logger.toString().getBytes(StandardCharsets.UTF_8));
            // Runs on both success and failure. After a normal shutdown it only ensures that no
            // watcher threads remain.
            directoryWatcher.shutdownNow();
        }
    }

    private boolean ignoreExistingFiles() {
        return !indexExistingFiles;
    }

    /**
     * Drops files that were deleted between detection and upload. An unsuccessful server result
     * becomes an exception, so every failure is logged with its duration and then rethrown,
     * wrapped, to the watcher.
     */
    private void safeUploadFiles(final UploadSession session,
                                 final List<Path> files,
                                 final AllureOperations operations) {
        final long start = System.currentTimeMillis();
        try {
            log("Uploading for [%s] files started...", files.size());
            final List<Path> existing = files.stream().filter(Files::exists).collect(Collectors.toList());
            final OperationResult<Void> operationResult = operations.uploadFiles(session, existing);
            if (operationResult.isUnsuccessful()) {
                throw new AllurePluginException(operationResult.getErrorMessage());
            }
            log("Uploading finished in [%s ms] successfully...", System.currentTimeMillis() - start);
        } catch (Exception e) {
            final String error = ExceptionUtils.getStackTrace(e);
            log("Uploading finished in [%s ms] with error: %s", System.currentTimeMillis() - start, error);
            throw new AllurePluginException("Can't upload files", e);
        }
    }

    private List<Path> getResultsPath(final Path output) {
        return results.stream()
                .map(output::resolve)
                .collect(Collectors.toList());
    }

    /**
     * Resolves the marker path on each poll, and this also recreates the meta directory if it is
     * missing.
     */
    private boolean isUploadNotFinished(final Path basePath, final Long id) throws IOException {
        return Files.notExists(getFinishedFilePath(basePath, id));
    }

    private void updateFinishedFile(final Path basePath, final Long id) throws IOException {
        Files.write(getFinishedFilePath(basePath, id), Boolean.TRUE.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The directory is named by getSessionFileName for the session id. Creating it is idempotent,
     * so repeated calls are harmless.
     */
    private Path getAllureMetaDirectory(final Path basePath, final Long id) throws IOException {
        final Path uploadMeta = basePath.resolve(AllurePlugin.META_PATH).resolve(AllureJenkinsUtils.getSessionFileName(id));
        Files.createDirectories(uploadMeta);
        return uploadMeta;
    }

    private Path getFinishedFilePath(final Path basePath, final Long id) throws IOException {
        return getAllureMetaDirectory(basePath, id).resolve(AllurePlugin.FINISHED_FILE_NAME);
    }

    /**
     * Produces lines such as "[<time>] [<thread id>] Uploading for [3] files started...", where
     * time uses LOG_DATE_FORMAT with milliseconds.
     */
    private void log(final String text, final Object... args) {
        final String message = String.format(text, args);
        final String time = LOG_DATE_FORMAT.format(LocalDateTime.now());
        logger.append(String.format("[%s] [%s] %s", time, Thread.currentThread().getId(), message)).append("\n");
    }

    /**
     * Data class that contains information about uploading process.
     */
    public static class UploadStatus implements Serializable {
        /**
         * Serializable so the status can travel back from the agent. The getters also let Jackson
         * write it as the status file.
         */
        private int ignored;
        private int indexed;
        private int errors;
        private int processed;
        /**
         * Stays false unless invoke catches an exception.
         */
        private boolean failed;

        public UploadStatus() {
            this.ignored = 0;
            this.indexed = 0;
            this.processed = 0;
            this.errors = 0;
        }

        public int getIgnored() {
            return ignored;
        }

        /**
         * Each setter returns this, so invoke can build the status in one chained expression.
         */
        public UploadStatus setIgnored(final int ignored) {
            this.ignored = ignored;
            return this;
        }

        public int getIndexed() {
            return indexed;
        }

        public UploadStatus setIndexed(final int indexed) {
            this.indexed = indexed;
            return this;
        }

        public int getErrors() {
            return errors;
        }

        public UploadStatus setErrors(final int errors) {
            this.errors = errors;
            return this;
        }

        public int getProcessed() {
            return processed;
        }

        public UploadStatus setProcessed(final int processed) {
            this.processed = processed;
            return this;
        }

        public boolean isFailed() {
            return failed;
        }

        public UploadStatus setFailed(final boolean failed) {
            this.failed = failed;
            return this;
        }
    }
}
