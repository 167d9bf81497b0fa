/*
 * Lists the commands accepted by license/tse/{command}: the Pi set plus initialize and close. Each
 * constant name is the exact case-sensitive URL segment matched by valueOf, and each description
 * appears in the show_license_commands output.
 */
package org.drareria.webservice.resources;

/**
 * TSE license commands which can be executed through the webserver.
 *
 */
public enum TseLicenseCommands {
    show_license_commands ("Show all TSE license commands"),
    show_license("Show the contents of the license file"),
    write_license("Create a new license file"),
    check_license("Check the license in the license file"),
    mount("Mount the TSE by label CVTSE"),
    umount("Umount the TSE."),
    remount("Remount Pi SD card."),
    initialize("Initialize the TSE"),
    close("Close the TSE transport layer and umount the TSE");

    /**
     * This is set once by the constructor and read through getDescription when listing commands.
     */
    protected String desc;

    private TseLicenseCommands(String description) {
        desc=description;
    }

    public String getDescription() {
        return desc;
    }
}
