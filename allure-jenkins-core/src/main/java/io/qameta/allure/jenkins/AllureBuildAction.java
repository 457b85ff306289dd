/*
 * Records, for one Jenkins build, the outcome of each Allure TestOps upload session and shows it
 * as a build badge. Callers report a finished upload through setUploadStatus, which turns the
 * upload counters into a SessionStatus keyed by launch id. Views read these back through
 * getSessions and each status icon path. The badge links to the launch URL given at construction.
 */
package io.qameta.allure.jenkins;

import hudson.model.BuildBadgeAction;
import hudson.model.Hudson;

import io.qameta.allure.ee.ci.UploadSession;
import io.qameta.allure.jenkins.callable.UploadResultsCallable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class AllureBuildAction implements BuildBadgeAction {

    /**
     * Returned by getUrlName, so Jenkins uses it as this action's link target.
     */
    private final String launchUrl;
    /**
     * Holds one entry per launch id; a later report for the same launch replaces the earlier one.
     */
    private final Map<Long, SessionStatus> sessions;

    public AllureBuildAction(final String launchUrl) {
        this.launchUrl = launchUrl;
        this.sessions = new HashMap<>();
    }

    @Override
    public String getIconFileName() {
        return AllurePlugin.getIconFilename();
    }

    @Override
    public String getDisplayName() {
        return "Allure TestOps";
    }

    public void setUploadStatus(final UploadSession session,
                                final UploadResultsCallable.UploadStatus uploadStatus) {
        // An upload counts as failed when any file errored, even if the upload itself reported no
        // failure. For example, 3 errors with isFailed false still give a red icon.
        final boolean failed = uploadStatus.getErrors() > 0 || uploadStatus.isFailed();
        final SessionStatus sessionStatus = new SessionStatus(
                session.getLaunchId(), session.getJobRunId(), session.getSessionId()
        ).setIgnored(uploadStatus.getIgnored())
                .setIndexed(uploadStatus.getIndexed())
                .setProcessed(uploadStatus.getProcessed())
                .setErrors(uploadStatus.getErrors())
                .setFailed(failed);
        // Keyed only by launch id, so for two sessions of the same launch only the last reported
        // status is kept.
        sessions.put(session.getLaunchId(), sessionStatus);
    }

    public Map<Long, SessionStatus> getSessions() {
        // Returns the live map, not a copy, so changes made through it show in this action.
        return sessions;
    }

    public String getJenkinsResourcePath() {
        return Hudson.RESOURCE_PATH;
    }

    @Override
    public String getUrlName() {
        return launchUrl;
    }

    /**
     * Per-session counters with fluent setters that return this, so a status can be built in one
     * chained expression.
     */
    public class SessionStatus implements Serializable {

        private long launchId;
        private long jobRunId;
        private long sessionId;
        private int ignored;
        private int indexed;
        private int errors;
        private int processed;
        /**
         * Stays null until setFailed is called; setUploadStatus always calls it.
         */
        private String statusIconPath;

        public SessionStatus(final long launchId,
                             final long jobRunId,
                             final long sessionId) {
            this.launchId = launchId;
            this.jobRunId = jobRunId;
            this.sessionId = sessionId;
            this.ignored = 0;
            this.indexed = 0;
            this.processed = 0;
            this.errors = 0;
        }


        public long getLaunchId() {
            return launchId;
        }

        public long getJobRunId() {
            return jobRunId;
        }

        public long getSessionId() {
            return sessionId;
        }

        public int getIgnored() {
            return ignored;
        }

        public SessionStatus setIgnored(final int ignored) {
            this.ignored = ignored;
            return this;
        }

        public int getIndexed() {
            return indexed;
        }

        public SessionStatus setIndexed(final int indexed) {
            this.indexed = indexed;
            return this;
        }

        public int getErrors() {
            return errors;
        }

        public SessionStatus setErrors(final int errors) {
            this.errors = errors;
            return this;
        }

        public int getProcessed() {
            return processed;
        }

        public SessionStatus setProcessed(final int processed) {
            this.processed = processed;
            return this;
        }

        public SessionStatus setFailed(final boolean failed) {
            // Chooses between the two stock Jenkins 16x16 ball images under the Jenkins resource
            // path.
            final String icon = failed ? "red.gif" : "green.gif";
            this.statusIconPath = String.format("%s/images/16x16/%s", Hudson.RESOURCE_PATH, icon);
            return this;
        }

        public String getStatusIconPath() {
            return statusIconPath;
        }

    }

}
