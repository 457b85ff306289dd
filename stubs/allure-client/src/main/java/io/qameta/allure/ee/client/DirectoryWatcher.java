// Replaces the Allure client library: watches result folders and hands new files on in batches.
package io.qameta.allure.ee.client;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DirectoryWatcher {

    private final Map<Path, Long> indexedFiles = new ConcurrentHashMap<>();
    private final Set<Path> takenFiles = ConcurrentHashMap.newKeySet();
    private final Set<Path> processedFiles = ConcurrentHashMap.newKeySet();
    private final List<Throwable> errors = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);

    private int maxDepth = 1;
    private int batchSize = 100;
    private int uploadThreadsCount = 1;
    private long processInterval = 1000;
    private long indexInterval = 1000;
    private long delayInterval;
    private Set<Path> ignoredFiles = new HashSet<>();

    private ExecutorService uploader;
    private Consumer<List<Path>> consumer;
    private List<Path> directories;

    public void setMaxDepth(final int maxDepth) {
        this.maxDepth = maxDepth;
    }

    public void setBatchSize(final int batchSize) {
        this.batchSize = batchSize;
    }

    public void setUploadThreadsCount(final int uploadThreadsCount) {
        this.uploadThreadsCount = uploadThreadsCount;
    }

    public void setProcessInterval(final long interval, final TimeUnit unit) {
        this.processInterval = unit.toMillis(interval);
    }

    public void setIndexInterval(final long interval, final TimeUnit unit) {
        this.indexInterval = unit.toMillis(interval);
    }

    public void setDelayInterval(final long interval, final TimeUnit unit) {
        this.delayInterval = unit.toMillis(interval);
    }

    public void setIgnoredFiles(final List<Path> ignoredFiles) {
        this.ignoredFiles = new HashSet<>(ignoredFiles);
    }

    public void watch(final Consumer<List<Path>> consumer, final Path... directories) {
        this.consumer = consumer;
        this.directories = Arrays.asList(directories);
        this.uploader = Executors.newFixedThreadPool(uploadThreadsCount);
        scheduler.scheduleWithFixedDelay(this::index, 0, indexInterval, TimeUnit.MILLISECONDS);
        scheduler.scheduleWithFixedDelay(() -> process(false), processInterval, processInterval, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops watching, then indexes and hands on every file that is left, whatever its age.
     */
    public void shutdown() throws InterruptedException {
        scheduler.shutdown();
        scheduler.awaitTermination(1, TimeUnit.MINUTES);
        index();
        process(true);
        uploader.shutdown();
    }

    public boolean awaitTermination(final long timeout, final TimeUnit unit) throws InterruptedException {
        return uploader.awaitTermination(timeout, unit);
    }

    public void shutdownNow() {
        scheduler.shutdownNow();
        if (uploader != null) {
            uploader.shutdownNow();
        }
    }

    public Set<Path> getIndexedFiles() {
        return Collections.unmodifiableSet(indexedFiles.keySet());
    }

    public Set<Path> getProcessedFiles() {
        return Collections.unmodifiableSet(processedFiles);
    }

    public List<Throwable> getErrors() {
        return Collections.unmodifiableList(errors);
    }

    private synchronized void index() {
        final long now = System.currentTimeMillis();
        for (Path directory : directories) {
            if (!Files.isDirectory(directory)) {
                continue;
            }
            // depth 0 means the files of the folder itself
            try (Stream<Path> files = Files.walk(directory, maxDepth + 1)) {
                files.filter(Files::isRegularFile)
                        .filter(file -> !ignoredFiles.contains(file))
                        .forEach(file -> indexedFiles.putIfAbsent(file, now));
            } catch (IOException | UncheckedIOException e) {
                // the folder changed while it was read: the next pass indexes it again
            }
        }
    }

    private synchronized void process(final boolean all) {
        final long now = System.currentTimeMillis();
        final List<Path> ready = indexedFiles.entrySet().stream()
                .filter(entry -> !takenFiles.contains(entry.getKey()))
                .filter(entry -> all || now - entry.getValue() >= delayInterval)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
        takenFiles.addAll(ready);
        for (int from = 0; from < ready.size(); from += batchSize) {
            final List<Path> batch = new ArrayList<>(ready.subList(from, Math.min(ready.size(), from + batchSize)));
            uploader.submit(() -> upload(batch));
        }
    }

    private void upload(final List<Path> batch) {
        try {
            consumer.accept(batch);
            processedFiles.addAll(batch);
        } catch (Throwable e) {
            errors.add(e);
        }
    }
}
