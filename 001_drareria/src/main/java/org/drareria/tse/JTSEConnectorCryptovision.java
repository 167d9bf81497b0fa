/*
 * Connects the application's JTSEConnector interface to a Cryptovision secure element through the
 * SEAPI TSE class. JSON requests become transaction and export calls, and the results come back as
 * JSON, with byte fields encoded in Base64. One shared instance keeps the device handle in a
 * static field; the constructor opens that handle from the application property file and caches
 * the device's serial number. initialize checks the device's lifecycle state, sets the PINs on a
 * new device, wraps initialization in an Admin login and logout, and then starts a Timer that
 * keeps the device clock in sync. selfTest collects status values, and close stops the timer
 * before it releases the handle.
 */
package org.drareria.tse;

import com.cryptovision.SEAPI.TSE;
import com.cryptovision.SEAPI.exceptions.SEException;
import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DLSequence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.drareria.basic.BasicException;
import org.drareria.resources.AppConfig;
import org.drareria.tpv.util.Base64;
import org.drareria.tpv.util.CheckTSELicense;
import org.drareria.tpv.util.JsonUtils;
import org.drareria.webservice.resources.ReturnCodes;

public class JTSEConnectorCryptovision implements JTSEConnector {

    /**
     * Lazily created shared connector. It is replaced by tryRestartIfCommunincationFails when the
     * device stops answering.
     */
    private static JTSEConnectorCryptovision instance;
    /**
     * Static, so each instance uses whichever handle the last constructor opened, including an
     * instance created before a restart.
     */
    private static TSE tseImpl;
    /**
     * Static so that a later initialize, or close, can cancel the timer started earlier, whichever
     * instance started it.
     */
    private static Timer timeUpdater;

    /**
     * The PIN and PUK values are read from AppConfig once, when the connector is built. setup
     * writes all four to the device, loginAdmin uses pin, and updateTime uses timepin.
     */
    private final byte[] pin = AppConfig.getInstance().getPropertyAsBytes("tse_server.pin");
    private final byte[] puk = AppConfig.getInstance().getPropertyAsBytes("tse_server.puk");
    private final byte[] timepin = AppConfig.getInstance().getPropertyAsBytes("tse_server.timepin");
    private final byte[] timepuk = AppConfig.getInstance().getPropertyAsBytes("tse_server.timepuk");

    /**
     * Base64 form of the key serial number, read once in the constructor and returned by
     * getTSESerialNumber without asking the device again.
     */
    private String tseSerialNumber;
    /**
     * Value of the "path" property, returned unchanged by getLicensePath.
     */
    private String tse_path = AppConfig.getInstance().getProperty("path");
    /**
     * Wear indicator captured by the last initialize and reported by selfTest. It stays 0 if
     * initialize has not run on this instance.
     */
    private int wear;
        
    /**
     * Instantiates JTSE implementation
     * @throws org.drareria.basic.BasicException if the TSE cannot be opened
     */
    private JTSEConnectorCryptovision() throws BasicException {
        try {

            // Opens the device using the settings in the application property file. This reassigns
            // the static handle shared by every instance.
            tseImpl = TSE.getInstance(AppConfig.getInstance().getPropFile());
            // Reads the serial number straight away, so a device that opens but cannot answer
            // still makes construction fail with an SEException, which is wrapped below.
            tseSerialNumber = Base64.encode(getSerialNumber());
        } catch (SEException ex) {
            Logger.getLogger(this.getClass().getName()).error("Cannot instantiate TSEConnector using config:" + AppConfig.getInstance().getPropFile());
            throw new BasicException("Cannot instantiate TSEConnector", ex);
        } catch (IOException ex) {
            Logger.getLogger(this.getClass().getName()).error("Error opening config file: " + AppConfig.getInstance().getPropFile());
            throw new BasicException("Error opening config file", ex);
        } 
    }

    /**
     * Gets a static instance of the TSE implementation
     * @return instance
     * @throws org.drareria.basic.BasicException if the TSE cannot be opened
     */
    public static JTSEConnector getInstance() throws BasicException {
        // The first successful call creates the connector. If the constructor throws, instance
        // stays null and the next call tries again.
        if (instance == null) {
            instance = new JTSEConnectorCryptovision();
        }
        return instance;
    }

    /**
     * Executes command "cmd" with parameters "params" on TSE
     * @param cmd 
     * @param params
     * @return the results of the execution
     * @throws org.drareria.basic.BasicException 
     */
    @Override
    public String execCommand(String cmd, String params) throws BasicException {

        // Any missing key or wrong value type in params raises a JSONException. It is rethrown as
        // a BasicException that includes the raw params text.
        try {
            // check if params is a valid JSON string
            JSONObject call_params = new JSONObject(params);
            JSONObject ret, ret_params;
            // The success envelope is built before the command runs. Each branch adds
            // "return-params" to it, while device failures skip it and throw instead.
            ret = JsonUtils.jsonReturnOk(cmd);

            // startTransaction, updateTransaction and finishTransaction decode their Base64 inputs
            // and send them to the device. They then echo back logTime, the signature counter and
            // Base64-encoded serial number and signature, and startTransaction also returns the
            // new transaction number.
            switch (cmd) {
                case "startTransaction":
                    TSE.StartTransactionResult startTransactionResult = tseImpl.startTransaction(
                        call_params.getString("clientId"),
                        Base64.decode(call_params.getString("processData")),
                        call_params.getString("processType"),
                        Base64.decode(call_params.getString("additionalData"))
                    );
                    ret_params = new JSONObject();
                    ret_params.put("logTime", startTransactionResult.logTime);
                    ret_params.put("serialNumber", Base64.encode(startTransactionResult.serialNumber));
                    ret_params.put("signatureCounter", startTransactionResult.signatureCounter);
                    ret_params.put("signatureValue", Base64.encode(startTransactionResult.signatureValue));
                    ret_params.put("transactionNumber", startTransactionResult.transactionNumber);
                    ret.put("return-params", ret_params);
                    Logger.getLogger("output").info("** startTransaction **");
                    Logger.getLogger("output").info(ret.toString(JsonUtils.INDENT));
                    return ret.toString(JsonUtils.INDENT);

                case "exportData":
                    // getBoolean requires a "withDelete" key. export then reads "tarDirectory",
                    // and on the non-deleting path it reads the filter fields as well.
                    Boolean withDelete = call_params.getBoolean("withDelete");
                    String file = export(call_params, cmd, withDelete);
                    ret_params = new JSONObject();
                    ret_params.put("tarFilename", file);
                    ret.put("return-params", ret_params);
                    Logger.getLogger("output").info("** exportData **");
                    Logger.getLogger("output").info(ret.toString(JsonUtils.INDENT));
                    return ret.toString(JsonUtils.INDENT);

                case "updateTransaction":
                    TSE.UpdateTransactionResult updateTransactionResult = tseImpl.updateTransaction(
                        call_params.getString("clientId"),
                        call_params.getLong("transactionNumber"),
                        Base64.decode(call_params.getString("processData")),
                        call_params.getString("processType")
                    );
                    ret_params = new JSONObject();
                    ret_params.put("logTime", updateTransactionResult.logTime);
                    ret_params.put("serialNumber", Base64.encode(updateTransactionResult.serialNumber));
                    ret_params.put("signatureCounter", updateTransactionResult.signatureCounter);
                    ret_params.put("signatureValue", Base64.encode(updateTransactionResult.signatureValue));
                    ret.put("return-params", ret_params);
                    Logger.getLogger("output").info("** updateTransaction **");
                    Logger.getLogger("output").info(ret.toString(JsonUtils.INDENT));
                    return ret.toString(JsonUtils.INDENT);

                case "finishTransaction":
                    // Base64 of an empty string decodes to zero bytes, and that case is passed on
                    // as null rather than as an empty array. startTransaction above passes its
                    // decoded additionalData as it is.
                    byte[] additionalData = Base64.decode(call_params.getString("additionalData"));
                    TSE.FinishTransactionResult finishTransactionResult = tseImpl.finishTransaction(
                        call_params.getString("clientId"), 
                        call_params.getLong("transactionNumber"), 
                        Base64.decode(call_params.getString("processData")), 
                        call_params.getString("processType"), 
                        additionalData.length == 0 ? null : additionalData
                    );

                    ret_params = new JSONObject();
                    ret_params.put("logTime", finishTransactionResult.logTime);
                    ret_params.put("serialNumber", Base64.encode(finishTransactionResult.serialNumber));
                    ret_params.put("signatureCounter", finishTransactionResult.signatureCounter);
                    ret_params.put("signatureValue", Base64.encode(finishTransactionResult.signatureValue));
                    ret.put("return-params", ret_params);
                    Logger.getLogger("output").info("** finishTransaction **");
                    Logger.getLogger("output").info(ret.toString(JsonUtils.INDENT));
                    return ret.toString(JsonUtils.INDENT);

                // An unknown command is only logged here. Control leaves the switch and reaches
                // the command_not_found reply after the try block.
                default:
                    Logger.getLogger(this.getClass().getName()).error("Unknown TSE command: " + cmd);
                    break;
            }
        } catch (SEException ex) {
            Logger.getLogger(this.getClass().getName()).error("TSE command error for: " + cmd);
            throw new BasicException("TSE command error for: " + cmd, ex);
        } catch (JSONException ex) {
            Logger.getLogger(this.getClass().getName()).error("Invalid JSON command structure: " + params);
            throw new BasicException("Invalid JSON command structure: " + params, ex);
        } catch (IOException ex) {
            Logger.getLogger(this.getClass().getName()).error("IO Error: " + ex.getMessage());
            throw new BasicException("IO Error", ex);
        }

        // by now it should already have returned
        return JsonUtils.jsonReturnString(cmd, ReturnCodes.command_not_found);
    }

    /**
     * Exports data from the TSE and saves it in a tar file 
     * @param call_params
     * @param cmd
     * @param withDelete
     * @return the path of the tar file
     * @throws JSONException 
     * @throws BasicException 
     * @throws IOException 
     * @throws SEException 
     */
    private String export(JSONObject call_params, String cmd, boolean withDelete)
            throws JSONException, BasicException, IOException, SEException {

        // Writes a timestamped export file into the given directory and returns its path. With
        // withDelete, the device's whole log is exported under an Admin login and then erased.
        String tarPath = call_params.getString("tarDirectory");

        try {
            File tarDir = new File(tarPath);
            // mkdir creates only the last path element. If the parent does not exist, the check
            // fails and the method ends with the "Cannot create tar directory" exception.
            if (tarDir.isDirectory() || tarDir.mkdir()) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                // The yyyyMMdd_HHmmss stamp has one-second resolution, so two exports to the same
                // directory within one second write to the same file name.
                String tar_file_path = tarPath + "/tse_export_" + dateFormat.format(new Date());
                File tarFile = new File(tar_file_path);
                // The stream is closed before deleteStoredData runs, so the erase happens only
                // after the export has been fully written and the file closed.
                try (FileOutputStream stream = new FileOutputStream(tarFile)) {

                    // The delete path passes null for every filter and so exports everything. An
                    // Admin login is needed first because the stored data is deleted afterwards.
                    if (withDelete) {
                        loginAdmin();
                        tseImpl.exportData(null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                stream
                        );
                    } else {
                        // A value of -1 in any numeric filter field means no filter, and it is
                        // sent as null. For example, startTransactionNumber 5,
                        // endTransactionNumber 9 and -1 elsewhere limits the export to that range
                        // of transaction numbers.
                        tseImpl.exportData(call_params.getString("clientId"),
                                call_params.getLong("transactionNumber") == -1 ? null : call_params.getLong("transactionNumber"),
                                call_params.getLong("startTransactionNumber") == -1 ? null : call_params.getLong("startTransactionNumber"),
                                call_params.getLong("endTransactionNumber") == -1 ? null : call_params.getLong("endTransactionNumber"),
                                call_params.getLong("startDate") == -1 ? null : call_params.getLong("startDate"),
                                call_params.getLong("endDate") == -1 ? null : call_params.getLong("endDate"),
                                call_params.getLong("maximumNumberRecords") == -1 ? null : call_params.getLong("maximumNumberRecords"),
                                stream
                        );
                    }
                } catch (SEException | BasicException | IOException | RuntimeException e) {
                    // no partial export file is left behind
                    tarFile.delete();
                    // The catch also covers a FileOutputStream that could not be opened. That
                    // FileNotFoundException is rethrown here and wrapped by the outer catch as
                    // "Cannot create tar file."
                    throw e;
                }
                // Reached only when the export did not throw, so the data is never deleted without
                // a finished export file.
                if (withDelete) {
                    tseImpl.deleteStoredData();
                    logoutAdmin();
                }
                Logger.getLogger("output").info("** export **");
                Logger.getLogger("output").info(tar_file_path);
                return tar_file_path;
            }
        } catch (FileNotFoundException e) {
            throw new BasicException("Cannot create tar file.", e);
        }

        throw new BasicException("Cannot create tar directory: " + tarPath);
    }

    /**
     * Initialization of the TSE
     * @throws org.drareria.basic.BasicException
     * 
     */
    @Override
    public void initialize() throws BasicException {

        // first initialize the TSE
        try {
            // The lifecycle state decides which setup steps run. Unknown, deactivated and disabled
            // devices stop initialization with a BasicException before the wear check or the
            // timer.
            TSE.LCS lcs = tseImpl.getLifeCycleState();

            switch (lcs) {
                // A device with no time and an active device both only need a time update. After
                // that, both fall through to the wear check and the timer start.
                case noTime:
                case active:
                    updateTime();
                    break;
                case deactivated:
                    throw new BasicException("TSE is deactivated");
                case disabled:
                    throw new BasicException("TSE is disabled");
                // The order matters: set the PINs on a new device, log in as Admin to be allowed
                // to initialize, log out, then set the time. The time update uses its own
                // TimeAdmin login.
                case notInitialized:
                    // A device that is not initialized but already has its PINs skips setup and
                    // goes straight to the Admin login.
                    if (tseIsNew()) {
                        setup(); 
                    }
                    loginAdmin();
                    tseImpl.initialize();
                    tseImpl.logOut("Admin");
                    updateTime();
                    break;
                case unknown:
                    throw new BasicException("TSE LifeCycleState unknown");
            }

            // A value of 100 or more aborts initialization before the time updater starts, so a
            // worn device never gets periodic time updates.
            wear = tseImpl.getWearIndicator();
            Logger.getLogger(this.getClass().getName()).info("Wear indicator (should be < 100): " + wear);
            if (wear >= 100) {
                throw new BasicException("Datenhaltung > 10 Jahre kann nicht garantiert werden. Neue TSE erforderlich. Wear indicator=" + tseImpl.getWearIndicator());
            }

            // update time will be done every n seconds according to the configured interval
            startTimeUpdater();

        } catch (SEException ex) {
            throw new BasicException("Initialization failed", ex);
        }
    }

    /**
     * Login with the ADMIN
     * @throws org.drareria.basic.BasicException
     */
    @Override
    public void loginAdmin() throws BasicException {
        try {
            // The device rejects bad credentials by returning a result rather than throwing. Any
            // result other than ok is turned into a BasicException whose message is the result
            // name.
            final TSE.AuthenticateUserResult res = tseImpl.authenticateUser("Admin", pin);
            if (res.authenticationResult != TSE.AuthenticationResult.ok) {
                throw new BasicException(res.authenticationResult.toString());
            }
        } catch (SEException ex) {
            throw new BasicException("Admin login failed.", ex);
        }
    }

    /**
     * logout with the ADMIN
     * @throws org.drareria.basic.BasicException
     */
    @Override
    public void logoutAdmin() throws BasicException {
        try {
            tseImpl.logOut("Admin");
        } catch (SEException ex) {
            throw new BasicException("Admin logout failed", ex);
        }
    }

    /**
     * Registers a new client
     * @param clientId
     * @throws org.drareria.basic.BasicException
     */
    @Override
    public void registerClient(String clientId) throws BasicException {
        try {
            // The client ID is mapped to the key identified by the parsed serial number, the same
            // one cached in tseSerialNumber.
            byte[] serialNumber = getSerialNumber();
            tseImpl.mapERStoKey(clientId, serialNumber);
        } catch (SEException ex) {
            throw new BasicException("Getting serial number failed.", ex);
        }
    }

    @Override
    public void deregisterClient(String clientId) throws BasicException {
        try {
            // Deregistering maps the client to an empty key serial, which replaces the key set by
            // registerClient.
            tseImpl.mapERStoKey(clientId, new byte[0]);
        } catch (SEException ex) {
            throw new BasicException("Deregistering client failed: " + clientId, ex);
        }
    }

    /**
     * Extracts the key serial number from the device's serial-number export. The export is parsed
     * as BER-TLV, and the value of the first element with tag 0x04, the ASN.1 OCTET STRING tag, is
     * returned.
     */
    private byte[] getSerialNumber() throws SEException {
        final byte[] serialNumbers = tseImpl.exportSerialNumbers();

        // Create a parser instance
        BerTlvParser tlvParser = new BerTlvParser();
        BerTlvs tls = tlvParser.parse(serialNumbers);

        // Get BerTlv by tag
        return tls.find(new BerTag(new byte[]{(byte) 0x04})).getBytesValue();
    }

    /**
     * Retrieves a list of clients
     * @return the list of clients
     * @throws org.drareria.basic.BasicException
     */
    @Override
    public List<String> getClientList() throws BasicException {
        List<String> client_list = new ArrayList<>();
        try {
            // The mappings arrive DER-encoded as a sequence of sequences, one per client. Element
            // 0 of each is taken as the client ID.
            byte[] asn1 = tseImpl.getERSMappings();

            DLSequence mappings = (DLSequence) new ASN1InputStream(asn1).readObject();
            Enumeration<DLSequence> sequences = mappings.getObjects();

            while (sequences.hasMoreElements()) {
                DLSequence obj = sequences.nextElement();
                // toString of the first ASN.1 element gives its printable text form. For a
                // string-typed element, that text is the client ID itself.
                client_list.add(obj.getObjectAt(0).toString());
            }

        } catch (SEException ex) {
            throw new BasicException("Get ERS mappings failed", ex);
        } catch (IOException ex) {
            throw new BasicException("Cannot parse client mappings", ex);
        }
        return client_list;
    }

    /**
     * Collects status information of the TSE
     * @return the results of the test
     */
    @Override
    public String selfTest() {
        // Each getter used here catches its own device error, logs it and returns a placeholder
        // instead: -1 for numbers, "unknown_error" for text, an empty array for lists, or the name
        // of the unknown state for the status.
        JSONObject output = new JSONObject();

        output.put("tseStatus", getTSEStatus());
        output.put("publicKey", getPublicKey());
        output.put("manufacturer", getManufacturer());
        output.put("serialNumber", getTSESerialNumber());
        output.put("implementationVersion", tseImpl.getImplementationVersionString());
        output.put("apiVersion", TSE.getApiVersionString());
        // Bytes are converted to whole MiB with integer division, so 5,242,880 becomes 5. The -1
        // error value also becomes 0, because -1/1024 truncates to 0.
        output.put("availableLogMemory", getAvailableLogMemory() / 1024 / 1024);
        output.put("certificateExpirationDate", getCertificateExpirationDate());
        output.put("currentNumberOfClients", getCurrentNumberOfClients());
        output.put("currentNumberOfTransactions", getCurrentNumberOfTransactions());
        output.put("clients", getClients());
        output.put("maxNumberOfClients", getMaxNumberOfClients());
        output.put("maxNumberOfTransactions", getMaxNumberOfTransactions());
        output.put("openTransactions", getOpenTransactions());
        output.put("pinStatus", getPinStatus());
        output.put("signatureAlgorithm", getSignatureAlgorithm());
        output.put("signatureCounter", getSignatureCounter());
        output.put("totalLogMemory", getTotalLogMemory() / 1024 / 1024);
        output.put("transactionCounter", getTransactionCounter());
        // The value comes from the last initialize, not from a fresh query, and stays 0 if
        // initialize never ran.
        output.put("wearIndicator", wear);

        JSONObject ret = JsonUtils.jsonReturnOk("selfTest");
        ret.put("return-params", output);

        Logger.getLogger("output").info("** sselfTest **");
        Logger.getLogger("output").info(ret.toString(JsonUtils.INDENT));
        return ret.toString(JsonUtils.INDENT);
    }

    @Override
    public void setup() throws BasicException {
        try {
            // Writes the Admin PIN and PUK and the TimeAdmin PIN and PUK to the device in a single
            // call. initialize calls this only when tseIsNew reports a new device.
            tseImpl.initializePinValues(pin, puk, timepin, timepuk);
            Logger.getLogger(this.getClass().getName()).info("Setup with PINs and PUKs successful!");
        } catch (SEException ex) {
            throw new BasicException("Setup PINs failed", ex);
        }
    }

    /**
     * Checks if communication is ok, if not restart the module
     */
    @Override
    public void tryRestartIfCommunincationFails() {
        try {
            // A cheap status query is used as the liveness probe. Only an SEException triggers the
            // reconnect, and any other exception propagates.
            tseImpl.getLifeCycleState();

        } catch (SEException ex) {
            try {
                // A failure to close the broken handle is only logged, so the reconnect is still
                // attempted.
                tseImpl.close();
            } catch (IOException | SEException closeEx) {
                Logger.getLogger(this.getClass().getName()).info("Closing the failed TSE connection: " + closeEx.getMessage());
            }
            try {
                // The new constructor reopens the static handle and replaces the shared instance.
                // The time updater is not started again here. If the reconnect fails, the error is
                // logged and the old instance stays in place.
                instance = new JTSEConnectorCryptovision();
            } catch (BasicException restartEx) {
                Logger.getLogger(this.getClass().getName()).error("Restarting the TSE connection failed: " + restartEx.getMessage());
            }
        }

    }

    /**
     * Closes the TSE
     * @throws org.drareria.basic.BasicException
     */
    @Override
    public void close() throws BasicException {
        // The timer is cancelled before the handle is closed, so no scheduled time update runs
        // against a closed device.
        if (timeUpdater != null) {
            timeUpdater.cancel();
        }
        try {
            tseImpl.close();
        } catch (IOException | SEException ex) {
            throw new BasicException("Error closing the transport layer", ex);
        }
    }

    /**
     * Updates the time of the TSE
     * @throws org.drareria.basic.BasicException
     * @throws com.cryptovision.SEAPI.exceptions.SEException
     */
    private synchronized void updateTime() throws BasicException, SEException {
        // log in as TimeAdmin before updating the time
        final TSE.AuthenticateUserResult res = tseImpl.authenticateUser("TimeAdmin", timepin);
        // synchronized keeps the timer thread and initialize from interleaving their TimeAdmin
        // login, update and logout sequences. The device time is sent in whole seconds, so 12,345
        // ms of Unix time becomes 12.
        if (res.authenticationResult != TSE.AuthenticationResult.ok) {
            throw new BasicException(res.authenticationResult.toString());
        }
        // the time as unix time in seconds
        tseImpl.updateTime(System.currentTimeMillis() / 1000);
        // If the login or the update throws, this logout is skipped.
        tseImpl.logOut("TimeAdmin");
    }

    /**
     * Starts the process of updating the time at the interval specified in the TSE
     * @throws org.drareria.basic.BasicException
     * @throws com.cryptovision.SEAPI.exceptions.SEException
     */
    private void startTimeUpdater() throws BasicException, SEException {

        // update timeintervall is in seconds, we need milliseconds
        long interval = tseImpl.getTimeSyncInterval() * 1000;

        // one time updater for the TSE: initializing again replaces it
        if (timeUpdater != null) {
            // Cancelling the previous timer keeps repeated initialize calls from leaving several
            // updaters running.
            timeUpdater.cancel();
        }
        // A new Timer starts its own background thread for the time updates.
        timeUpdater = new Timer();

        // Errors are logged rather than rethrown, so a failed update does not stop the timer from
        // running the next one.
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                try {
                    updateTime();
                } catch (BasicException ex) {
                    Logger.getLogger(this.getClass().getName()).error("Update time error:" + ex.getMessage(), ex);
                } catch (SEException ex) {
                    Logger.getLogger(this.getClass().getName()).error("Update time error:" + ex.getMessage(), ex);
                }
            }
        };

        // The first run waits one full interval, because initialize has just set the time. For
        // example, a 60 s sync interval gives a 60,000 ms delay and period.
        timeUpdater.schedule(tt, interval, interval);

        Logger.getLogger(this.getClass().getName()).info("Time update every " + (interval / 1000) + " seconds.");
    }

    /**
     * Checks if the state of the TSE is unitialized
     * @return true if is "un-initialized" false otherwise
     * @throws org.drareria.basic.BasicException
     */
    private boolean tseIsNew() throws BasicException {
        try {
            boolean[] states = tseImpl.getPinStatus();
            // The first flag of the PIN status array is the marker for a new device. Any other
            // value, or a false flag, makes the method return false.
            if (states[0]) {
                return true;
            }
        } catch (SEException ex) {
            throw new BasicException("Get PIN status failed");
        }
        return false;
    }

    @Override
    public void deactivate() throws BasicException {
        try {
            tseImpl.deactivateTSE();
        } catch (SEException ex) {
            throw new BasicException("Deactivation failed", ex);
        }
    }

    @Override
    public void activate() throws BasicException {
        try {
            tseImpl.activateTSE();
        } catch (SEException ex) {
            throw new BasicException("Activation failed", ex);
        }
    }

    @Override
    public void disableSE(String security_token) throws BasicException {
        try {
            // The token must match this exact text, compared case-sensitively, before
            // disableSecureElement is called. A wrong or null token throws without touching the
            // device.
            if (!"I_know_this_can_never_be_undone".equals(security_token)) {
                throw new BasicException("Disabling failed. Wrong security token", new BasicException());
            }
            tseImpl.disableSecureElement();

        } catch (SEException ex) {
            throw new BasicException("Disabling the TSE failed", ex);
        }
    }

    @Override
    public String getTSESerialNumber() {
        return tseSerialNumber;
    }

    @Override
    public String getManufacturer() {
        return "Cryptovision";
    }

    private String getTSEStatus() {

        try {
            // A failed query is reported as the name of the unknown lifecycle state instead of
            // throwing.
            return tseImpl.getLifeCycleState().name();
        } catch (SEException ex) {
            Logger.getLogger(this.getClass().getName()).info("Cannot retrieve TSE status:" + ex.getMessage());
            return TSE.LCS.unknown.name();
        }

    }

    private String getPublicKey() {
        try {
            // The public key is looked up by the same key serial number used for registration,
            // then Base64-encoded.
            return Base64.encode(tseImpl.exportPublicKey(getSerialNumber()));
        } catch (SEException ex) {
            Logger.getLogger(this.getClass().getName()).info("Cannot retrieve public key:" + ex.getMessage());
            return "unknown_error";
        }
    }

    private long getAvailableLogMemory() {
        try {
            return tseImpl.getAvailableLogMemory();
        } catch (SEException ex) {
            Logger.getLogger(this.getClass().getName()).info("Cannot retrieve available log memory:" + ex.getMessage());
            return -1;
        }
    }

    private long getCertificateExpirationDate() {
        try {
            return tseImpl.getCertificateExpirationDate(getSerialNumber());
        } catch (SEException ex) {
            Logger.getLogger(this.getClass().getName()).info("Cannot retrieve certificate expiration date:" + ex.getMessage());
            return -1;
        }
    }

    private long getCurrentNumberOfClients() {
        try {
            return tseImpl.getCurrentNumberOfClients();
        } catch (SEException ex) {
            Logger.getLogger(this.getClass().getName()).info("Cannot retrieve current number of clients:" + ex.getMessage());
            return -1;
        }
    }

    /**
     * Wraps getClientList. A BasicException, including a failed parse, becomes an empty array.
     */
    private JSONArray getClients() {
        try {
            return new JSONArray(getClientList());
        } catch (BasicException ex) {
            Logger.getLogger(this.getClass().getName()).info("Cannot retrieve client list:" + ex.getMessage());
            return new JSONArray();
        }
    }

    private long getCurrentNumberOfTransactions() {
        try {
            return tseImpl.getCurrentNumberOfTransactions();
        } catch (SEException ex) {
            Logger.getLogger(this.getClass().getName()).info("Cannot retrieve current number of transactions:" + ex.getMessage());
            return -1;
        }
    }

    private long getMaxNumberOfClients() {
        try {
            return tseImpl.getMaxNumberOfClients();
        } catch (SEException ex) {
            Logger.getLogger(this.getClass().getName()).info("Cannot retrieve max number of clients:" + ex.getMessage());
            return -1;
        }
    }

    private long getMaxNumberOfTransactions() {
        try {
            return tseImpl.getMaxNumberOfTransactions();
        } catch (SEException ex) {
            Logger.getLogger(this.getClass().getName()).info("Cannot retrieve max number of transactions:" + ex.getMessage());
            return -1;
        }
    }

    private JSONArray getOpenTransactions() {
        try {
            return new JSONArray(tseImpl.getOpenTransactions());
        } catch (SEException ex) {
            Logger.getLogger(this.getClass().getName()).info("Cannot retrieve open transactions:" + ex.getMessage());
            return new JSONArray();
        }
    }

    private JSONArray getPinStatus() {
        try {
            return new JSONArray(tseImpl.getPinStatus());
        } catch (SEException ex) {
            Logger.getLogger(this.getClass().getName()).info("Cannot retrieve pin status:" + ex.getMessage());
            return new JSONArray();
        }
    }

    @Override
    public String getSignatureAlgorithm() {
        try {
            byte[] asn1 = tseImpl.getSignatureAlgorithm();
            DLSequence algorithm = (DLSequence) new ASN1InputStream(asn1).readObject();
            // The first element of the algorithm sequence, as text, is turned into a readable name
            // by SignatureAlgorithms.resolve. A BasicException from resolve ends in the
            // "unknown_error" fallback as well.
            return SignatureAlgorithms.resolve(algorithm.getObjectAt(0).toString());
        } catch (SEException | BasicException ex) {
            Logger.getLogger(this.getClass().getName()).info("Get signature algorithm failed: " + ex.getMessage());
        } catch (IOException ex) {
            Logger.getLogger(this.getClass().getName()).info("Cannot parse signature algorithm:" + ex.getMessage());
        }
        return "unknown_error";
    }

    private long getSignatureCounter() {
        try {
            return tseImpl.getSignatureCounter(getSerialNumber());
        } catch (SEException ex) {
            Logger.getLogger(this.getClass().getName()).info("Cannot retrieve signature counter:" + ex.getMessage());
            return -1;
        }
    }

    private long getTotalLogMemory() {
        try {
            return tseImpl.getTotalLogMemory();
        } catch (SEException ex) {
            Logger.getLogger(this.getClass().getName()).info("Cannot retrieve total log memory:" + ex.getMessage());
            return -1;
        }
    }

    private long getTransactionCounter() {
        try {
            return tseImpl.getTransactionCounter();
        } catch (SEException ex) {
            Logger.getLogger(this.getClass().getName()).info("Cannot retrieve transaction counter:" + ex.getMessage());
            return -1;
        }
    }

    @Override
    public boolean checkLicense() throws BasicException {
        // A new license checker is created on every call, so no result is cached here.
        return new CheckTSELicense().checkLicense();
    }
    
    /**
     * Returns the "path" value read from AppConfig when the connector was built.
     */
    public String getLicensePath() {
        return tse_path;
    }
}
