/*
 * Reads fixed-size records from an input device, assembles digit key presses into a 13-digit code,
 * and on a line break after exactly 13 digits runs a system action chosen by that code. main opens
 * the device and calls readInput forever. ean is the shared buffer that readInput fills, resets
 * and hands to doAction.
 */
package org.drareria.tpv.util;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.drareria.webservice.MobileServer;
import org.drareria.webservice.resources.PrintScaleTicket;

public class ServiceDaemon {

    private final static byte KEY = 0x1;
    private final static byte ENTER = 0x1c;

    /**
     * Each readFully fills all 96 bytes, so one call consumes one record.
     */
    private byte[] input = new byte[96];
    /**
     * Indexed by the record's value byte: 2 to 11 give '1' to '9' then '0', 12 to 27 give a space,
     * which resets the code, and 28 (ENTER) gives the line break.
     */
    private final String map = "  1234567890                \n";
    private static StringBuffer ean;

    public static void main(String[] args){
     
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream("/dev/input/event0"));
        } catch (FileNotFoundException ex) {
            Logger.getLogger(MobileServer.class.getName()).log(Level.FATAL, null, ex);
            System.exit(1);
        }

        ServiceDaemon sd = new ServiceDaemon();
        ean = new StringBuffer(14);
        while (true) {
            sd.readInput(in);
        }

        
    }    
    private void readInput(DataInputStream in) {
        int value = 0;

        try {
            in.readFully(input);

            byte type = input[24];
            value = input[26];

            // Only read the key pressed event
            if (type == KEY && 1 < value && value <= ENTER) {
                // Values at or below 1 and above ENTER are skipped, which keeps charAt inside the
                // 29-character map.
                char digit = map.charAt(value);
                switch (digit) {
                    case '\n':
                        // The line break is appended before doAction, so the buffer it receives
                        // has 14 characters; any other length just clears the buffer.
                        if (ean.length() == 13) {
                            ean.append(digit);
                            doAction(ean);
                        }
                        ean = new StringBuffer(14);
                        break;
                    case ' ':
                        ean = new StringBuffer(14);
                        break;
                    default:
                        // A 14th digit clears the buffer instead of growing it, so the code starts
                        // over.
                        if (ean.length() < 13) {
                            ean.append(digit);
                        } else {
                            ean = new StringBuffer(14);
                        }
                        break;
                }
            }
        } catch (IndexOutOfBoundsException iex) {
            // Logged, and the caller's loop simply reads the next record.
            Logger.getLogger(MobileServer.class.getName()).log(Level.FATAL, "Bad index: " + value);
        } catch (IOException ex) {
            // The device is gone or at its end: the process exits with status 1.
            Logger.getLogger(MobileServer.class.getName()).log(Level.FATAL, "Bad IO: " + value);
            System.exit(1);
        }
    }

    private final static String SHUTDOWN = "01";
    private final static String REBOOT = "02";
    private final static String START_SERVICE = "03";
    private final static String STOP_SERVICE = "04";
    private final static String RESTART_SERVICE = "05";
    private final static String FAKE_TICKET = "06";

    private final static String SHUTDOWN_CMD = "shutdown -h now";
    private final static String REBOOT_CMD = "shutdown -r now";
    private final static String START_SERVICE_CMD = "service posperd start";
    private final static String STOP_SERVICE_CMD = "service posperd stop";
    private final static String RESTART_SERVICE_CMD = "service posperd restart";

    private final static String EAN_TYPE = "210";

    private void doAction(StringBuffer ean) {
        // Only codes starting with 210 act, and characters 10 and 11 select the action. For
        // example, 2100000000015 gives 01 and runs the shutdown command; an unmatched pair does
        // nothing.
        if (EAN_TYPE.equals(ean.substring(0, 3))) {
            try {
                switch (ean.substring(10, 12)) {
                    case SHUTDOWN:
                        Runtime.getRuntime().exec(SHUTDOWN_CMD); 
                        break;
                    case REBOOT:
                        Runtime.getRuntime().exec(REBOOT_CMD); 
                        break;
                    case START_SERVICE:
                        Runtime.getRuntime().exec(START_SERVICE_CMD); 
                        break;
                    case STOP_SERVICE:
                        Runtime.getRuntime().exec(STOP_SERVICE_CMD); 
                        break;
                    case RESTART_SERVICE:
                        Runtime.getRuntime().exec(RESTART_SERVICE_CMD); 
                        break;
                    case FAKE_TICKET:
                        new PrintScaleTicket().printFakeTicket();
                        break;
                }
            } catch (IOException ex) {
                java.util.logging.Logger.getLogger(ServiceDaemon.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
            }
        }

    }

}
