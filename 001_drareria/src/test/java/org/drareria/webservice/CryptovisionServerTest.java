/*
 * Runs a single server for the whole class over the connector named in tse_server.connector and
 * drives it over HTTP. All of its paths point into one class-wide temporary folder. startServer
 * writes the device files and the settings, initializes the connector factory, starts the server,
 * and then builds the base URI for TSE commands, which contains the password from the settings.
 * The tests share this server and its TSE state, so each test that registers a client uses its own
 * id, and each test that changes the state or the licence files puts them back. Replies are JSON
 * with a "result", plus an "error" object when a command fails.
 */
package org.drareria.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.drareria.tse.TSEConnectorFactory;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server with the Cryptovision connector over the stand-in TSE, initialized as at start and
 * started behind the licence gate.
 */
public class CryptovisionServerTest {

    /**
     * This is a class rule, so the folder lives as long as the shared server does.
     */
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    private static String server;
    private static String tse;

    @BeforeClass
    public static void startServer() throws Exception {
        String root = dir.getRoot().getPath();
        // These directories must exist before the device files are written and before the licences
        // are written into them.
        for (String sub : new String[]{"license", "pi", "cid"}) {
            new File(root, sub).mkdir();
        }
        // These two files are the device data read from cidLoc. The pi licence is made from this
        // data, so changing serial later makes that licence invalid.
        Files.write(new File(root, "cid/cid").toPath(), "1b534d3030303030".getBytes());
        Files.write(new File(root, "cid/serial").toPath(), "0x1234abcd".getBytes());
        // Every path points into the temporary folder. The timepin uses the "bytes:" form that
        // AppConfig.getPropertyAsBytes reads.
        TestServer.settings(dir.getRoot(), "tse_server.connector=Cryptovision", "tse_server.password=secret",
                "tse_server.pin=12345", "tse_server.puk=123456",
                "tse_server.timepin=bytes:5,4,3,2,1", "tse_server.timepuk=654321",
                "path=" + root + "/tse", "tse_license_path=" + root + "/license",
                "licensePath=" + root + "/pi", "cidLoc=" + root + "/cid", "bootPath=" + root + "/boot");
        // The connector is initialized before the server starts, the same order the program uses
        // at start.
        TSEConnectorFactory.getInstance().initialize();
        server = TestServer.start();
        // The segment "secret" has to match tse_server.password.
        tse = server + "drareria/secret/tse/";
    }

    /**
     * Sends a JSON body by POST to a transaction command and parses the reply.
     */
    private static JSONObject exec(String command, String body) throws Exception {
        return new JSONObject(TestServer.post(tse + command, "application/json", body));
    }

    /**
     * Admin commands are GETs below admin/, and their replies are JSON.
     */
    private static JSONObject admin(String command) throws Exception {
        return new JSONObject(TestServer.get(tse + "admin/" + command));
    }

    /**
     * Returns error.cause from a failed reply.
     */
    private static String error(JSONObject reply) {
        return reply.getJSONObject("error").getString("cause");
    }

    @Test
    public void transactionsAreSignedForRegisteredClients() throws Exception {
        String start = "{\"clientId\":\"ks07\",\"processData\":\"\",\"processType\":\"Kassenbeleg-V1\","
                + "\"additionalData\":\"\"}";
        // A transaction can only start once the client has been registered through
        // admin/register_client.
        assertTrue(error(exec("startTransaction", start)).contains("not registered"));
        assertEquals("OK", admin("register_client/ks07").getString("result"));

        // The start returns the transaction number and the signature counter. An update of the
        // same transaction, whose processData is Base64, raises the counter by exactly one.
        JSONObject started = exec("startTransaction", start).getJSONObject("return-params");
        long number = started.getLong("transactionNumber");
        String rest = "\"clientId\":\"ks07\",\"transactionNumber\":" + number
                + ",\"processData\":\"YWJj\",\"processType\":\"Kassenbeleg-V1\"";
        JSONObject updated = exec("updateTransaction", "{" + rest + "}").getJSONObject("return-params");
        assertEquals(started.getLong("signatureCounter") + 1, updated.getLong("signatureCounter"));
        // get_serial_nr answers in plain text, not JSON, with the serial number that the start
        // reported.
        assertEquals(started.getString("serialNumber"), TestServer.get(tse + "admin/get_serial_nr"));
        String finish = "{" + rest + ",\"additionalData\":\"\"}";
        assertEquals("OK", exec("finishTransaction", finish).getString("result"));
        // Once a transaction is finished it is gone, so finishing it a second time reports it as
        // unknown.
        assertTrue(error(exec("finishTransaction", finish)).contains("Unknown transaction"));

        // With every range field at -1 and at most two records, the export file holds two lines
        // for this transaction. The first line starts with the client id and the number, and one
        // of the lines is an update record.
        String export = "{\"withDelete\":false,\"tarDirectory\":\"" + dir.getRoot() + "/export\",\"clientId\":\"ks07\","
                + "\"transactionNumber\":" + number + ",\"startTransactionNumber\":-1,\"endTransactionNumber\":-1,"
                + "\"startDate\":-1,\"endDate\":-1,\"maximumNumberRecords\":2}";
        String file = exec("exportData", export).getJSONObject("return-params").getString("tarFilename");
        String records = new String(Files.readAllBytes(new File(file).toPath()));
        assertTrue(records, records.startsWith("ks07;" + number + ";") && records.contains(";update;"));
        assertEquals(2, records.split("\n").length);
        // cid/cid is a file, so no export directory can be created below it, and the export fails
        // with exception_thrown.
        String noDirectory = export.replace(dir.getRoot() + "/export", dir.getRoot() + "/cid/cid/export");
        assertEquals("exception_thrown", exec("exportData", noDirectory).getString("result"));
    }

    @Test
    public void adminCommandsReportTheTse() throws Exception {
        // ks08 exists only inside this test and is removed again; get_client_list gives one id per
        // line.
        admin("register_client/ks08");
        assertTrue(TestServer.get(tse + "admin/get_client_list").contains("ks08\n"));
        assertEquals("OK", admin("deregister_client/ks08").getString("result"));
        assertTrue(!TestServer.get(tse + "admin/get_client_list").contains("ks08\n"));
        assertEquals("Cryptovision", TestServer.get(tse + "admin/get_manufacturer"));
        assertEquals("ecdsa-plain-SHA256", TestServer.get(tse + "admin/get_signature_algorithm"));
        JSONObject selfTest = admin("self_test").getJSONObject("return-params");
        assertEquals("active", selfTest.getString("tseStatus"));
        assertEquals("ecdsa-plain-SHA256", selfTest.getString("signatureAlgorithm"));
        // The self test reports four PIN flags, all false here.
        assertEquals("[false,false,false,false]", selfTest.getJSONArray("pinStatus").toString());
        // shutdown is not among the admin commands, so it gets command_not_found.
        assertEquals("command_not_found", admin("shutdown").getString("result"));
    }

    @Test
    public void deactivatedTseRefusesTransactionsUntilActivated() throws Exception {
        admin("register_client/ks09");
        String start = "{\"clientId\":\"ks09\",\"processData\":\"\",\"processType\":\"x\",\"additionalData\":\"\"}";
        // While the TSE is deactivated, starts are refused and a second deactivate fails;
        // activating it again lets transactions start, and leaves the shared TSE active for the
        // other tests.
        assertEquals("OK", admin("deactivate").getString("result"));
        assertTrue(error(exec("startTransaction", start)).contains("not active"));
        assertTrue(error(admin("deactivate")).contains("not active"));
        assertEquals("OK", admin("activate").getString("result"));
        assertEquals("OK", exec("startTransaction", start).getString("result"));
    }

    @Test
    public void disablingNeedsTheToken() throws Exception {
        // This token is refused with the given message, and the TSE stays active.
        JSONObject refused = admin("disable_tse/yes");
        assertEquals("Disabling failed. Wrong security token",
                refused.getJSONObject("error").getString("exception-message"));
        assertEquals("active", admin("self_test").getJSONObject("return-params").getString("tseStatus"));
    }

    @Test
    public void tseLicenceIsWrittenAndChecked() throws Exception {
        // The key file is deleted first, so the check starts without a licence whatever order the
        // tests run in. show_license then names license.key instead of giving its content.
        File key = new File(dir.getRoot(), "license/license.key");
        key.delete();
        assertTrue(TestServer.get(server + "license/tse/show_license").contains("license.key"));
        assertEquals("License is invalid\n", TestServer.get(server + "license/tse/check_license"));
        // write_license answers with a heading line followed by the content of the file it wrote,
        // and admin/show_license returns that same content.
        String written = TestServer.get(server + "license/tse/write_license");
        assertEquals("Lizenzdatei geschrieben:\n" + new String(Files.readAllBytes(key.toPath())) + "\n", written);
        assertEquals("License is valid.\n", TestServer.get(server + "license/tse/check_license"));
        assertEquals(written.substring("Lizenzdatei geschrieben:\n".length()), TestServer.get(tse + "admin/show_license"));
        // Appending one byte means the file no longer matches the key made from the device, and
        // admin/write_license writes a valid file again.
        Files.write(key.toPath(), "A".getBytes(), StandardOpenOption.APPEND);
        assertEquals("License is invalid\n", TestServer.get(server + "license/tse/check_license"));
        assertTrue(TestServer.get(tse + "admin/write_license").startsWith("Lizenzdatei geschrieben:\n"));
        assertEquals("License is valid.\n", TestServer.get(server + "license/tse/check_license"));
    }

    @Test
    public void piLicenceIsWrittenAndChecked() throws Exception {
        // The pi licence lives under licensePath. Until it has been written, show_license fails
        // with exception_thrown.
        String pi = server + "license/pi/";
        assertEquals("exception_thrown", new JSONObject(TestServer.get(pi + "show_license")).getString("result"));
        assertTrue(TestServer.get(pi + "write_license").startsWith("Lizenzdatei geschrieben:\n"));
        assertEquals("License is valid.\n", TestServer.get(pi + "check_license"));
        // The open license/pi path and the password-protected drareria/secret/pi path give the
        // same answer.
        assertEquals(TestServer.get(pi + "show_license"), TestServer.get(server + "drareria/secret/pi/show_license"));
        // Changing the serial changes the device data, so the licence stays invalid until it is
        // written again.
        Files.write(new File(dir.getRoot(), "cid/serial").toPath(), "0x1234abce".getBytes());
        assertEquals("License is invalid\n", TestServer.get(pi + "check_license"));
        assertTrue(TestServer.get(server + "drareria/secret/pi/write_license").startsWith("Lizenzdatei"));
        assertEquals("License is valid.\n", TestServer.get(pi + "check_license"));
        assertEquals("command_not_found",
                new JSONObject(TestServer.get(server + "drareria/secret/pi/activate")).getString("result"));
    }

    @Test
    public void licenceCommandsAreListedAndUnknownOnesNotFound() throws Exception {
        // Each command list has one line per command: the name, a tab, and the description.
        assertTrue(TestServer.get(server + "license/tse/show_license_commands")
                .contains("mount\tMount the TSE by label CVTSE\n"));
        assertTrue(TestServer.get(server + "license/pi/show_license_commands")
                .contains("mount\tMount the Pi SD card by label PIBOOT\n"));
        assertEquals("command_not_found",
                new JSONObject(TestServer.get(server + "license/tse/format")).getString("result"));
    }

    @Test
    public void failedUnmountAnswersWithTheCommandsMessage() throws Exception {
        // Nothing is mounted at the tse and boot paths, so umount fails, and its output, which
        // contains the path, comes back as exception-message.
        JSONObject tseReply = new JSONObject(TestServer.get(server + "license/tse/umount"));
        assertTrue(tseReply.getJSONObject("error").getString("exception-message").contains("/tse"));
        JSONObject piReply = new JSONObject(TestServer.get(server + "license/pi/umount"));
        assertTrue(piReply.getJSONObject("error").getString("exception-message").contains("/boot"));
    }

    @Test
    public void helpListsThePiCommands() throws Exception {
        // help/pi lists the commands one per line after a heading line. Naming one command, either
        // as a query parameter or as a path segment, returns just its line, and an unknown name
        // gets command_not_found.
        String list = TestServer.get(server + "help/pi");
        assertTrue(list.startsWith("Here comes the list of commands\nshow_license_commands\t"));
        assertTrue(list.endsWith("remount\tRemount Pi SD card.\n"));
        String line = "write_license\tCreate a new license file\n";
        assertEquals(line, TestServer.get(server + "help/pi?command=write_license"));
        assertEquals(line, TestServer.get(server + "help/pi/write_license"));
        assertEquals("command_not_found", new JSONObject(TestServer.get(server + "help/pi/format")).getString("result"));
    }
}
