/*
 * Describes the CI build to the server operations: the project and launch, the job and job run
 * with their uids, URLs and parameters, session variables, and whether the build is a child run.
 */
package io.qameta.allure.ee.ci;

import java.util.List;
import java.util.Map;

/**
 * What the CI build tells the Allure server about itself.
 */
public interface AllureContext {

    Long getProjectId();

    Long getLaunchId();

    String getLaunchName();

    List<String> getLaunchTags();

    String getCiUrl();

    String getCiType();

    String getJobUid();

    String getJobName();

    String getJobUrl();

    Map<String, String> getJobParameters();

    /**
     * When non-null, V1 getJobRun looks the run up by this id instead of by job uid and job run
     * uid.
     */
    Long getJobRunId();

    String getJobRunName();

    String getJobRunUid();

    String getJobRunUrl();

    boolean isJobRunChild();

    Map<String, String> getJobRunParameters();

    Map<String, String> getSessionVariables();
}
