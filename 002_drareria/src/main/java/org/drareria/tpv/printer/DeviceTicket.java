package org.drareria.tpv.printer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.drareria.basic.BasicException;
import org.drareria.resources.AppConfig;

/**
 * The ticket printer: a device or file, the settings key "printer", to which tickets are appended.
 */
public class DeviceTicket {

    private String device = "/dev/usb/lp0";

    /**
     * Without settings (null) or without the key the default device is used.
     */
    public DeviceTicket(AppConfig props) {
        if (props != null && !props.getProperty("printer").isEmpty()) {
            device = props.getProperty("printer");
        }
    }

    public void write(String ticket) throws BasicException {
        try (OutputStream out = new FileOutputStream(device, true)) {
            out.write(ticket.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ex) {
            throw new BasicException("Cannot print on " + device + ": " + ex.getMessage(), ex);
        }
    }
}
