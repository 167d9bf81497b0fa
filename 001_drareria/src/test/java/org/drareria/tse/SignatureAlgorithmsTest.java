/*
 * Checks how SignatureAlgorithms.resolve names an OID under the prefix 0.4.0.127.0.7.1.1.4, where
 * the next two parts choose an algorithm family and a hash index.
 */
package org.drareria.tse;

import static org.junit.Assert.assertEquals;

import org.drareria.basic.BasicException;
import org.junit.Test;

public class SignatureAlgorithmsTest {

    @Test
    public void oidsAreNamedByFamilyAndIndex() throws BasicException {
        // Family 1 with index 3 gives ecdsa-plain-SHA256, and family 4 with index 8 gives
        // ecsdsa-plain-SHA3-512; family 2, or an index that is not a number, gives
        // no_bsi_signature.
        assertEquals("ecdsa-plain-SHA256", SignatureAlgorithms.resolve("0.4.0.127.0.7.1.1.4.1.3"));
        assertEquals("ecsdsa-plain-SHA3-512", SignatureAlgorithms.resolve("0.4.0.127.0.7.1.1.4.4.8"));
        assertEquals("no_bsi_signature", SignatureAlgorithms.resolve("0.4.0.127.0.7.1.1.4.2.3"));
        assertEquals("no_bsi_signature", SignatureAlgorithms.resolve("0.4.0.127.0.7.1.1.4.1.x"));
    }

    @Test(expected = BasicException.class)
    public void otherOidsAreRefused() throws BasicException {
        // An OID outside the prefix is refused with BasicException rather than named.
        SignatureAlgorithms.resolve("1.2.840.10045.4.3.2");
    }
}
