/*
 * Starts MobileServer's main in a separate JVM that uses this test's class path and a settings
 * file in a temporary folder. The tests check that a start without a TSE licence in
 * tse_license_path ends with exit code 3, logging to the directory named in DRARERIA_LOGDIR. A
 * separate process is needed because that exit code ends the whole JVM it runs in.
 */
package org.drareria.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The start: without a valid licence for the connected TSE it ends with exit 3.
 */
public class MobileServerTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * tse_license_path points at the temporary folder, which holds no licence, so the start finds
     * none.
     */
    private int start(File logdir, String connector, String tsePath) throws Exception {
        TestServer.settings(dir.getRoot(), "tse_server.connector=" + connector,
                "path=" + tsePath, "tse_license_path=" + dir.getRoot());
        ProcessBuilder builder = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), MobileServer.class.getName(),
                "--propLoc=" + dir.getRoot() + "/settings.properties", "--logToFile", "--serverURI=http://localhost:1/");
        builder.environment().put("DRARERIA_LOGDIR", logdir.getPath());
        // The child's combined output goes to the file "out" in the temporary folder.
        builder.directory(dir.getRoot()).redirectErrorStream(true).redirectOutput(new File(dir.getRoot(), "out"));
        Process process = builder.start();
        // waitFor with a timeout returns false if the process is still running, so a server that
        // kept running fails here instead of hanging the test.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return process.exitValue();
    }

    @Test
    public void startWithoutLicenceEndsWithExit3AndLogsToTheLogDirectory() throws Exception {
        File logdir = new File(dir.getRoot(), "logs-here");
        // The log directory does not exist beforehand; the start creates drareria.log, audit.log
        // and trace.log in it.
        assertEquals(3, start(logdir, "Cryptovision", dir.getRoot() + "/tse"));
        String log = new String(Files.readAllBytes(new File(logdir, "drareria.log").toPath()));
        assertTrue(log, log.contains("Server license for TSE is wrong or missing. Must exit."));
        assertTrue(new File(logdir, "audit.log").exists() && new File(logdir, "trace.log").exists());
    }

    @Test
    public void fakeConnectorStartWithoutLicenceEndsWithExit3() throws Exception {
        assertEquals(3, start(new File(dir.getRoot(), "logs"), "Fake", dir.getRoot() + "/tse"));
    }

    @Test
    public void unusableTseStorageEndsWithExit3() throws Exception {
        File logdir = new File(dir.getRoot(), "logs");
        // With an empty TSE path the connector cannot be created, so the exit code is still 3 but
        // the logged message is a different one.
        assertEquals(3, start(logdir, "Cryptovision", ""));
        String log = new String(Files.readAllBytes(new File(logdir, "drareria.log").toPath()));
        assertTrue(log, log.contains("Cannot instantiate TSE connector. See log message. Cannot instantiate TSEConnector"));
    }
}
