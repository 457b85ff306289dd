/*
 * Plugin entry point that provides shared lookups: the global plugin configuration, the configured
 * Allure servers and the plugin icon path. Server lookups return configurations after lookupToken
 * has been applied. requireServerConfig turns a missing server into an AllurePluginException. The
 * nested Environment class names the environment variables the plugin reads and maps several of
 * them to alternative names.
 */
package io.qameta.allure.jenkins;

import hudson.Plugin;
import hudson.PluginWrapper;

import io.qameta.allure.jenkins.config.AllurePluginConfig;
import io.qameta.allure.jenkins.config.AllureServerConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import jenkins.model.Jenkins;

import org.apache.commons.lang3.ObjectUtils;

public class AllurePlugin extends Plugin {
    public static final String META_PATH = ".allure-ee";
    public static final String FINISHED_FILE_NAME = "finished";
    public static final String LOG_FILE_NAME = "session.log";
    public static final String STATUS_FILE_NAME = "status.json";
    public static final String TESTPLAN_FILE_NAME = "testplan.json";

    @Nonnull
    public static AllurePluginConfig getPluginConfig() {
        // Falls back to EMPTY_CONFIG when no AllurePluginConfig is registered.
        return ObjectUtils.defaultIfNull(
                AllurePluginConfig.all().get(AllurePluginConfig.class),
                AllurePluginConfig.EMPTY_CONFIG
        );
    }

    public static Optional<AllureServerConfig> getServerConfig(@Nonnull final String id) {
        // Only the first configuration with an equal id is used, and lookupToken is applied to
        // that one alone; an unknown id gives an empty Optional.
        return getPluginConfig()
                .getServerConfigs().stream()
                .filter(config -> config.getId().equals(id))
                .findFirst()
                .map(AllureServerConfig::lookupToken);
    }

    public static AllureServerConfig requireServerConfig(@Nullable final String id) {
        // Without an id, the first configured server is chosen, so server order in the
        // configuration matters; with no servers at all this throws.
        if (Objects.isNull(id)) {
            return getPluginConfig()
                    .getServerConfigs().stream()
                    .findFirst()
                    .map(AllureServerConfig::lookupToken)
                    .orElseThrow(() -> new AllurePluginException("No information about allure server installation"));
        }
        // An id that matches no server throws rather than falling back to the first server.
        return getServerConfig(id)
                .orElseThrow(() -> new AllurePluginException("Can't find allure server by id " + id));
    }


    @Nonnull
    public static String getIconFilename() {
        PluginWrapper wrapper = Jenkins.getInstance().getPluginManager().getPlugin(AllurePlugin.class);
        // Returns an empty string when the plugin manager does not know this plugin; otherwise the
        // path is built from the plugin's short name.
        return wrapper == null ? ""
                : String.format("/plugin/%s/images/logo.png", wrapper.getShortName());
    }

    /**
     * Environment variable names.
     */
    public static final class Environment {

        public static final String ALLURE_SERVER_ID = "ALLURE_SERVER_ID";
        public static final String ALLURE_PROJECT_ID = "ALLURE_PROJECT_ID";
        public static final String ALLURE_AGENT_ENDPOINT = "ALLURE_AGENT_ENDPOINT";
        public static final String ALLURE_ENDPOINT = "ALLURE_ENDPOINT";
        public static final String ALLURE_TOKEN = "ALLURE_TOKEN";
        public static final String ALLURE_LAUNCH_ID = "ALLURE_LAUNCH_ID";
        public static final String ALLURE_LAUNCH_NAME = "ALLURE_LAUNCH_NAME";
        public static final String ALLURE_LAUNCH_TAGS = "ALLURE_LAUNCH_TAGS";
        public static final String ALLURE_JOB_UID = "ALLURE_JOB_UID";
        public static final String ALLURE_JOB_RUN_ID = "ALLURE_JOB_RUN_ID";
        public static final String ALLURE_JOB_RUN_UID = "ALLURE_JOB_RUN_UID";
        public static final String ALLURE_EXECUTION_ID = "ALLURE_EXECUTION_ID";
        public static final String ALLURE_JOB_RUN_CHILD = "ALLURE_JOB_RUN_CHILD";
        public static final String ALLURE_TESTPLAN_IDS = "ALLURE_TESTPLAN_IDS";
        public static final String ALLURE_TESTPLAN_TAGS = "ALLURE_TESTPLAN_TAGS";
        public static final String ALLURE_TESTPLAN_PATH = "ALLURE_TESTPLAN_PATH";
        public static final String ALLURE_DELAYBEFOREUPLOADFINISH = "ALLURE_DELAYBEFOREUPLOADFINISH";

        /**
         * The AS_ names are private and reachable only as aliases through getAliases.
         */
        private static final String AS_LAUNCH_ID = "AS_LAUNCH_ID";
        private static final String AS_JOB_RUN_ID = "AS_JOB_RUN_ID";
        private static final String AS_EXECUTION_ID = "AS_EXECUTION_ID";
        private static final String AS_TESTPLAN_IDS = "AS_TESTPLAN_IDS";
        private static final String AS_TESTPLAN_TAGS = "AS_TESTPLAN_TAGS";
        private static final String AS_TESTPLAN_PATH = "AS_TESTPLAN_PATH";
        public static final String ALLURE_DEBUG = "ALLURE_DEBUG";

        /**
         * Returns the names to look a variable up under. A mapped name gives its aliases in listed
         * order; any other name gives only itself. For example, ALLURE_JOB_RUN_ID gives
         * ALLURE_JOB_RUN_ID, AS_JOB_RUN_ID, ALLURE_EXECUTION_ID and AS_EXECUTION_ID, while
         * ALLURE_DEBUG gives only ALLURE_DEBUG.
         */
        public static Stream<String> getAliases(String name) {
            return Arrays.stream(Optional.ofNullable(ALIASES.get(name)).orElseGet(() -> new String[]{name}));
        }

        /**
         * Each array starts with its own key, so the main name comes first. The map is filled once
         * during class initialisation, and nothing here changes it afterwards.
         */
        private static final Map<String, String[]> ALIASES = new HashMap<String, String[]>() {{
            put(ALLURE_LAUNCH_ID, new String[]{
                    ALLURE_LAUNCH_ID,
                    AS_LAUNCH_ID
            });
            put(ALLURE_JOB_RUN_ID, new String[]{
                    ALLURE_JOB_RUN_ID,
                    AS_JOB_RUN_ID,
                    ALLURE_EXECUTION_ID,
                    AS_EXECUTION_ID
            });
            put(ALLURE_TESTPLAN_IDS, new String[]{
                    ALLURE_TESTPLAN_IDS,
                    AS_TESTPLAN_IDS
            });
            put(ALLURE_TESTPLAN_TAGS, new String[]{
                    ALLURE_TESTPLAN_TAGS,
                    AS_TESTPLAN_TAGS
            });
            put(ALLURE_TESTPLAN_PATH, new String[]{
                    ALLURE_TESTPLAN_PATH,
                    AS_TESTPLAN_PATH
            });
        }};
    }

}
