package org.drareria.tpv.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.bouncycastle.util.Arrays;
import org.drareria.basic.BasicException;
import org.drareria.resources.AppConfig;
import org.drareria.tse.TSEConnectorFactory;

public class CheckTSELicense implements CheckLicense {
	
	private final long L = -3730517313520994177L; 
    /**
     * Read at construction, so AppConfig must already be initialised.
     */
    private final String keydir = AppConfig.getInstance().getProperty("tse_license_path");
    /**
     * Changing L changes the passphrase and invalidates every existing license file.
     */
    private String passPhrase = new StringBuilder(Long.toHexString(L)).toString();

	/* (non-Javadoc)
	 * @see org.drareria.tpv.util.CheckLicense#writeLicenseFile()
	 */
    @Override
	public void writeLicenseFile() throws IOException {
    	Path path = Paths.get(keydir, "license.key");
		Files.write(path, (Base64.encode(makeKey(), 60)).getBytes());
	}
	
	/* (non-Javadoc)
	 * @see org.drareria.tpv.util.CheckLicense#showLicense()
	 */
    @Override
	public String showLicense() {
    	// A read failure does not throw; the exception message is returned as the license text
    	// instead.
    	try {
    		return new String(Files.readAllBytes(Paths.get(keydir, "license.key"))) + '\n';
    	} catch (IOException ex) {
    		return ex.getMessage() + '\n';
    	}
	}
	
	/* (non-Javadoc)
	 * @see org.drareria.tpv.util.CheckLicense#makeKey()
	 */
    @Override
	public byte[] makeKey() throws IOException {    	
    	// Binds the license to the serial number reported by the connected TSE.
    	return AltEncrypter.encrypt(getTseSerial(), passPhrase);
	}
	
	/* (non-Javadoc)
	 * @see org.drareria.tpv.util.CheckLicense#checkLicense()
	 */
    @Override
	public boolean checkLicense() throws BasicException {
    	try {
			byte[] akey = Base64.decode(showLicense());
	    	byte[] bkey = makeKey();
	    	return Arrays.areEqual(akey, bkey);
    	} catch (IOException ex) {
    		throw new BasicException("License verification failed");
    	}
	}

	private String getTseSerial() throws IOException {
		try {
			return TSEConnectorFactory.getInstance().getTSESerialNumber();
		} catch (BasicException ex) {
    		// Connector failures become IOException, which checkLicense then turns into
    		// BasicException.
    		throw new IOException("no serial number", ex);
		}
	}

}
