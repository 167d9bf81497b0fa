package org.drareria.tpv.util;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.drareria.resources.AppConfig;

public class AppLogLevel {
	private static Level m_logLevel;
	
	private AppLogLevel() {
	}
	
	public static void setLogLevel(String logLevel) {
		if (logLevel != null) {
			// Unrecognised names fall back to INFO. Only the "org.drareria.tse" logger and its
			// children are affected.
			m_logLevel = Level.INFO;
			switch (logLevel.toUpperCase()) {
			case "ALL": m_logLevel = Level.ALL; break;
			case "DEBUG": m_logLevel = Level.DEBUG;	break;
			case "ERROR": m_logLevel = Level.ERROR;	break;
			case "FATAL": m_logLevel = Level.FATAL;	break;
			case "INFO": m_logLevel = Level.INFO;	break;
			case "OFF": m_logLevel = Level.OFF;	break;
			case "WARN": m_logLevel = Level.WARN; break;
			case "TRACE": m_logLevel = Level.TRACE;	break;
			}
			Logger log = Logger.getLogger("org.drareria.tse");
			log.setLevel(m_logLevel);
		}		
	}
	
	public static void resetLogLevel() {
		// An unset key yields "", which becomes INFO.
		String logLevel = AppConfig.getInstance().getProperty("tse_server.logLevel");
		if (logLevel != null) {
			AppLogLevel.setLogLevel(logLevel);
		}
	}

}
