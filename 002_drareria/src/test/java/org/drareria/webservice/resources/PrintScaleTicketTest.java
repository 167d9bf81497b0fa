package org.drareria.webservice.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.drareria.webservice.TestServer;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The scale resource, served by the TSE web service beside 001's resources.
 */
public class PrintScaleTicketTest {

    private static final String FORM = "application/x-www-form-urlencoded";

    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    private static String scale;
    private static File printer;

    @BeforeClass
    public static void startServer() throws Exception {
        printer = new File(dir.getRoot(), "printer");
        TestServer.settings(dir.getRoot(), "tse_server.connector=Fake", "printer=" + printer);
        scale = TestServer.start() + "scale";
    }

    private static String printed() throws Exception {
        return new String(Files.readAllBytes(printer.toPath()), "UTF-8");
    }

    @Test
    public void templateIsFilledAndPrinted() throws Exception {
        assertEquals("ok", TestServer.post(scale, FORM, "id=4711&template=Ticket+%24%7Bid%7D+%24%7Bid%7D%0A"));
        assertTrue(printed().endsWith("Ticket 4711 4711\n"));
        assertEquals("ok", TestServer.post(scale, FORM, "template=No+%24%7Bid%7D."));
        assertTrue(printed().endsWith("Ticket 4711 4711\nNo ."));
        assertEquals("no_template", TestServer.post(scale, FORM, "id=4712"));
    }

    @Test
    public void testTicketIsPrinted() throws Exception {
        assertEquals("ok", TestServer.get(scale));
        assertTrue(printed().contains("Weight: 1.250 kg\n"));
    }

    @Test
    public void printerFailureIsAnswered() throws Exception {
        File unwritable = new File(dir.getRoot(), "no/such/printer");
        TestServer.settings(dir.getRoot(), "tse_server.connector=Fake", "printer=" + unwritable);
        try {
            assertTrue(TestServer.post(scale, FORM, "id=1&template=x").startsWith("Cannot print on " + unwritable));
            assertTrue(TestServer.get(scale).startsWith("Cannot print on " + unwritable));
        } finally {
            TestServer.settings(dir.getRoot(), "tse_server.connector=Fake", "printer=" + printer);
        }
    }
}
