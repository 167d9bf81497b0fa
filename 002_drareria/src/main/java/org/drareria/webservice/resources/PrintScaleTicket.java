/*
 * Serves a "scale" web resource with two calls. A form POST builds a ticket device from the app
 * config and prints the ticket for the given id and template, returning "ok" or an error message.
 * A GET returns a fake ticket from a new scale server.
 */
package org.drareria.webservice.resources;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.drareria.basic.BasicException;
import org.drareria.resources.AppConfig;
import org.drareria.tpv.printer.DeviceTicket;
import org.drareria.tpv.scale.ScaleServer;
import org.drareria.webservice.TicketPrinter;

@Path("scale")
public class PrintScaleTicket {
	@POST
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces(MediaType.TEXT_PLAIN)
	public String printTicketForm(@FormParam("id") String id, @FormParam("template") String tmpl) {
		// A missing template stops the request before any device is built; id is passed on as
		// received, even when null.
		if(tmpl == null)
			return "no_template";
		try {
			AppConfig props = AppConfig.getInstance();
			DeviceTicket ticket = new DeviceTicket(props);
			TicketPrinter tp = new TicketPrinter(ticket);
			tp.printTicket(id, tmpl);
			return "ok";
		} catch (BasicException e) {
			// Print failures come back as the exception message in a normal plain-text response,
			// not as an HTTP error status.
			return e.getMessage();
		}
	}

	@GET
	@Produces(MediaType.TEXT_PLAIN)
	public String printFakeTicket() {
		ScaleServer sserver = new ScaleServer();
		return sserver.printFakeTicket();
	}
}
