// Stands in for the Jenkins host: a file or folder on the (here always local) node.
package hudson;

import hudson.remoting.Future;
import hudson.remoting.VirtualChannel;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Works directly on a java.io.File in this JVM; unlike Jenkins, there is no agent to reach, so
 * getRemote is simply the local path.
 */
public final class FilePath implements Serializable {

    private final File file;

    public FilePath(final File file) {
        this.file = file;
    }

    public FilePath child(final String relative) {
        return new FilePath(new File(file, relative));
    }

    public void mkdirs() throws IOException, InterruptedException {
        Files.createDirectories(file.toPath());
    }

    public boolean exists() throws IOException, InterruptedException {
        return file.exists();
    }

    public void touch(final long timestamp) throws IOException, InterruptedException {
        if (!file.exists()) {
            Files.createFile(file.toPath());
        }
        if (!file.setLastModified(timestamp)) {
            throw new IOException("Failed to set the timestamp of " + file);
        }
    }

    public boolean delete() throws IOException, InterruptedException {
        return Files.deleteIfExists(file.toPath());
    }

    public void deleteRecursive() throws IOException, InterruptedException {
        if (!file.exists()) {
            return;
        }
        final List<Path> paths;
        try (Stream<Path> walk = Files.walk(file.toPath())) {
            paths = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        }
        for (final Path path : paths) {
            Files.delete(path);
        }
    }

    public String getName() {
        return file.getName();
    }

    public String getRemote() {
        return file.getPath();
    }

    public FilePath absolutize() throws IOException, InterruptedException {
        return new FilePath(file.getAbsoluteFile());
    }

    public FilePath createTempFile(final String prefix, final String suffix) throws IOException, InterruptedException {
        return new FilePath(Files.createTempFile(file.toPath(), prefix, suffix).toFile());
    }

    public void zip(final FilePath target) throws IOException, InterruptedException {
        final Path root = file.toPath();
        final List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        try (OutputStream out = Files.newOutputStream(target.file.toPath());
             ZipOutputStream zip = new ZipOutputStream(out)) {
            for (final Path path : files) {
                zip.putNextEntry(new ZipEntry(root.relativize(path).toString().replace(File.separatorChar, '/')));
                Files.copy(path, zip);
                zip.closeEntry();
            }
        }
    }

    /**
     * The callable runs in this thread with a null channel, whereas Jenkins passes a channel
     * object even for local files.
     */
    public <T> T act(final FileCallable<T> callable) throws IOException, InterruptedException {
        return callable.invoke(file, null);
    }

    public <T> Future<T> actAsync(final FileCallable<T> callable) {
        final AsyncResult<T> result = new AsyncResult<>(() -> callable.invoke(file, null));
        final Thread thread = new Thread(result, "FilePath.actAsync " + file);
        thread.setDaemon(true);
        thread.start();
        return result;
    }

    @Override
    public String toString() {
        return getRemote();
    }

    public interface FileCallable<T> extends Serializable {
        T invoke(File f, VirtualChannel channel) throws IOException, InterruptedException;
    }

    private static final class AsyncResult<T> extends FutureTask<T> implements Future<T> {

        AsyncResult(final Callable<T> callable) {
            super(callable);
        }
    }
}
