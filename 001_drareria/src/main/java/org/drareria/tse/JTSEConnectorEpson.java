/*
 * Implements the JTSEConnector interface for Epson devices, with a lazily created shared instance.
 * The constructor only logs an error, and every interface method except loginAdmin throws
 * UnsupportedOperationException, which is unchecked and not wrapped in BasicException.
 */
package org.drareria.tse;

import java.util.List;

import org.apache.log4j.Logger;
import org.drareria.basic.BasicException;

public class JTSEConnectorEpson implements JTSEConnector {

    /**
     * Shared connector created by getInstance. The constructor is public, so callers can also
     * create separate instances.
     */
    private static JTSEConnectorEpson instance;

    /**
     * Instantiates JTSE implementation
     */
    public JTSEConnectorEpson() {
        // This error is logged for every instance created, including the one getInstance creates.
        Logger.getLogger(this.getClass().getName()).error("Epson connector is not yet implemented");
    }

    /**
     * Gets a static instance of the TSE implementation
     * @return
     */
    public static JTSEConnectorEpson getInstance() {
        // Created on the first call and reused afterwards. No device is opened.
        if (instance == null) {
            instance = new JTSEConnectorEpson();
        }
        return instance;
    }

    @Override
    public void setup() {
        // UnsupportedOperationException is unchecked, so callers that only catch BasicException
        // will not catch it.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void initialize() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * loginAdmin returns without doing anything, unlike the other methods here, which all throw.
     */
    @Override
    public void loginAdmin() throws BasicException {
    }

    @Override
    public String selfTest() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void registerClient(String clientId) throws BasicException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void close() throws BasicException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void tryRestartIfCommunincationFails() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     *
     * @throws org.drareria.basic.BasicException
     */
    @Override
    public void logoutAdmin() throws BasicException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void deactivate() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void activate() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void disableSE(String security_string) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String execCommand(String cmd, String params) throws BasicException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Retrieves a list of clients
     * @return
     * @throws org.drareria.basic.BasicException
     */
    @Override
    public List<String> getClientList() throws BasicException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void deregisterClient(String clientId) throws BasicException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getTSESerialNumber() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getManufacturer() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getSignatureAlgorithm() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean checkLicense() throws BasicException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
