// Stands in for the Jenkins host: keeps the files a build archives.
package jenkins.model;

import hudson.FilePath;
import hudson.Launcher;
import hudson.model.BuildListener;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;

public class ArtifactManager {

    private final File archiveDir;

    public ArtifactManager(final File archiveDir) {
        this.archiveDir = archiveDir;
    }

    public void archive(final FilePath workspace, final Launcher launcher, final BuildListener listener,
                        final Map<String, String> artifacts) throws IOException, InterruptedException {
        for (final Map.Entry<String, String> artifact : artifacts.entrySet()) {
            final Path target = new File(archiveDir, artifact.getKey()).toPath();
            Files.createDirectories(target.getParent());
            // This copies through the local file system, so workspaces on other nodes are not
            // reached, unlike Jenkins.
            Files.copy(Paths.get(workspace.child(artifact.getValue()).getRemote()), target,
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
