package org.drareria.webservice;

import org.drareria.basic.BasicException;
import org.drareria.tpv.printer.DeviceTicket;

/**
 * Fills a ticket template and sends it to the printer.
 */
public class TicketPrinter {

    private final DeviceTicket m_device;

    public TicketPrinter(DeviceTicket device) {
        m_device = device;
    }

    /**
     * Replaces ${id} in the template by the id; a missing id prints as nothing.
     */
    public void printTicket(String id, String template) throws BasicException {
        m_device.write(template.replace("${id}", id == null ? "" : id));
    }
}
