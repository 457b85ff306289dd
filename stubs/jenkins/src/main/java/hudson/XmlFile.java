// Stands in for the Jenkins host: a settings file read and written with XStream.
package hudson;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Write below writes straight into the target file, unlike Jenkins, whose XmlFile writes a
 * temporary file and then moves it into place.
 */
public final class XmlFile {

    private final XStream xs;
    private final File file;

    public XmlFile(final XStream xs, final File file) {
        this.xs = xs;
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public boolean exists() {
        return file.exists();
    }

    public void write(final Object o) throws IOException {
        Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(file.toPath()), StandardCharsets.UTF_8)) {
            writer.write("<?xml version='1.0' encoding='UTF-8'?>\n");
            xs.toXML(o, writer);
        } catch (XStreamException e) {
            throw new IOException("Unable to write " + file, e);
        }
    }

    public Object unmarshal(final Object o) throws IOException {
        try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
            return xs.fromXML(reader, o);
        } catch (XStreamException e) {
            throw new IOException("Unable to read " + file, e);
        }
    }
}
