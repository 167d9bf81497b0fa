/*
 * Maps a path segment under license/tse or license/pi to a TseLicenseCommands or PiLicenseCommands
 * constant and runs the matching action, returning plain text. Actions include mounting,
 * unmounting or remounting a device, showing, writing or checking a license file, and, for the TSE
 * only, initializing or closing the connector. Each request builds its own license checker and
 * mount helper. Failures come back as JSON strings: IOException and BasicException are logged and
 * reported with the exception. Names that match no constant are reported as command_not_found.
 */
package org.drareria.webservice.resources;

import java.io.IOException;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.log4j.Logger;
import org.drareria.basic.BasicException;
import org.drareria.tpv.util.CheckPiLicense;
import org.drareria.tpv.util.CheckTSELicense;
import org.drareria.tpv.util.JsonUtils;
import org.drareria.tpv.util.MountPiBoot;
import org.drareria.tpv.util.MountTSE;
import org.drareria.tse.JTSEConnector;
import org.drareria.tse.TSEConnectorFactory;

/**
 * Web-Interface for the Pi and TSE license check.
 *
 */
@Path("license")
public class LicenseResource {
    private final Logger logger = Logger.getLogger(getClass().getName());

    @Path("tse/{command}")
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public String TseLicenseCmd(@PathParam("command") String cmd) {
        CheckTSELicense l_server;
        MountTSE mtse;

        // The checker and mount helper are created before the command is parsed, so they are built
        // even for unknown commands.
        l_server = new CheckTSELicense();
        mtse = new MountTSE();
        try {
            // valueOf needs the exact constant name. An unknown or misspelt name throws
            // IllegalArgumentException, which the last catch turns into command_not_found.
            switch (TseLicenseCommands.valueOf(cmd)) {
                case show_license_commands:
                    StringBuilder commands=new StringBuilder();
                    // Each line has the form name, tab, description, for example "umount\tUmount
                    // the TSE.\n", in declaration order.
                    for (TseLicenseCommands command : TseLicenseCommands.values()) {
                        commands.append(command);
                        commands.append("\t");
                        commands.append(command.getDescription());
                        commands.append("\n");
                    }
                    return(commands.toString());
                case mount:
                    mtse.mount();
                    return("TSE mounted");
                case umount:
                    mtse.umount();
                    return("TSE unmounted");
                case remount:
                    // Unmount runs before mount. If unmounting throws, mounting is not attempted
                    // and the exception is returned as JSON.
                    mtse.umount();
                    mtse.mount();
                    return("TSE remounted");
                case show_license:
                    return(l_server.showLicense());
                case write_license:
                    // The file is written first and then read back, so the response shows the
                    // license that was just written.
                    l_server.writeLicenseFile();
                    StringBuilder sb = new StringBuilder();
                    sb.append("Lizenzdatei geschrieben:\n");
                    sb.append(l_server.showLicense());
                    return(sb.toString());
                case check_license:
                    return(l_server.checkLicense()?"License is valid.\n":"License is invalid\n");
                case initialize:
                    JTSEConnector tse = TSEConnectorFactory.getInstance();
                    tse.initialize();
                    return("The TSE is initialized and can now be used.");
                case close:
                    // The connector is closed before the TSE is unmounted, so the transport layer
                    // is shut down while the device is still mounted.
                    tse = TSEConnectorFactory.getInstance();
                    tse.close();
                    new MountTSE().umount();
                    return("TSE closed and unmounted.");
            }
            // Reached only when the switch has no case for the parsed constant. With the shown
            // constants, every case returns before this point.
            return(JsonUtils.jsonReturnString(cmd, ReturnCodes.command_not_found));
        } catch (IOException | BasicException ex) {
            // Only the message is logged, not the stack trace. The client receives a JSON string
            // built from the exception.
            logger.error("Command " + cmd + " failed: " + ex.getMessage());
            return(JsonUtils.jsonReturnExceptionString(cmd, ex));
        } catch (IllegalArgumentException ex) {
            // This also catches an IllegalArgumentException thrown from inside an action, which is
            // then reported as command_not_found as well.
            return(JsonUtils.jsonReturnString(cmd, ReturnCodes.command_not_found));
        }
    }

    @Path("pi/{command}")
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public String PiLicenseCmd(@PathParam("command") String cmd) {
        CheckPiLicense l_server;
        MountPiBoot mpb;

        l_server = new CheckPiLicense();
        mpb = new MountPiBoot();
        try {
            // This switch accepts only Pi constants, so a TSE-only name such as initialize or
            // close fails valueOf here and yields command_not_found.
            switch (PiLicenseCommands.valueOf(cmd)) {
                case show_license_commands:
                    StringBuilder commands = new StringBuilder();
                    for (PiLicenseCommands command : PiLicenseCommands.values()) {
                        commands.append(command);
                        commands.append("\t");
                        commands.append(command.getDescription());
                        commands.append("\n");
                    }
                    return(commands.toString());
                case mount:
                    mpb.mount();
                    return("Pi boot partition mounted");
                case umount:
                    mpb.umount();
                    return("Pi boot partition unmounted");
                case remount:
                    // As with the TSE, if unmounting throws, the boot partition is not mounted
                    // again.
                    mpb.umount();
                    mpb.mount();
                    return("Pi boot partition remounted");
                case show_license:
                    return(l_server.showLicense());
                case write_license:
                    l_server.writeLicenseFile();
                    StringBuilder sb = new StringBuilder();
                    sb.append("Lizenzdatei geschrieben:\n");
                    sb.append(l_server.showLicense());
                    return(sb.toString());
                case check_license:
                    return(l_server.checkLicense()?"License is valid.\n":"License is invalid\n");
                }
            return(JsonUtils.jsonReturnString(cmd, ReturnCodes.command_not_found));
        } catch (IOException | BasicException ex) {
            logger.error("Command " + cmd + " failed: " + ex.getMessage());
            return(JsonUtils.jsonReturnExceptionString(cmd, ex));
        } catch (IllegalArgumentException ex) {
            return(JsonUtils.jsonReturnString(cmd, ReturnCodes.command_not_found));
        }
    }
}
