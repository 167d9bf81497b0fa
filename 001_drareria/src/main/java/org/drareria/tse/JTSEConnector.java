package org.drareria.tse;

import java.util.List;

import org.drareria.basic.BasicException;

/**
 * Interface for TSE-Client<br>
 * <br>
 * Supports:<br>
 * List commands<br>
 * Administrative commands: Users. Lists, TSE-Control<br>
 * General commands: Connection, Clients, SelfTest
 *
 */
public interface JTSEConnector {
	public String execCommand(String command, String parameter) throws BasicException;

	public String selfTest();

	void setup() throws BasicException;

// Admin commands
	void initialize() throws BasicException;
	void registerClient(String sClientName) throws BasicException;
	void deregisterClient(String sClientName) throws BasicException;

	void close() throws BasicException;

	void tryRestartIfCommunincationFails();

	void loginAdmin() throws BasicException;
	void logoutAdmin() throws BasicException;
	void deactivate() throws BasicException;
	void activate() throws BasicException;

	void disableSE(String seId) throws BasicException;

	List<String> getClientList() throws BasicException;
	/**
	 * CheckTSELicense derives its license key from this value, so it must stay stable for a given
	 * TSE.
	 */
	String getTSESerialNumber();
	String getManufacturer();
	String getSignatureAlgorithm();
	boolean checkLicense() throws BasicException;
}
