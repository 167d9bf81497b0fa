/*
 * Starts the server process. It parses command-line flags, sets up logging and the property file,
 * checks the database, loads message bundles, starts the Jersey web service on Grizzly, and starts
 * the scale with an optional keep-alive timer. main runs these steps in order on static fields.
 * The timer's listener uses m_deviceScale, which main assigns before starting the timer, and stop
 * shuts the endpoint that start created.
 */
package org.drareria.webservice;

import com.sun.grizzly.http.SelectorThread;
import com.sun.jersey.api.container.grizzly.GrizzlyWebContainerFactory;
import com.sun.jersey.api.core.PackagesResourceConfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.Timer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.hibernate.HibernateException;
import org.drareria.hibernate.HibernateUtil;
import org.drareria.hibernate.setup.DatabaseValidator;
import org.drareria.resources.AppConfig;
import org.drareria.resources.AppLocal;
import org.drareria.tpv.scale.DeviceScale;
import org.drareria.tpv.util.AppLogLevel;

public class MobileServer extends PackagesResourceConfig {
    public MobileServer() {
        super(new String[]{});
    }
    
    /**
     * Set only when start succeeds; stop does nothing before that.
     */
    private static SelectorThread m_threadSelector;
    
    private static Logger logger = Logger.getLogger("org.drareria.webservice");

    private static AppConfig m_props;
    private static DeviceScale m_deviceScale;
    private static AppLocal m_appLocal;
    
    private static int keepAliveTime; 
    private static String shutdownCmd;
    private static Timer shutdownTimer;    
    
    public static void main(String[] args) {
        
        String propfile = null;
        String serviceuri = null;
        boolean logtofile=false;
                
        // INFO is used while arguments and properties are processed, and the level is reset once
        // the properties are loaded.
        AppLogLevel.setLogLevel("INFO");
        
        for (String arg : args) {
            if (arg.equals("--logToFile")) {
                logtofile=true;
            } else if (arg.startsWith("--propLoc")) {
                // Value arguments take the text between the first and second '=', so
                // --propLoc=/etc/pos.properties gives /etc/pos.properties.
                propfile = arg.split("=")[1];
            } else if(arg.startsWith("--webServiceUri")) {
                serviceuri = arg.split("=")[1];
            } else {
                logger.info("Unknown argument: " + arg);
            }        
        }

        if (logtofile) {
            PropertyConfigurator.configure(MobileServer.class.getResource("/log4jToFile.properties"));
            logger.info("Logging to file (see log4jToFile.properties)");
        } else {
            logger.info("Logging to standard output (see log4j.properties)");            
        }
        
        if (propfile != null) {
            File pFile = new File(propfile);
            AppConfig.setPropFile(pFile);
            logger.info("Using property file from arg:" + propfile);
        } else {
            logger.info("Using posperd.properties from the users home dir");                    
        }
        
        m_props = AppConfig.getInstance();
        m_props.loadAppProperties();
        AppLogLevel.resetLogLevel();

        // The database is checked unless db.nodatabase is exactly "true"; a failed check ends the
        // process with status 1.
        if (!"true".equals(m_props.getProperty("db.nodatabase"))) {
            if (initDb() == false) {
                logger.info("Cannot initialize database. Must exit.");
                System.exit(1);
            }
        }
        m_appLocal = AppLocal.getInstance();
        try {
            // An optional user_defined_messages bundle is searched in the home and working
            // directories and added before the built-in messages; if it is absent, the exception
            // is ignored.
            URL dirs[] = { new File(System.getProperty("user.home")).toURI().toURL(),
                new File(System.getProperty("user.dir")).toURI().toURL() };
        
            ClassLoader loader = new URLClassLoader(dirs);
            ResourceBundle rb = ResourceBundle.getBundle("user_defined_messages", Locale.getDefault(), loader);
            m_appLocal.addResourceBundle(rb);
        }
        catch (MalformedURLException | MissingResourceException e1) {
        }
        m_appLocal.addResourceBundle("org/drareria/i18n/messages");
        
        
        // get the keep alive data
        String[] keep_alive = m_props.getProperty("keepAlive").split(",");
        try {
            keepAliveTime = Integer.parseInt(keep_alive[0]);
        } catch (NumberFormatException numberFormatException) {
            keepAliveTime = 0;
        }

        shutdownCmd = keep_alive.length > 1 ? keep_alive[1] : "";
        ActionListener shutdownListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    if (!m_deviceScale.isAlive()) {
                        Runtime.getRuntime().exec(shutdownCmd);
                    }
                    
                } catch (IOException ex) {
                    logger.error("cannot shutdown", ex);
                }
                return;
            }
        };

        // The timer is created only with a positive time and a non-empty command, and it is
        // started later only if a scale exists.
        if (keepAliveTime > 0 && !shutdownCmd.isEmpty()) {
            shutdownTimer = new Timer(keepAliveTime * 1000, shutdownListener);
        }
        
        
        // A --webServiceUri argument wins over the configured URI; with neither, no web service is
        // started.
        if (serviceuri == null) {
            serviceuri = m_props.getServerURI();
        }
        if (serviceuri != null) start(serviceuri);
        
        // Assigned before the timer starts, so the listener never sees it null.
        m_deviceScale = DeviceScale.getInstance(AppConfig.getInstance().getProperty("scaleServer"));
        if (m_deviceScale.existsScale()) {
            if (shutdownTimer != null) {
                shutdownTimer.start();
            }
            m_deviceScale.start();            
        } else {
            logger.warn("Scale could not be initialized.");            
        }
    }

    public static void start(String baseUri) {
        Map<String, String> initParams = new HashMap<>();

        // Jersey scans this package for resource classes.
        initParams.put("com.sun.jersey.config.property.packages", "org.drareria.webservice.resources");

        try {
            // A bind failure or a bad URI is logged and leaves m_threadSelector as it was.
            m_threadSelector = GrizzlyWebContainerFactory.create(baseUri, initParams);

        } catch (IOException ex) {
            Logger.getLogger(MobileServer.class.getName()).log(Level.ERROR, null, ex);
            return;
        } catch (IllegalArgumentException ex) {
            Logger.getLogger(MobileServer.class.getName()).log(Level.ERROR, null, ex);
            return;
        }

        Logger.getLogger(MobileServer.class.getName()).log(Level.INFO, "Mobile Server Started on: " + baseUri);
    }

    public static void stop() {
        if (m_threadSelector != null) m_threadSelector.stopEndpoint();
    }

    
    /**
     * Returns false at the first failed step: Hibernate cannot start, no database is found, or
     * compareDatabase reports a schema older than required after updateBuild has run. A
     * HibernateException from any step also gives false.
     */
    private static boolean initDb() {
        try {
            try {
                HibernateUtil.createInstance(m_props.getProperties());
            }
            catch(ExceptionInInitializerError e) {
                logger.fatal("Could not initialize database" + e.getMessage());
                return(false);
            }
            if (DatabaseValidator.databaseExists() == false) {
                logger.fatal("Found no valid database");
                return(false);
            }
            DatabaseValidator.updateBuild();
            if (DatabaseValidator.compareDatabase() > 0) {
                logger.fatal("Database schema version < required schema version. DB needs upgrading");
                return(false);
            }
        } catch (HibernateException e) {
            logger.fatal("Hibernate error: " + e.getMessage());
            return(false);
        }
        return(true);
    }


    
}
