/*
 * Feeds ServiceDaemon's private readInput, called by reflection, with records that
 * BarcodeScanner.write puts into a byte stream, and then checks the printer file named in the
 * settings.
 */
package org.drareria.tpv.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.drareria.stubs.BarcodeScanner;
import org.drareria.webservice.TestServer;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The daemon's reading of the scanner's records, fed by the stand-in scanner; only the fake
 * ticket action is run.
 */
public class ServiceDaemonTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private File printer;

    /**
     * Before each test, the printer setting points at a file in the temporary folder, so any
     * printed ticket is appended there. The private static ean buffer is also replaced by
     * reflection, so every test starts with an empty one.
     */
    @Before
    public void printer() throws Exception {
        printer = new File(dir.getRoot(), "printer");
        TestServer.settings(dir.getRoot(), "printer=" + printer);
        Field ean = ServiceDaemon.class.getDeclaredField("ean");
        ean.setAccessible(true);
        ean.set(null, new StringBuffer(14));
    }

    private void scan(String... barcodes) throws Exception {
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        for (String barcode : barcodes) {
            BarcodeScanner.write(records, barcode);
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.toByteArray()));
        Method readInput = ServiceDaemon.class.getDeclaredMethod("readInput", DataInputStream.class);
        readInput.setAccessible(true);
        ServiceDaemon daemon = new ServiceDaemon();
        // readInput is called once per 96-byte record; the count is the byte total divided by 96,
        // so a shorter tail would not be read.
        for (int i = records.size() / 96; i > 0; i--) {
            readInput.invoke(daemon, in);
        }
    }

    @Test
    public void fakeTicketCodePrintsTheTestTicket() throws Exception {
        // This code prints the test ticket. Scanning it again appends a second ticket of the same
        // length, doubling the file.
        scan("2100000000067");
        String ticket = new String(Files.readAllBytes(printer.toPath()));
        assertTrue(ticket, ticket.contains("Weight: 1.250 kg"));
        scan("2100000000067");
        assertEquals(2 * ticket.length(), Files.readAllBytes(printer.toPath()).length);
    }

    @Test
    public void otherCodesDoNothing() throws Exception {
        // A different prefix, a code one digit shorter, one a digit longer, and another
        // thirteen-digit number each print nothing, so the printer file is never created.
        scan("2200000000067", "210000000006", "21000000000677", "2100000000997");
        assertFalse(printer.exists());
    }
}
