package org.drareria.tpv.util;

import java.io.IOException;

import org.drareria.basic.BasicException;

/**
 * A licence bound to a device: the key is made from the device's data and kept in license.key.
 */
public interface CheckLicense {

	void writeLicenseFile() throws IOException;

	String showLicense() throws IOException;

	byte[] makeKey() throws IOException;

	boolean checkLicense() throws BasicException;
}
