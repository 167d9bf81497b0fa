/*
 * Serves plain-text help for the Pi license commands under help/pi. With no command query
 * parameter it returns a heading followed by the full command list, taken from the
 * show_license_commands branch of LicenseResource.PiLicenseCmd. Otherwise it hands off to
 * HelpSingleCmd, which looks up one PiLicenseCommands constant by exact name and returns its
 * description.
 */
package org.drareria.webservice.resources;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.log4j.Logger;
import org.drareria.tpv.util.JsonUtils;

@Path("help")
public class HelpResource {
    private final Logger logger = Logger.getLogger(getClass().getName());

    @Path("pi")
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public String HelpCmd(@QueryParam("command") @DefaultValue("default") String cmd) {
        if (cmd==null || cmd.isEmpty()) {
            return cmd+"\n";
        }
        // "default" is the value @DefaultValue injects, so a client that literally sends
        // command=default also gets the full list.
        if (!"default".equals(cmd)) {
            return HelpSingleCmd(cmd);
        }
        return "Here comes the list of commands\n"
                + new LicenseResource().PiLicenseCmd(PiLicenseCommands.show_license_commands.name());
    }

    @Path("pi/{command}")
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public String HelpSingleCmd(@PathParam("command") String cmd) {
        if (cmd==null || cmd.isEmpty()) {
            return cmd+"\n";
        }
        try {
            // valueOf is case-sensitive, so "Mount" throws IllegalArgumentException and yields the
            // JSON command_not_found string, not a description.
            return cmd + "\t" + PiLicenseCommands.valueOf(cmd).getDescription() + "\n";
        } catch (IllegalArgumentException ex) {
            return JsonUtils.jsonReturnString(cmd, ReturnCodes.command_not_found);
        }
    }
}
