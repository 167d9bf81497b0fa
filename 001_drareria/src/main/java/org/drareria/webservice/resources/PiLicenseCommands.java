/*
 * Lists the commands accepted by license/pi/{command} and help/pi. Each constant name is the exact
 * URL segment matched by valueOf, and each constant carries the description shown in command
 * listings.
 */
package org.drareria.webservice.resources;

/**
 * Pi license- and boot-partitions commands which can be executed through the webserver.
 *
 */
public enum PiLicenseCommands {
    show_license_commands ("Show all Pi license commands"),
    show_license("Show the contents of the license file"),
    write_license("Create a new license file"),
    check_license("Check the license in the license file"),
    mount("Mount the Pi SD card by label PIBOOT"),
    umount("Umount Pi SD card."),
    remount("Remount Pi SD card.");

    /**
     * This is set once by the constructor and read through getDescription.
     */
    protected String desc;

    private PiLicenseCommands(String description) {
        desc=description;
    }

    public String getDescription() {
        return desc;
    }
}
