package org.drareria.webservice;

import com.sun.grizzly.http.SelectorThread;
import com.sun.jersey.api.container.grizzly.GrizzlyWebContainerFactory;
import com.sun.jersey.api.core.PackagesResourceConfig;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.drareria.basic.BasicException;
import org.drareria.resources.AppConfig;
import org.drareria.tpv.util.AppLogLevel;
import org.drareria.tse.TSEConnectorFactory;

/**
 * Main class to execute the TSE server. Parses the command line, reads the
 * server URI and starts the server.
 *
 * In order to start the jersey httpserver, must start the main method of this
 * class
 */
public class MobileServer extends PackagesResourceConfig {

    /**
     * Creates a new instance of this Class without any resource packages.
     */
    public MobileServer() {
        super(new String[0]);
    }

    private static final Logger logger = Logger.getLogger("org.drareria.webservice");
    private static AppConfig m_props;
    private static String server_uri = null;
    private static Path propFilePath = Paths.get(System.getProperty("user.home"),
            "license_creator.properties");
    // Grizzly selector thread of the running server
    private static SelectorThread m_threadSelector;

    /**
     *
     * @param args Command line arguments: --logToFile[=log4j properties file],
     * --propLoc=property file, --serverURI=uri or --webServiceUri=uri
     */
    public static void main(String[] args) {

        // parameter parsing
        // server URI is set by command line or property file.
        // set DRARERIA property file location
        for (String argument : args) {
            String[] parts = argument.split("=");
            String key = parts[0];
            String value = "";
            try {
                value = parts[1];
            } catch (IndexOutOfBoundsException ex) {
                //there is no value
            }
            switch (key) {
                case "--propLoc":
                    if (!value.isEmpty()) {
                        logger.info("Using property file from --propLoc:" + value);
                        propFilePath = Paths.get(value);
                    }
                    break;
                case "--serverURI":
                case "--webServiceUri":
                    server_uri = value;
                    break;
                case "--logToFile":
                    if (value.length() > 1 && new File(value).exists()) {
                        PropertyConfigurator.configureAndWatch(value, 60000);
                    } else {
                        // get log4j-file from resources
                        PropertyConfigurator.configure(MobileServer.class.getResource("/log4jToFile.properties"));
                        String logdir = System.getenv("DRARERIA_LOGDIR");
                        if (logdir != null) {
                            logger.info("Logging to file (see log4jToFile.properties) in " + logdir);
                            File log_dir = new File(logdir);
                            try {
                                if (log_dir.exists() && log_dir.isDirectory()
                                        || log_dir.mkdir()) {
                                    FileAppender drareria_log = (FileAppender) Logger.getRootLogger().getAppender("file");
                                    FileAppender drareria_audit = (FileAppender) Logger.getLogger("audit").getAppender("audit");
                                    FileAppender drareria_trace = (FileAppender) Logger.getLogger("trace").getAppender("trace");
                                    drareria_log.setFile(logdir + "/" + new File(drareria_log.getFile()).getName());
                                    drareria_log.activateOptions();
                                    drareria_audit.setFile(logdir + "/" + new File(drareria_audit.getFile()).getName());
                                    drareria_audit.activateOptions();
                                    drareria_trace.setFile(logdir + "/" + new File(drareria_trace.getFile()).getName());
                                    drareria_trace.activateOptions();
                                }
                            } catch (SecurityException ex) {
                                logger.warn("Cannot create log directory: " + logdir);
                            }
                        } else {
                            logger.info("Logging to standard output (see log4j.properties)");
                        }
                    }
                    break;
            }
            logger.info("TSE server is starting.");
        }

        // parameters are proceeded
        m_props = AppConfig.getInstance(propFilePath.toFile());
        AppLogLevel.resetLogLevel();

        if (server_uri == null) {
            server_uri = m_props.getServerURI();
            if (server_uri == null) {
                logger.warn("Server URI is missing. Must exit.");
                System.exit(2);
            }
        }

        try {
            if (TSEConnectorFactory.getInstance().checkLicense()) {
                TSEConnectorFactory.getInstance().initialize();
            } else {
                logger.warn("Server license for TSE is wrong or missing. Must exit.");
                System.exit(3);
            }
        } catch (BasicException ex) {
            handleException(ex, "Cannot instantiate TSE connector. See log message.");
            System.exit(3);
        }

        MobileServer.start(server_uri);
    }

    private static void handleException(Exception ex, String message) {
        StringBuilder msg = new StringBuilder();
        msg.append(message);
        msg.append(" ");
        msg.append(ex.getMessage());
        if (ex.getCause() != null) {
            msg.append("\n- ");
            msg.append(ex.getCause().toString());
        }
        logger.warn(msg.toString());
    }

    /**
     * Adds the org.drareria.webservice.resources package to the init parameters
     * and then uses this configuration to start the Grizzly server.
     *
     * @param baseUri
     */
    public static void start(final String baseUri) {
        // Create the properties map, and add our package that has the
        // REST annotated classes to the packages property
        Map<String, String> initParams = new HashMap<>();
        initParams.put("com.sun.jersey.config.property.packages",
                "org.drareria.webservice.resources");

        int port = 0;
        try {
            URI uri = new URI(baseUri);
            port = uri.getPort();
            // Check if port is available!
            ServerSocket testsock = new ServerSocket(port);
            testsock.close();

            m_threadSelector = GrizzlyWebContainerFactory.create(baseUri,
                    initParams);

        } catch (IOException | IllegalArgumentException | URISyntaxException ex) {
            logger.error("Starting TSE server on port " + port
                    + " failed: " + ex.getMessage());
            System.exit(4);
        }
        Logger.getLogger(MobileServer.class.getName()).log(Level.INFO, "TSE Server Started on: "
                + baseUri);
        Logger.getLogger("output").log(Level.INFO, "** TSE Server Started on: "
                + baseUri + " **");
    }

    /**
     * Kill the resources started in the start() method
     */
    public static void stop() {
        try {
            TSEConnectorFactory.getInstance().close();
        } catch (BasicException ex) {
            handleException(ex, "Error closing TSE.");
        }

        m_threadSelector.stopEndpoint();
    }

    /**
     * Checks if a port is free to be used
     *
     * @param portNr the port to check for availability
     * @return true if port is available.
     */
    private boolean portAvailable(int portNr) {
        try {
            ServerSocket checkSocket = new ServerSocket(portNr);
            checkSocket.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

}
