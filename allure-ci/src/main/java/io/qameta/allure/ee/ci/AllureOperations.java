/*
 * Defines the calls a build makes, in the order the tests use them: start or join a job run, open
 * an upload session for it, upload files, stop the session, then stop the job run. Each call
 * returns an OperationResult instead of throwing for a server-side error.
 */
package io.qameta.allure.ee.ci;

import io.qameta.allure.ee.client.dto.TestCaseInfo;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/**
 * The calls that a CI build makes to the Allure server.
 */
public interface AllureOperations {

    OperationResult<JobRun> getJobRun(AllureContext context) throws IOException;

    OperationResult<JobRun> startJobRun(AllureContext context) throws IOException;

    OperationResult<UploadSession> startUploadSession(JobRun jobRun, AllureContext context) throws IOException;

    OperationResult<Void> uploadFiles(UploadSession session, List<Path> files) throws IOException;

    OperationResult<Void> stopUploadSession(UploadSession session, AllureContext context) throws IOException;

    OperationResult<Void> stopJobRun(JobRun run, JobRunStatus status, AllureContext context) throws IOException;

    /**
     * Plan of the job run the session belongs to.
     */
    OperationResult<List<TestCaseInfo>> getTestPlan(UploadSession session) throws IOException;

    /**
     * Searches the project's test cases with a filter expression.
     */
    OperationResult<List<TestCaseInfo>> getTestPlan(Long projectId, String filter) throws IOException;
}
