package org.drareria.tpv.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.bouncycastle.util.Arrays;
import org.drareria.basic.BasicException;
import org.drareria.resources.AppConfig;

public class CheckPiLicense implements CheckLicense {
	
	private String licensePath = "/boot/arcasys";
	private String cidLoc = "/sys/block/mmcblk0/device";

    /**
     * The defaults are kept unless the config sets a non-empty cidLoc or licensePath.
     */
    public CheckPiLicense() {
    	if (!AppConfig.getInstance().getProperty("cidLoc").isEmpty())
    		cidLoc = AppConfig.getInstance().getProperty("cidLoc");
    	if (!AppConfig.getInstance().getProperty("licensePath").isEmpty())
    		licensePath = AppConfig.getInstance().getProperty("licensePath");
    }
    
	/* (non-Javadoc)
	 * @see org.drareria.tpv.util.CheckLicense#writeLicenseFile()
	 */
    @Override
	public void writeLicenseFile() throws IOException {
    	Path path = Paths.get(licensePath, "license.key");
		// Creates license.key in licensePath or overwrites an existing one.
		Files.write(path, (Base64.encode(makeKey(), 60)).getBytes());
	}
	
	/* (non-Javadoc)
	 * @see org.drareria.tpv.util.CheckLicense#showLicense()
	 */
    @Override
	public String showLicense() throws IOException {
		return new String(Files.readAllBytes(Paths.get(licensePath, "license.key"))) + '\n';
	}
	
	/* (non-Javadoc)
	 * @see org.drareria.tpv.util.CheckLicense#makeKey()
	 */
    @Override
	public byte[] makeKey() throws IOException {
    	// The key comes from the cid and serial files under cidLoc, so a license matches only the
    	// device whose files produced it.
    	return AltEncrypter.encrypt(getCID(), getSerial());
	}
	
	/* (non-Javadoc)
	 * @see org.drareria.tpv.util.CheckLicense#checkLicense()
	 */
    @Override
	public boolean checkLicense() throws BasicException {
    	// Any I/O failure reading the license or device files raises BasicException instead of
    	// returning false.
    	try {
			byte[] akey = Base64.decode(showLicense());
	    	byte[] bkey = makeKey();
	    	return Arrays.areEqual(akey, bkey);
    	} catch (IOException ex) {
    		throw new BasicException("License verification failed");
    	}
	}

	private String getCID() throws IOException {
		return new String(Files.readAllBytes(Paths.get(cidLoc,"cid")));
	}
	
	private String getSerial() throws IOException {
		return new String(Files.readAllBytes(Paths.get(cidLoc,"serial")));
	}

}
