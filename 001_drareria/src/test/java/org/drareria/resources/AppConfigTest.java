/*
 * Checks AppConfig loaded from a file in a temporary folder: values read as text, or with a
 * "bytes:" prefix as a comma list of signed bytes, and the server URI with its local default. Each
 * load goes through AppConfig.getInstance(file), and the last test shows that this call also sets
 * the instance that getInstance() returns.
 */
package org.drareria.resources;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppConfigTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Writes the text into a new file in the temporary folder, using the platform's default
     * charset, and loads it as the settings.
     */
    private AppConfig load(String text) throws Exception {
        File file = dir.newFile();
        Files.write(file.toPath(), text.getBytes());
        return AppConfig.getInstance(file);
    }

    @Test
    public void propertiesAreReadAsTextOrBytes() throws Exception {
        AppConfig config = load("tse_server.pin=bytes:1,-2,127\ntse_server.puk=12345\n");
        assertArrayEquals(new byte[]{1, -2, 127}, config.getPropertyAsBytes("tse_server.pin"));
        assertArrayEquals("12345".getBytes(), config.getPropertyAsBytes("tse_server.puk"));
        // A key that is absent reads as the empty string, and as zero bytes when read as bytes.
        assertEquals("", config.getProperty("path"));
        assertEquals(0, config.getPropertyAsBytes("path").length);
    }

    /**
     * 128 lies outside the signed byte range -128..127, so parsing the "bytes:" list throws
     * NumberFormatException.
     */
    @Test(expected = NumberFormatException.class)
    public void bytesOutOfRangeAreRefused() throws Exception {
        load("tse_server.pin=bytes:1,128").getPropertyAsBytes("tse_server.pin");
    }

    @Test
    public void serverUriFallsBackToLocalDefault() throws Exception {
        assertEquals("http://localhost:8080/", load("").getServerURI());
        assertEquals("http://localhost:9000/", load("tse_server.URI=http://localhost:9000/").getServerURI());
        // Even a file that does not exist yields an instance, which falls back to the default URI
        // and becomes the shared instance.
        AppConfig missing = AppConfig.getInstance(new File(dir.getRoot(), "missing"));
        assertEquals("http://localhost:8080/", missing.getServerURI());
        assertEquals(missing, AppConfig.getInstance());
    }
}
