/*
 * Checks that a build action files each upload session under its launch id and takes its icon from
 * the upload status. The icon is green when all indexed results were processed without errors, and
 * red when errors were counted or the upload failed.
 */
package io.qameta.allure.jenkins;

import hudson.model.Hudson;

import io.qameta.allure.ee.ci.UploadSession;
import io.qameta.allure.jenkins.callable.UploadResultsCallable.UploadStatus;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AllureBuildActionTest {

    @TempDir
    File home;

    @Test
    void aSessionWithErrorsOrAFailedUploadShowsTheFailureIcon() {
        new Hudson(home, "http://ci/");
        final AllureBuildAction action = new AllureBuildAction("http://allure/jobrun/3");
        // Launch 1 indexed 2 and processed 2 with no errors, so it is the one expected to stay
        // green; launch 2 counts an error and launch 3 a failed upload.
        action.setUploadStatus(session(1L, 10L), new UploadStatus().setIndexed(2).setProcessed(2));
        action.setUploadStatus(session(2L, 11L), new UploadStatus().setIndexed(2).setProcessed(1).setErrors(1));
        action.setUploadStatus(session(3L, 12L), new UploadStatus().setFailed(true));

        assertEquals(Hudson.RESOURCE_PATH + "/images/16x16/green.gif", action.getSessions().get(1L).getStatusIconPath());
        assertEquals(Hudson.RESOURCE_PATH + "/images/16x16/red.gif", action.getSessions().get(2L).getStatusIconPath());
        assertEquals(Hudson.RESOURCE_PATH + "/images/16x16/red.gif", action.getSessions().get(3L).getStatusIconPath());
        // Sessions are keyed by launch id, so key 2 returns the session whose own id is 11.
        assertEquals(11L, action.getSessions().get(2L).getSessionId());
    }

    private static UploadSession session(final Long launchId, final Long sessionId) {
        return new UploadSession().setLaunchId(launchId).setJobRunId(3L).setSessionId(sessionId);
    }
}
