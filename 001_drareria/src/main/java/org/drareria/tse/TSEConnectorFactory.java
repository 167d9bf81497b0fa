/*
 * Chooses the JTSEConnector implementation named by the tse_server.connector property once and
 * caches it. Every request then gets that same connector, after it has been asked to recover
 * communication.
 */
package org.drareria.tse;

import org.apache.log4j.Logger;
import org.drareria.basic.BasicException;
import org.drareria.resources.AppConfig;

/**
 * Factory to create the singleton of the desired TSE connector derived from a config file parameter
 *
 */
public class TSEConnectorFactory {

    private static JTSEConnector instance = null;

    /**
     * Each case stores the chosen class's own singleton. Any other value logs and throws
     * BasicException and leaves instance null, so the next getInstance tries again.
     */
    private static void createInstance() throws BasicException {
        switch (AppConfig.getInstance().getProperty("tse_server.connector")) {
            case "Cryptovision":
                instance = JTSEConnectorCryptovision.getInstance();
                return;
            case "Epson":
                instance = JTSEConnectorEpson.getInstance();
                return;
            case "Swissbit":
                instance = JTSEConnectorSwissbit.getInstance();
                return;
            case "Fake":
                instance = JTSEConnectorFake.getInstance();
                return;
            default:
                Logger.getLogger("TSEConnectorFactory").error("TSEConnector type is missing.");
                throw new BasicException("TSEConnector type is missing.");
        }

    }

    public static JTSEConnector getInstance() throws BasicException {
        if (instance == null) {
            createInstance();
        }

        // Runs on every call, not only the first. JTSEConnectorFake does nothing here, while
        // JTSEConnectorSwissbit throws UnsupportedOperationException.
        instance.tryRestartIfCommunincationFails();

        return instance;
    }
}
