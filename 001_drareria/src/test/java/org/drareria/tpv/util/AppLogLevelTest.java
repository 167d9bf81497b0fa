/*
 * Checks that AppLogLevel sets the level of the logger "org.drareria.tse" from a name, or from the
 * settings key tse_server.logLevel, with INFO whenever the name is not a known level.
 */
package org.drareria.tpv.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.drareria.resources.AppConfig;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppLogLevelTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final Logger tse = Logger.getLogger("org.drareria.tse");

    @Test
    public void levelsAreSetOnTheTseLoggers() {
        // The name is matched case-insensitively, so "debug" gives DEBUG; "LOUD" and null both
        // fall back to INFO.
        AppLogLevel.setLogLevel("debug");
        assertEquals(Level.DEBUG, tse.getLevel());
        AppLogLevel.setLogLevel("LOUD");
        assertEquals(Level.INFO, tse.getLevel());
        AppLogLevel.setLogLevel(null);
        assertEquals(Level.INFO, tse.getLevel());
        // The webservice logger keeps no level of its own, so only the tse logger is set.
        assertEquals(null, Logger.getLogger("org.drareria.webservice").getLevel());
    }

    @Test
    public void resetReadsTheSettings() throws Exception {
        File file = dir.newFile();
        Files.write(file.toPath(), "tse_server.logLevel=WARN".getBytes());
        AppConfig.getInstance(file);
        AppLogLevel.resetLogLevel();
        assertEquals(Level.WARN, tse.getLevel());
        AppConfig.getInstance(dir.newFile());
        AppLogLevel.resetLogLevel();
        assertEquals(Level.INFO, tse.getLevel());
    }
}
