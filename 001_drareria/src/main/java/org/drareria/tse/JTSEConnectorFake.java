/*
 * Answers every JTSEConnector call with fixed or clock-derived values without opening a device, so
 * transaction and maintenance flows can run end to end. execCommand parses the JSON parameters,
 * dispatches on the command name and returns a JSON string, logging transaction payloads to the
 * "output" logger. selfTest gathers the private getters into one status object. The only mutable
 * state is the wear value, which initialize sets and selfTest reports. The connector is a lazily
 * created singleton shared by all callers.
 */
package org.drareria.tse;

import com.cryptovision.SEAPI.TSE;
import com.cryptovision.SEAPI.exceptions.SEException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.drareria.basic.BasicException;
import org.drareria.resources.AppConfig;
import org.drareria.tpv.util.Base64;
import org.drareria.tpv.util.CheckTSELicense;
import org.drareria.tpv.util.JsonUtils;
import org.drareria.webservice.resources.ReturnCodes;

/**
 * Class JTSEConnectorFake is a TSE connector to mock a TSE with fixed
 * values.
 *
 */
public class JTSEConnectorFake implements JTSEConnector {

    /**
     * Holds the single shared connector, created by the first getInstance call and returned
     * unchanged afterwards.
     */
    private static JTSEConnectorFake instance;
    /**
     * Plain text that getTSESerialNumber Base64-encodes on each call, so the reported serial
     * number is identical on every run.
     */
    private final String tseSerialNumber = "Ich bin keine Seriennummer, aber die Antwort ist 42";

    // The path to the TSE device is not used by the fake connector
    private final String tse_path = AppConfig.getInstance().getProperty("path");

    /**
     * Reported as wearIndicator by selfTest; it is 0 until initialize has run and 20 after it.
     */
    private int wear;

    /**
     * Private so that instances come only from getInstance.
     */
    private JTSEConnectorFake() {
    }

    public static JTSEConnector getInstance() {
        if (instance == null) {
            instance = new JTSEConnectorFake();
        }
        return instance;
    }

    @Override
    public String execCommand(String cmd, String params) throws BasicException {
        // Parsing params before the switch means a malformed params string fails with
        // BasicException for every command, including unknown ones.
        try {
            JSONObject call_params = new JSONObject(params);
            // Success envelope from JsonUtils; only exportData uses it, because the transaction
            // cases return their own literal strings.
            JSONObject ret = JsonUtils.jsonReturnOk(cmd);

            switch (cmd) {
                case "exportData":
                    // getBoolean throws JSONException when withDelete is missing or not a boolean,
                    // and the catch below turns that into BasicException, so exportData requires
                    // the key.
                    Boolean withDelete = call_params.getBoolean("withDelete");
                    // The path is fixed and reaches the caller under return-params.tarFilename; no
                    // file is written here.
                    String file = "/home/user/mytarexport.tar";
                    JSONObject ret_params = new JSONObject();
                    ret_params.put("tarFilename", file);
                    ret.put("return-params", ret_params);
                    return ret.toString(JsonUtils.INDENT);
                case "finishTransaction":

                    // Only logTime changes between calls: it is the current time in whole seconds,
                    // milliseconds divided by 1000 with integer division, so 5999 ms gives 5.
                    // Serial number, counter and signature are fixed.
                    String result = "{\"result\":\"OK\","
                            + "\"return-params\":{\"serialNumber\":\"nR1F/OXR5zvcUXf80+M5XAXoMvRK7iXYtLNbjBfnS5A=\","
                            + "\"signatureCounter\":2187,"
                            + "\"logTime\":" + Long.toString((new Date().getTime() / 1000)) + ","
                            + "\"signatureValue\":\"X0qKsjkKONUK3XcMX6CjjqPPEvh722zgFndeGkmj9HYaEGh6VRpKmuL2Ae6efLYBpH2GmMjc0u4Z\\r\\n/QAitjS8Ig==\"},"
                            + "\"command\":\"finishTransaction\"}";
                    Logger.getLogger("output").info("** finishTransaction **");
                    // processData must be present; a missing key raises JSONException, which ends
                    // in BasicException through the catch. Its decoded bytes are logged as text in
                    // the platform charset.
                    Logger.getLogger("output").info(new String(Base64.decode(call_params.getString("processData"))));
                    // Re-parsing the literal checks that it is valid JSON and pretty-prints it for
                    // the log; the caller receives the unindented literal.
                    Logger.getLogger("output").info(new JSONObject(result).toString(JsonUtils.INDENT));
                    return result;
                case "startTransaction":
                    // Same layout as finishTransaction plus transactionNumber, with a
                    // signatureCounter one lower than finishTransaction's.
                    result = "{\"result\":\"OK\","
                            + "\"return-params\":{\"serialNumber\":\"nR1F/OXR5zvcUXf80+M5XAXoMvRK7iXYtLNbjBfnS5A=\","
                            + "\"transactionNumber\":81,"
                            + "\"signatureCounter\":2186,"
                            + "\"logTime\":" + Long.toString((new Date().getTime() / 1000)) + ","
                            + "\"signatureValue\":\"Yadv/j6WE1F8PduNl9n7b2SWCApVTA+cz8N4Csk/gvuaJlCXN21c4geU/NIU/RViWvwiO5gxQgsY\\r\\niD6V+9xY0Q==\"},"
                            + "\"command\":\"startTransaction\"}";
                    Logger.getLogger("output").info("** startTransaction **");
                    Logger.getLogger("output").info(new JSONObject(result).toString(JsonUtils.INDENT));
                    return result;
                case "updateTransaction":
                    // Reuses the startTransaction serial number, counter and signature; apart from
                    // the fresh logTime only the command name differs.
                    result = "{\"result\":\"OK\","
                            + "\"return-params\":{\"serialNumber\":\"nR1F/OXR5zvcUXf80+M5XAXoMvRK7iXYtLNbjBfnS5A=\","
                            + "\"signatureCounter\":2186,"
                            + "\"logTime\":" + Long.toString((new Date().getTime() / 1000)) + ","
                            + "\"signatureValue\":\"Yadv/j6WE1F8PduNl9n7b2SWCApVTA+cz8N4Csk/gvuaJlCXN21c4geU/NIU/RViWvwiO5gxQgsY\\r\\niD6V+9xY0Q==\"},"
                            + "\"command\":\"updateTransaction\"}";
                    Logger.getLogger("output").info("** updateTransaction **");
                    Logger.getLogger("output").info(new String(Base64.decode(call_params.getString("processData"))));
                    Logger.getLogger("output").info(new JSONObject(result).toString(JsonUtils.INDENT));
                    return result;
                default:
                    // Unknown commands are only logged here and fall out of the switch to the
                    // command_not_found return below instead of throwing.
                    Logger.getLogger(this.getClass().getName()).error("Unknown TSE command: " + cmd);
                    break;
            }

        } catch (JSONException ex) {
            // The message carries the whole params string, so the raw payload appears in both the
            // log and the exception.
            Logger.getLogger(this.getClass().getName()).error("Invalid JSON command structure: " + params);
            throw new BasicException("Invalid JSON command structure: " + params, ex);
        }

        // Reached only from the default branch, since every known case returns inside the switch.
        return JsonUtils.jsonReturnString(cmd, ReturnCodes.command_not_found);
    }

    private String export(JSONObject call_params, String cmd, boolean withDelete) throws JSONException, BasicException, IOException, SEException {

        return "/home/user/tar-files/mytarexport.tar";
    }

    @Override
    public void initialize() throws BasicException {
        wear = 20;
    }

    /**
     * Admin login and logout, client registration, setup, close and activation calls below all
     * return without doing anything, so callers following the device protocol carry on normally.
     */
    @Override
    public void loginAdmin() throws BasicException {
    }

    @Override
    public void logoutAdmin() throws BasicException {
    }

    @Override
    public void registerClient(String clientId) throws BasicException {
    }

    @Override
    public void deregisterClient(String clientId) throws BasicException {
    }

    @Override
    public List<String> getClientList() throws BasicException {
        // Builds a new list with two fixed ids on every call, so a caller that modifies it does
        // not affect later calls.
        List<String> client_list = new ArrayList<>();
        client_list.add("ks01");
        client_list.add("ks02");
        return client_list;
    }

    @Override
    public String selfTest() {
        // Memory fields are divided by 1024*1024 with integer division: total 2147483648 bytes
        // reports 2048, and available 1717986918 bytes reports 1638.
        JSONObject output = new JSONObject();
        output.put("tseStatus", getTSEStatus());
        output.put("publicKey", getPublicKey());
        output.put("manufacturer", getManufacturer());
        output.put("serialNumber", getTSESerialNumber());
        output.put("implementationVersion", "Example FakeSE-API v2.0.0");
        output.put("apiVersion", "Example FakeSE-API v2.0");
        output.put("availableLogMemory", getAvailableLogMemory() / (1024 * 1024));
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
        output.put("totalLogMemory", getTotalLogMemory() / (1024 * 1024));
        output.put("transactionCounter", getTransactionCounter());
        // Reads the field directly, so a self test run before initialize reports 0.
        output.put("wearIndicator", wear);
        // Wrapped in the same JsonUtils success envelope as exportData and returned
        // pretty-printed.
        JSONObject ret = JsonUtils.jsonReturnOk("selfTest");
        ret.put("return-params", output);
        return ret.toString(JsonUtils.INDENT);
    }

    @Override
    public void setup() throws BasicException {
    }

    @Override
    public void tryRestartIfCommunincationFails() {

    }

    @Override
    public void close() throws BasicException {
    }

    @Override
    public void deactivate() throws BasicException {
    }

    @Override
    public void activate() throws BasicException {
    }

    @Override
    public void disableSE(String security_token) throws BasicException {
    }

    @Override
    public String getTSESerialNumber() {
        return Base64.encode(tseSerialNumber.getBytes());
    }

    @Override
    public String getManufacturer() {
        return "Example Vendor Test Division";
    }

    private String getTSEStatus() {
        // Reports the active lifecycle state from the Cryptovision SEAPI TSE.LCS enum whether or
        // not initialize, activate or deactivate has been called.
        return TSE.LCS.active.name();
    }

    private String getPublicKey() {
        return Base64.encode("This is a fake and does not represent a key".getBytes());
    }

    private long getAvailableLogMemory() {
        // 80 percent of the total, and the cast truncates: 0.8 * 2147483648 = 1717986918.4 becomes
        // 1717986918.
        return (long) (0.8 * getTotalLogMemory());
    }

    private long getCertificateExpirationDate() {
        // Current time in epoch seconds, so the expiration date reported is the moment of the self
        // test.
        return (new Date().getTime() / 1000);
    }

    /**
     * Fixed value, not derived from getClientList.
     */
    private long getCurrentNumberOfClients() {
        return 1;
    }

    private JSONArray getClients() {
        // Converts the list from getClientList. On BasicException it logs the message and returns
        // an empty array, so selfTest still completes.
        try {
            return new JSONArray(getClientList());
        } catch (BasicException ex) {
            Logger.getLogger(this.getClass().getName()).info("Cannot retrieve client list:" + ex.getMessage());
        }
        return new JSONArray();
    }

    private long getCurrentNumberOfTransactions() {
        return 4;
    }

    private long getMaxNumberOfClients() {
        return 50;
    }

    private long getMaxNumberOfTransactions() {
        return 1024;
    }

    private JSONArray getOpenTransactions() {
        // Parsed from a literal on each call; the JSON parser accepts the space before 46.
        return new JSONArray("[1,2,3,7,8,9, 46,47]");
    }

    private JSONArray getPinStatus() {
        return new JSONArray("[false,false,false,false]");
    }

    @Override
    public String getSignatureAlgorithm() {
        return "ecdsa-plain-SHA256";
    }

    private long getSignatureCounter() {
        return 2019;
    }

    private long getTotalLogMemory() {
        // 2^31 bytes; the l suffix is needed because the value is one more than Integer.MAX_VALUE.
        return 2147483648l;
    }

    private long getTransactionCounter() {
        return 333;
    }

    @Override
    public boolean checkLicense() throws BasicException {
        // The equals call is made on the literal, so a missing cfl property takes the else branch
        // and runs the license check. Only the exact text false skips the check and reports the
        // license as valid.
        if ("false".equals(AppConfig.getInstance().getProperty("cfl"))) {
            return true;
        } else {
            return new CheckTSELicense().checkLicense();
        }
    }
}
