/*
 * Stand-in for the barcode scanner, which this machine lacks (see README): writes each barcode as
 * the key events of a 32-bit Linux input device (16 bytes an event: time in seconds and
 * microseconds, type, code, value), one 96-byte record a key, into the device path.
 *
 * java -cp drareria.jar org.drareria.stubs.BarcodeScanner [--device=PATH] [BARCODE ...]
 * Without barcodes it reads one a line from standard input until it ends.
 */
package org.drareria.stubs;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class BarcodeScanner {

    private static final short EV_SYN = 0;
    private static final short EV_KEY = 1;
    private static final short EV_MSC = 4;
    private static final short MSC_SCAN = 4;
    private static final short KEY_ENTER = 28;
    private static final int EVENT_SIZE = 16;

    public static void main(String[] args) throws IOException {
        String device = "/dev/input/event0";
        List<String> barcodes = new ArrayList<>();
        for (String arg : args) {
            if (arg.startsWith("--device=")) {
                device = arg.substring("--device=".length());
            } else {
                barcodes.add(arg);
            }
        }
        try (OutputStream out = new FileOutputStream(device)) {
            if (barcodes.isEmpty()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    write(out, line.trim());
                }
            } else {
                for (String barcode : barcodes) {
                    write(out, barcode);
                }
            }
        }
    }

    /**
     * Writes the digits of the barcode (KEY_1..KEY_0 = 2..11) and the final Enter.
     */
    public static void write(OutputStream out, String barcode) throws IOException {
        for (char digit : barcode.toCharArray()) {
            if (digit < '0' || digit > '9') {
                throw new IllegalArgumentException("Not a digit: " + digit);
            }
            out.write(record(digit == '0' ? 11 : digit - '0' + 1));
        }
        out.write(record(KEY_ENTER));
        out.flush();
    }

    /**
     * One key as a scanner reports it: scan code, press and report, then scan code, release and
     * report.
     */
    private static byte[] record(int code) {
        ByteBuffer buffer = ByteBuffer.allocate(6 * EVENT_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        for (int value = 1; value >= 0; value--) {
            event(buffer, EV_MSC, MSC_SCAN, code);
            event(buffer, EV_KEY, (short) code, value);
            event(buffer, EV_SYN, (short) 0, 0);
        }
        return buffer.array();
    }

    private static void event(ByteBuffer buffer, short type, short code, int value) {
        long now = System.currentTimeMillis();
        buffer.putInt((int) (now / 1000)).putInt((int) (now % 1000) * 1000).putShort(type).putShort(code).putInt(value);
    }
}
