package org.drareria.resources;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Read configuration-properties and store them in memory.
 * Enable Singleton-support:
 * First initialize instance with: getInstance(File)
 * Subsequently get instance with getInstance()
 * 
 */
public class AppConfig {

	private static AppConfig instance;

	private Properties m_config;

	private String m_serverURI;
	
	//Path to property-file
	private String propFile;

	private static Logger logger = Logger.getLogger(AppConfig.class.getName());
	
	/**
	 * On a missing or unreadable file only an error is logged; the instance still exists with no
	 * properties, so every getProperty then returns "".
	 */
	private AppConfig(File configFile){
		logger = Logger.getLogger(AppConfig.class.getName());
		// Save Configuration File path
		propFile = configFile.getPath();
		// Load config from configFile
		m_config = new Properties();
		try (FileReader reader = new FileReader(configFile)) {
			m_config.load(reader);
		} catch (FileNotFoundException eFileNotFound) {
			logger.error("config file not found:: " + eFileNotFound.getMessage());
		} catch (IOException eIO) {
			logger.error("couldn't read config file: " + eIO.getMessage());
		}
	}
	
	/**
	 * AppConfig singleton accessor method.
	 * 
	 * @return 
	 * <code>AppConfig</code> the singleton <code>AppConfig</code> instance.
	 */
	public static AppConfig getInstance() {
		// getInstance(File) must run first; until then this logs a fatal message and returns null.
		if (instance == null) {
			logger.fatal("Configuration not instantiated");
		}
		return instance;
	}
	
	public static AppConfig getInstance(File propFile) {
		// Each call replaces the singleton with a freshly loaded instance.
		instance = new AppConfig(propFile);
		return instance;
	}

	public String getProperty(String sKey) {
		// Missing keys map to "" so callers can test isEmpty() instead of null.
		return (m_config.getProperty(sKey) == null) ? "" : m_config.getProperty(sKey);
	}
	
	public byte[] getPropertyAsBytes(String sKey) {
		byte[] ret = new byte[0];
		String value = getProperty(sKey);
		// Example: "bytes:1,-2,127" yields {1, -2, 127}. Each entry must parse as a signed byte
		// (-128..127), or NumberFormatException is thrown. A value without the prefix is encoded
		// with the platform default charset.
		if (!value.startsWith("bytes:")) {
			return value.getBytes();
		} else {
			String[] bytes = value.substring(6).split(",");
			for (int i=0; i < bytes.length; i++) {
				byte b = new Byte(bytes[i]);
				ret = addByteToArray(b, ret);
			}
			return ret;
		}
	}

	public String getServerURI() {
		// Read once per instance and cached; an empty value falls back to the local default on
		// every call.
		if (m_serverURI == null) {
			m_serverURI = getProperty("tse_server.URI");
		}
		return (m_serverURI.isEmpty() ? "http://localhost:8080/" : m_serverURI);
	}

	/**
	 * @return the propFile
	 */
	public String getPropFile() {
		return propFile;
	}

	/**
	 * @param propFile the propFile to set
	 */
	public void setPropFile(String propFile) {
		this.propFile = propFile;
	}
	
	/**
	 * Returns a new array one longer with value appended; the input array is not modified.
	 */
	private byte[] addByteToArray(byte value, byte[] array) {
		byte[] result = new byte[array.length +1];
		System.arraycopy(array, 0, result, 0, array.length);
		result[array.length] = value;
		return result;
	}
}
