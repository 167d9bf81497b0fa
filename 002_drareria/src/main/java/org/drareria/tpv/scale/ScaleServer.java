package org.drareria.tpv.scale;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.drareria.basic.BasicException;
import org.drareria.resources.AppConfig;
import org.drareria.tpv.printer.DeviceTicket;
import org.drareria.webservice.TicketPrinter;

/**
 * Prints scale tickets on the configured printer.
 */
public class ScaleServer {

    private static final String FAKE_TICKET = "*** TEST TICKET ***\nWeight: 1.250 kg\n${id}\n\n";

    /**
     * Prints one test ticket with a sample weight and the current date and time.
     *
     * @return "ok", or the message of the failure
     */
    public String printFakeTicket() {
        try {
            TicketPrinter tp = new TicketPrinter(new DeviceTicket(AppConfig.getInstance()));
            tp.printTicket(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), FAKE_TICKET);
            return "ok";
        } catch (BasicException e) {
            return e.getMessage();
        }
    }
}
