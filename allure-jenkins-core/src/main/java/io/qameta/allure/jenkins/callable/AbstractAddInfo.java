package io.qameta.allure.jenkins.callable;

import com.fasterxml.jackson.databind.ObjectMapper;

import hudson.FilePath;
import hudson.remoting.VirtualChannel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import jenkins.MasterToSlaveFileCallable;

/**
 * Base class for callables that write an info JSON file into the given directory.
 */
public abstract class AbstractAddInfo extends MasterToSlaveFileCallable<FilePath> {

    @Override
    public FilePath invoke(final File workspace,
                           final VirtualChannel channel) throws IOException {
        final Path output = Paths.get(workspace.toURI()).toAbsolutePath();
        Files.createDirectories(output);
        final Path infoFile = output.resolve(getFileName());

        final ObjectMapper mapper = new ObjectMapper();
        Files.write(
                infoFile,
                mapper.writeValueAsBytes(getData())
        );
        return new FilePath(infoFile.toFile());
    }

    /**
     * Create the object which will be written into JSON file.
     *
     * @return the object which will be written into JSON file
     */
    protected abstract Object getData();

    /**
     * Create the name of the file.
     *
     * @return the name of the file.
     */
    protected abstract String getFileName();
}
