package io.qameta.allure.ee.ci;

/**
 * The status a job run is stopped with.
 */
public enum JobRunStatus {
    PASSED
}
