/*
 * Provides JTSEConnectorSwissbit as a lazily created singleton, and constructing it logs an error.
 * Every interface method throws UnsupportedOperationException. That exception is unchecked, so it
 * passes through callers that only catch BasicException. Because TSEConnectorFactory.getInstance
 * calls tryRestartIfCommunincationFails on every request, selecting this connector makes each
 * factory call end in that exception.
 */
package org.drareria.tse;

import java.util.List;

import org.apache.log4j.Logger;
import org.drareria.basic.BasicException;

/**
 * Class JTSEConnectorSwissbit is the TSE connector for the Swissbit TSE.
 * It is not implemented yet; every operation throws
 * UnsupportedOperationException.
 *
 */
public class JTSEConnectorSwissbit implements JTSEConnector {

    /**
     * Null until the first getInstance call, then reused.
     */
    private static JTSEConnectorSwissbit instance;

    private JTSEConnectorSwissbit() {
        // Logged once per created instance, which means only on the first getInstance call.
        Logger.getLogger(this.getClass().getName()).error("Swissbit connector is not yet implemented");
    }

    /**
     * Returns the concrete type, whereas JTSEConnectorFake.getInstance returns the interface; the
     * factory stores either one as JTSEConnector.
     */
    public static JTSEConnectorSwissbit getInstance() {
        if (instance == null) {
            instance = new JTSEConnectorSwissbit();
        }
        return instance;
    }

    @Override
    public void setup() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void initialize() {
        throw new UnsupportedOperationException("Not supported yet.");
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
        // TSEConnectorFactory.getInstance calls this before returning the connector, so the throw
        // reaches every factory caller.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void loginAdmin() throws BasicException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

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
        // No JSON error envelope is produced here, unlike the other connector's command_not_found
        // reply; callers see the exception instead.
        throw new UnsupportedOperationException("Not supported yet.");
    }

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
