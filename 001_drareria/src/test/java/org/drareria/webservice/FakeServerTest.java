/*
 * Runs a single server for the whole class over the connector Fake and checks how commands are
 * routed and how replies are shaped. The connector answers with fixed values: transaction number
 * 81, signature counter 2187, a fixed tar file name, and the clients ks01 and ks02. Only the
 * connector and the password are set, so no TSE path and no licence file are involved. Transaction
 * commands are POSTs with a JSON body; admin commands are GETs below admin/.
 */
package org.drareria.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server with the Fake connector, started behind the licence gate.
 */
public class FakeServerTest {

    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    private static String tse;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.settings(dir.getRoot(), "tse_server.connector=Fake", "tse_server.password=secret");
        // The segment "secret" has to equal tse_server.password, and other values are refused (see
        // anotherPasswordIsForbidden).
        tse = TestServer.start() + "drareria/secret/tse/";
    }

    private static JSONObject exec(String command, String body) throws Exception {
        return new JSONObject(TestServer.post(tse + command, "application/json", body));
    }

    @Test
    public void transactionsAnswerWithSignatures() throws Exception {
        // A body holding only a clientId is enough for this connector to start a transaction.
        JSONObject start = exec("startTransaction", "{\"clientId\":\"ks01\"}");
        assertEquals("OK", start.getString("result"));
        assertEquals(81, start.getJSONObject("return-params").getInt("transactionNumber"));
        // processData is Base64 text.
        JSONObject update = exec("updateTransaction", "{\"processData\":\"YWJj\"}");
        assertEquals("OK", update.getString("result"));
        JSONObject finish = exec("finishTransaction", "{\"processData\":\"YWJj\"}");
        assertEquals(2187, finish.getJSONObject("return-params").getInt("signatureCounter"));
        JSONObject export = exec("exportData", "{\"withDelete\":true}");
        assertEquals("/home/user/mytarexport.tar", export.getJSONObject("return-params").getString("tarFilename"));
    }

    @Test
    public void invalidBodiesAndUnknownCommandsAreRefused() throws Exception {
        // A body that is not JSON still gets HTTP 200, with result exception_thrown and a message
        // starting "Invalid JSON". An unknown transaction command gets command_not_found.
        JSONObject invalid = exec("startTransaction", "no json");
        assertEquals("exception_thrown", invalid.getString("result"));
        assertTrue(invalid.getJSONObject("error").getString("exception-message").startsWith("Invalid JSON"));
        assertEquals("exception_thrown", exec("exportData", "{}").getString("result"));
        assertEquals("command_not_found", exec("cancel", "{}").getString("result"));
    }

    @Test
    public void adminCommandsAreListed() throws Exception {
        // Exactly four transaction commands are listed, one per line, in this order.
        assertEquals("startTransaction\nupdateTransaction\nfinishTransaction\nexportData\n",
                TestServer.get(tse + "admin/get_exec_commands"));
        assertTrue(TestServer.get(tse + "admin/get_admin_commands").startsWith("activate\ndeactivate\n"));
        assertEquals("ks01\nks02\n", TestServer.get(tse + "admin/get_client_list"));
        assertEquals("ecdsa-plain-SHA256", TestServer.get(tse + "admin/get_signature_algorithm"));
        // The self test reply carries the connector's fixed log memory size.
        assertEquals(2048, new JSONObject(TestServer.get(tse + "admin/self_test"))
                .getJSONObject("return-params").getInt("totalLogMemory"));
        assertEquals("OK", new JSONObject(TestServer.get(tse + "admin/deactivate")).getString("result"));
    }

    @Test
    public void anotherPasswordIsForbidden() throws Exception {
        // A wrong password segment is answered with status 403, which TestServer.call turns into
        // the IOException "HTTP 403".
        try {
            TestServer.get(tse.replace("/secret/", "/guess/") + "admin/get_manufacturer");
            fail();
        } catch (IOException ex) {
            assertEquals("HTTP 403", ex.getMessage());
        }
    }

    @Test
    public void unknownAdminCommandIsNotFound() throws Exception {
        // Names that are not admin commands, and a known command followed by an extra segment, get
        // command_not_found.
        assertEquals("command_not_found", new JSONObject(TestServer.get(tse + "admin/reboot")).getString("result"));
        assertEquals("command_not_found", new JSONObject(TestServer.get(tse + "admin/create_license")).getString("result"));
        assertEquals("command_not_found",
                new JSONObject(TestServer.get(tse + "admin/get_serial_nr/1")).getString("result"));
    }

    @Test
    public void clientsAreRegisteredAndTheTseDisabled() throws Exception {
        assertEquals("OK", new JSONObject(TestServer.get(tse + "admin/register_client/ks03")).getString("result"));
        // With this connector, disabling with this token is answered OK.
        assertEquals("OK", new JSONObject(TestServer.get(tse + "admin/disable_tse/I_know_this_can_never_be_undone"))
                .getString("result"));
    }
}
