/*
 * Serves REST requests under drareria/{password} and rejects any request whose password differs
 * from the configured tse_server.password before a handler runs. Transaction commands arrive as
 * JSON POST bodies and go straight to the TSE connector. Admin commands arrive as GET path
 * segments, are resolved against AdminCommands, and run between an admin login and logout on that
 * connector. License display and writing use CheckTSELicense under the tse path and CheckPiLicense
 * under the pi path. Handlers answer in plain text and turn the failures they catch, and unknown
 * commands, into JSON strings built by JsonUtils instead of HTTP errors.
 */
package org.drareria.webservice.resources;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.drareria.basic.BasicException;
import org.drareria.resources.AppConfig;
import org.drareria.tpv.util.CheckLicense;
import org.drareria.tpv.util.CheckPiLicense;
import org.drareria.tpv.util.CheckTSELicense;
import org.drareria.tpv.util.JsonUtils;
import org.drareria.tse.JTSEConnector;
import org.drareria.tse.TSEConnectorFactory;

/**
 * REST Web Service: executes TSE commands, TSE admin commands and license
 * commands and returns the result as plain text.
 */
@Path("drareria/{password}")
public class TSEResource {

    private String password;

    /**
     * Constructor taking the password path parameter; a password other than the setting
     * tse_server.password is refused with 403 Forbidden
     */
    public TSEResource(@PathParam("password") String password) {
        this.password = password;
        // The configured password and the supplied one are both encoded as UTF-8, so the byte
        // comparison below compares like with like.
        byte[] expected = AppConfig.getInstance().getProperty("tse_server.password").getBytes(StandardCharsets.UTF_8);
        // MessageDigest.isEqual compares the byte arrays in a time that does not depend on where
        // the first mismatching byte is.
        if (!MessageDigest.isEqual(expected, password.getBytes(StandardCharsets.UTF_8))) {
            // Throwing from the constructor keeps JAX-RS from creating the resource, so no handler
            // method runs and the client receives 403.
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
    }

    /**
     * encoded parameter with function name TSE CMD data in JSON format
     *
     * @param cmd
     * @param jsonParameters JSON string
     * @return The return status of the TSE command
     */
    @POST
    @Path("tse/{command}")
    @Consumes("application/json")
    @Produces("text/plain")
    public String tseCmd(@PathParam("command") final String cmd, String jsonParameters) {

        try {
            // The connector comes from TSEConnectorFactory, the same factory that MobileServer
            // uses at startup to check the license and initialize the connector.
            JTSEConnector tse = TSEConnectorFactory.getInstance();
            // The command name and the raw JSON body go to the connector unchanged; this route has
            // no enum check and no admin login, so execCommand is left to validate the command.
            return tse.execCommand(cmd, jsonParameters);
        } catch (JSONException ex) {
            // Both failure types are logged with their stack trace and returned as a JSON error
            // string in a normal 200 response.
            Logger.getLogger(TSEResource.class.getName()).log(Level.ERROR, null, ex);
            return JsonUtils.jsonReturnExceptionString(cmd, ex);
        } catch (BasicException ex) {
            Logger.getLogger(TSEResource.class.getName()).log(Level.ERROR, null, ex);
            return JsonUtils.jsonReturnExceptionString(cmd, ex);
        }

    }

    /**
     * Checks for the correct command in enum AdminCommands. Switches to the
     * proper function and invokes it. return "ok" as a success message.
     *
     * @param cmd
     * @return The requested data or OK
     */
    @GET
    @Path("tse/admin/{command}")
    @Produces("text/plain")
    public String tseAdminCmd(@PathParam("command") final String cmd) {

        try {
            JTSEConnector tse = TSEConnectorFactory.getInstance();
            // The license checker is created before the switch so that the show_license and
            // write_license cases can use it.
            CheckLicense l_server = new CheckTSELicense();
            // Every admin command runs after an admin login, even the ones that only list enum
            // values; if login throws BasicException, the switch and the logout are both skipped.
            tse.loginAdmin();
            try {
                // valueOf throws IllegalArgumentException for any name that is not an enum
                // constant, and the bottom handler turns that into command_not_found; the inner
                // finally logs out first.
                switch (AdminCommands.valueOf(cmd)) {
                    // activate and deactivate break out of the switch and reach the OK reply after
                    // the logout.
                    case deactivate:
                        tse.deactivate();
                        break;
                    case activate:
                        tse.activate();
                        break;
                    case get_client_list:
                        // Each client id is followed by a newline, so an empty client list yields
                        // an empty string rather than an error.
                        StringBuilder clients = new StringBuilder();
                        for (String client : tse.getClientList()) {
                            clients.append(client);
                            clients.append("\n");
                        }
                        return clients.toString();
                    case get_exec_commands:
                        StringBuilder commands = new StringBuilder();
                        // One constant per line, e.g. four lines from startTransaction to
                        // exportData.
                        for (ExecCommands command : ExecCommands.values()) {
                            commands.append(command);
                            commands.append("\n");
                        }
                        return commands.toString();
                    case get_admin_commands:
                        commands = new StringBuilder();
                        for (AdminCommands admin_cmd : AdminCommands.values()) {
                            commands.append(admin_cmd);
                            commands.append("\n");
                        }
                        return commands.toString();
                    case get_manufacturer:
                        return tse.getManufacturer();
                    case get_signature_algorithm:
                        return tse.getSignatureAlgorithm();
                    case get_serial_nr:
                        return tse.getTSESerialNumber();
                    case self_test:
                        return tse.selfTest();
                    case show_license:
                        return l_server.showLicense();
                    case write_license:
                        // The license file is written first, and then its content is echoed under
                        // a German heading saying that the file was written.
                        l_server.writeLicenseFile();
                        StringBuilder sb = new StringBuilder();
                        sb.append("Lizenzdatei geschrieben:\n");
                        sb.append(l_server.showLicense());
                        return sb.toString();
                    // Enum names with no case here, such as register_client, create_license or
                    // delete_stored_data, are valid names but get command_not_found on this route.
                    default:
                        return JsonUtils.jsonReturnString(cmd, ReturnCodes.command_not_found);
                }
            } finally {
                // This runs on every exit from the switch, including the return statements inside
                // it, so the admin session is closed before the reply is sent.
                tse.logoutAdmin();
            }
            // Only the cases that break, activate and deactivate, reach this line.
            return JsonUtils.jsonReturnString(cmd, ReturnCodes.OK);
        } catch (BasicException | IOException ex) {
            // Only the cause is logged, and String.valueOf prints "null" when the exception has no
            // cause.
            Logger.getLogger(TSEResource.class.getName())
                    .log(Level.ERROR, "Command " + cmd 
                            + " failed: " + String.valueOf(ex.getCause()));
            return JsonUtils.jsonReturnExceptionString(cmd, ex);
        } catch (IllegalArgumentException ex) {
            // command does not exist (not found in enum)
            return JsonUtils.jsonReturnString(cmd, ReturnCodes.command_not_found);
        }
    }

    /**
     * Checks for the correct command in enum AdminCommands. Switches to the
     * proper function and invokes it. return 'ok' as a success message.
     *
     * @param cmd
     * @param param
     * @return        The requested data or OK
     */
    @GET
    @Path("tse/admin/{command}/{param}")
    @Produces("text/plain")
    public String tseAdminCmdWithParam(@PathParam("command") final String cmd,
            @PathParam("param") final String param) {

        try {
            JTSEConnector tse = TSEConnectorFactory.getInstance();
            tse.loginAdmin();
            try {
                // Only register_client and deregister_client use the path parameter, which is
                // passed to the connector as given.
                switch (AdminCommands.valueOf(cmd)) {
                    case register_client:
                        tse.registerClient(param);
                        break;
                    case deregister_client:
                        tse.deregisterClient(param);
                        break;
                    default:
                        // Any other valid command name, including the ones without parameters, is
                        // refused on this two-segment route.
                        return JsonUtils.jsonReturnString(cmd, ReturnCodes.command_not_found);
                }
            } finally {
                tse.logoutAdmin();
            }
            return JsonUtils.jsonReturnString(cmd, ReturnCodes.OK);
            
        } catch (BasicException ex) {
            Logger.getLogger(TSEResource.class.getName())
                    .log(Level.ERROR, "Command " + cmd + " failed: " + String.valueOf(ex.getCause()));
            return JsonUtils.jsonReturnExceptionString(cmd, ex);
        } catch (IllegalArgumentException ex) {
            // command does not exist (not found in enum)
            return JsonUtils.jsonReturnString(cmd, ReturnCodes.command_not_found);
        }
    }

    /**
     *
     * @param token
     * @return JSON-Encoded string whether TSE is disabled
     */
    @GET
    @Path("tse/admin/disable_tse/{security_token}")
    @Produces("text/plain")
    public String disableTSE(@PathParam("security_token") String token) {
        try {
            JTSEConnector tse = TSEConnectorFactory.getInstance();
            // Under JAX-RS matching this path has more literal characters than
            // tse/admin/{command}/{param}, so disable_tse requests that carry a token are routed
            // here.
            tse.loginAdmin();
            try {
                // If disabling fails, the admin session is closed before the exception is rethrown
                // to the outer handler, which logs it and builds the JSON error.
                tse.disableSE(token);
            } catch (BasicException ex) {
                tse.logoutAdmin();
                throw ex;
            }
            // After a successful disable the connector is closed, as MobileServer.stop also does,
            // instead of being logged out.
            tse.close();
            return JsonUtils.jsonReturnString("disable_tse", ReturnCodes.OK);
        } catch (BasicException ex) {
            Logger.getLogger(TSEResource.class.getName())
                    .log(Level.ERROR, "Command diable_tse failed: " + String.valueOf(ex.getCause()));
            return JsonUtils.jsonReturnExceptionString("disable_tse", ex);
        }
    }
    
    @GET
    @Path("pi/{command}")
    @Produces("text/plain")
    public String PiCmd(@PathParam("command") final String cmd) {

        // Pi license commands need no TSE connector and no admin login, so this route works
        // independently of the connector's state.
        CheckPiLicense l_server = new CheckPiLicense();

        try {
            // Only show_license and write_license are handled here; every other AdminCommands name
            // gets command_not_found, and unknown names are caught below as
            // IllegalArgumentException.
            switch (AdminCommands.valueOf(cmd)) {
                case show_license:
                    return l_server.showLicense();
                case write_license:
                    // This step mirrors write_license on the tse route: it writes the file, then
                    // returns the heading and the current license text.
                    l_server.writeLicenseFile();
                    StringBuilder sb = new StringBuilder();
                    sb.append("Lizenzdatei geschrieben:\n");
                    sb.append(l_server.showLicense());
                    return sb.toString();
                default:
                    return JsonUtils.jsonReturnString(cmd, ReturnCodes.command_not_found);
            }
        } catch (IOException ex) {
            // Only IOException from the license checker is caught here, and it is logged by its
            // cause alone.
            Logger.getLogger(TSEResource.class.getName())
                    .log(Level.ERROR, "Command " + cmd 
                            + " failed: " + String.valueOf(ex.getCause()));
            return JsonUtils.jsonReturnExceptionString(cmd, ex);
        } catch (IllegalArgumentException ex) {
            // command does not exist (not found in enum)
            return JsonUtils.jsonReturnString(cmd, ReturnCodes.command_not_found);
        }
    }

}
