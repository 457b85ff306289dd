// Replaces the Allure client library: asks to start (or join) a job run with its launch.
package io.qameta.allure.ee.client.dto;

import java.util.List;

public class ExternalRunStartRequest {

    private Long projectId;
    private Launch launch;
    private Job job;
    private JobRun jobRun;
    private Ci ci;

    public ExternalRunStartRequest setProjectId(final Long projectId) {
        this.projectId = projectId;
        return this;
    }

    public ExternalRunStartRequest setLaunch(final Launch launch) {
        this.launch = launch;
        return this;
    }

    public ExternalRunStartRequest setJob(final Job job) {
        this.job = job;
        return this;
    }

    public ExternalRunStartRequest setJobRun(final JobRun jobRun) {
        this.jobRun = jobRun;
        return this;
    }

    public ExternalRunStartRequest setCi(final Ci ci) {
        this.ci = ci;
        return this;
    }

    /**
     * The launch that the job run reports to.
     */
    public static class Launch {

        private Long id;
        private String name;
        private List<String> tags;

        public Launch setId(final Long id) {
            this.id = id;
            return this;
        }

        public Launch setName(final String name) {
            this.name = name;
            return this;
        }

        public Launch setTags(final List<String> tags) {
            this.tags = tags;
            return this;
        }
    }

    /**
     * The CI server that runs the job.
     */
    public static class Ci {

        private String endpoint;
        private String type;

        public Ci setEndpoint(final String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        public Ci setType(final String type) {
            this.type = type;
            return this;
        }
    }

    /**
     * The CI job.
     */
    public static class Job {

        private String uid;
        private String name;
        private String url;
        private List<Parameter> parameters;

        public Job setUid(final String uid) {
            this.uid = uid;
            return this;
        }

        public Job setName(final String name) {
            this.name = name;
            return this;
        }

        public Job setUrl(final String url) {
            this.url = url;
            return this;
        }

        public Job setParameters(final List<Parameter> parameters) {
            this.parameters = parameters;
            return this;
        }

        /**
         * A parameter of the job with its default value.
         */
        public static class Parameter {

            private String name;
            private String defaultValue;

            public Parameter setName(final String name) {
                this.name = name;
                return this;
            }

            public Parameter setDefaultValue(final String defaultValue) {
                this.defaultValue = defaultValue;
                return this;
            }
        }
    }

    /**
     * The build of the job.
     */
    public static class JobRun {

        private Long id;
        private String uid;
        private String name;
        private String url;
        private List<Parameter> parameters;

        public JobRun setId(final Long id) {
            this.id = id;
            return this;
        }

        public JobRun setUid(final String uid) {
            this.uid = uid;
            return this;
        }

        public JobRun setName(final String name) {
            this.name = name;
            return this;
        }

        public JobRun setUrl(final String url) {
            this.url = url;
            return this;
        }

        public JobRun setParameters(final List<Parameter> parameters) {
            this.parameters = parameters;
            return this;
        }

        /**
         * A parameter of the build with its value.
         */
        public static class Parameter {

            private String name;
            private String value;

            public Parameter setName(final String name) {
                this.name = name;
                return this;
            }

            public Parameter setValue(final String value) {
                this.value = value;
                return this;
            }
        }
    }
}
