/*
 * Static helpers the plugin uses to lay out its meta and session directories inside a workspace,
 * read and expand build environment variables, name builds, form URLs and collect result files.
 * The path helpers chain together: the session directory sits inside the meta directory and holds
 * the finished marker file, and each call creates the directories it returns. Variable lookups go
 * through the plugin's alias list for a name and take the first usable value.
 */
package io.qameta.allure.jenkins.util;

import hudson.EnvVars;
import hudson.FilePath;
import hudson.model.Run;

import io.qameta.allure.ee.ci.JobRun;
import io.qameta.allure.jenkins.AllurePlugin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jenkins.model.Jenkins;

import org.apache.commons.lang3.StringUtils;
import org.jenkinsci.plugins.workflow.job.WorkflowRun;
import org.jenkinsci.plugins.workflow.multibranch.WorkflowMultiBranchProject;

public class AllureJenkinsUtils {

    private static final String SLASH = "/";
    private static final String DELIMITER = ",";
    private static final String MULTI_BRANCH_SEPARATOR = "%s > %s";

    private AllureJenkinsUtils() {
        throw new IllegalStateException("do not instance");
    }

    /**
     * Creates the meta directory under the workspace if it is absent, so callers can write into
     * the returned path straight away.
     */
    public static FilePath getAllureMetaPath(final FilePath workspace) throws IOException, InterruptedException {
        FilePath allureMetaPath = workspace.child(AllurePlugin.META_PATH);
        allureMetaPath.mkdirs();
        return allureMetaPath;
    }

    public static FilePath getAllureSessionPath(final FilePath workspace, final Long sessionId) throws IOException, InterruptedException {
        FilePath sessionPath = getAllureMetaPath(workspace).child(getSessionFileName(sessionId));
        sessionPath.mkdirs();
        return sessionPath;
    }

    public static FilePath getFinishedFilePath(final FilePath workspace,
                                               final Long sessionId) throws IOException, InterruptedException {
        return getAllureSessionPath(workspace, sessionId).child(AllurePlugin.FINISHED_FILE_NAME);
    }

    /**
     * For example, session id 42 gives session-42, and a null id gives session-null.
     */
    public static String getSessionFileName(final Long sessionId) {
        return String.format("session-%s", sessionId);
    }

    /**
     * Tries each alias of the name in order, skips unset or blank values, expands variable
     * references in the first remaining value and returns it. The result is empty when no alias
     * has a value.
     */
    public static Optional<String> getStringVariable(final String name, final EnvVars env) {
        return AllurePlugin.Environment.getAliases(name)
                .map(env::get)
                .filter(StringUtils::isNotBlank)
                .map(env::expand)
                .findFirst();
    }

    /**
     * Works like getStringVariable, but the expanded value must consist only of digits before it
     * is parsed. For example "12" gives 12, while "-1" or "1.5" is skipped and the next alias is
     * tried. A digit string too large for a long makes parseLong throw.
     */
    public static Optional<Long> getLongVariable(final String name, final EnvVars env) {
        return AllurePlugin.Environment.getAliases(name)
                .map(env::get)
                .filter(StringUtils::isNotBlank)
                .map(env::expand)
                .filter(StringUtils::isNumeric)
                .map(Long::parseLong)
                .findFirst();
    }

    public static Optional<String> expandValue(final String value, final EnvVars env) {
        return Optional.ofNullable(value).map(env::expand);
    }

    /**
     * Splits on commas, trims each part, drops parts that are empty after trimming and expands the
     * rest. For example " a, ,${X} " gives [a, value of X]. Null or blank input yields an empty
     * list.
     */
    public static List<String> expandValues(final String value, final EnvVars env) {
        List<String> splitted = Optional.ofNullable(value)
                .filter(StringUtils::isNotBlank)
                .map(line -> line.split(DELIMITER))
                .map(Arrays::asList)
                .orElseGet(ArrayList::new);
        return splitted.stream()
                .map(StringUtils::trimToNull)
                .filter(Objects::nonNull)
                .map(env::expand)
                .collect(Collectors.toList());
    }

    /**
     * Keeps only variables whose name and value are both non-blank and shorter than 256
     * characters.
     */
    public static Map<String, String> getEnvironment(final EnvVars env) {
        return env.entrySet().stream()
                .filter(entry -> isNotEmptyAndLess256Symbols(entry.getKey()))
                .filter(entry -> isNotEmptyAndLess256Symbols(entry.getValue()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * For a pipeline run inside a multibranch project, this joins the multibranch project's
     * display name with the branch job's name, for example "repo > main". Any other build gets the
     * job name alone.
     */
    public static String getBuildName(final Run<?, ?> build) {
        if (isMultiBranchProject(build)) {
            return String.format(MULTI_BRANCH_SEPARATOR,
                    build.getParent().getParent().getDisplayName(),
                    build.getParent().getName());
        }
        return build.getParent().getName();
    }

    /**
     * Has the same shape as getBuildName, but uses the branch job's display name instead of its
     * name.
     */
    public static String getBuildDisplayName(final Run<?, ?> build) {
        if (isMultiBranchProject(build)) {
            return String.format(MULTI_BRANCH_SEPARATOR,
                    build.getParent().getParent().getDisplayName(),
                    build.getParent().getDisplayName());

        }
        return build.getParent().getDisplayName();

    }

    /**
     * Returns true only for WorkflowRun builds whose job's parent is a WorkflowMultiBranchProject.
     */
    public static boolean isMultiBranchProject(final Run<?, ?> build) {
        if (build instanceof WorkflowRun) {
            return build.getParent().getParent() instanceof WorkflowMultiBranchProject;
        }
        return false;
    }

    /**
     * Returns an empty string when Jenkins is not running or the root URL is null. A trailing
     * slash is dropped so that relative paths can be joined with a single slash.
     */
    public static String getJenkinsBaseUrl() {
        return Optional.ofNullable(Jenkins.getInstance())
                .map(Jenkins::getRootUrl)
                .map(AllureJenkinsUtils::removeLastSlash)
                .orElse("");
    }

    /**
     * With no base URL this yields "/" followed by the relative path.
     */
    public static String getJenkinsRelativeUrl(final String relative) {
        return String.format("%s/%s", getJenkinsBaseUrl(), relative);
    }

    /**
     * Links to the job run page when the run has an id, and falls back to the launch page
     * otherwise. The endpoint's trailing slash is removed first so the path has exactly one
     * separator.
     */
    public static String getJobRunUrl(String endpoint, final JobRun jobRun) {
        if (Objects.nonNull(jobRun.getJobRunId())) {
            return String.format("%s/jobrun/%s", removeLastSlash(endpoint), jobRun.getJobRunId());
        } else {
            return String.format("%s/launch/%s", removeLastSlash(endpoint), jobRun.getLaunchId());
        }
    }

    /**
     * Collects all regular files found recursively under each directory. A directory that cannot
     * be walked contributes nothing.
     */
    public static List<Path> listFiles(final List<Path> directories) {
        return directories.stream()
                .flatMap(AllureJenkinsUtils::listFiles)
                .collect(Collectors.toList());
    }

    private static boolean isNotEmptyAndLess256Symbols(final String value) {
        return StringUtils.isNotBlank(value) && value.length() < 256;
    }

    private static String removeLastSlash(final String baseUrl) {
        // Removes at most one trailing slash.
        return baseUrl.endsWith(SLASH) ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    /**
     * An error raised while opening the walk is turned into an empty stream, so one bad directory
     * does not stop the others.
     */
    private static Stream<Path> listFiles(final Path path) {
        try {
            return Files.walk(path).filter(file -> Files.isRegularFile(file));
        } catch (Exception e) {
            return Stream.empty();
        }
    }
}
