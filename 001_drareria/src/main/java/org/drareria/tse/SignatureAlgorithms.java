/*
 * Maps a dotted signature algorithm OID to an algorithm name for callers in this package. resolve
 * rejects strings without the fixed prefix, then uses the tenth arc to choose one of two name
 * tables and the eleventh arc as the index into that table.
 */
package org.drareria.tse;

import org.drareria.basic.BasicException;

public class SignatureAlgorithms {
    // ECDSA algorithm names, indexed by the last arc of the signature algorithm OID
    private static final String[] ecdsa = {
            "not_defined", "ecdsa_plain_SHA1", "ecdsa_plain_SHA224", "ecdsa-plain-SHA256",
            "ecdsa-plain-SHA384", "ecdsa-plain-SHA512", "ecdsa-plain-RIPEMD160", "not_defined", "ecdsa-plain-SHA3-224",
            "ecdsa-plain-SHA3-256", "ecdsa-plain-SHA3-384", "ecdsa-plain-SHA3-512"
    };

    // ECSDSA algorithm names, indexed by the last arc of the signature algorithm OID
    private static final String[] ecsdsa = {
            "not defined", "ecsdsa-plain-SHA224", "ecsdsa-plain-SHA256", "ecsdsa-plain-SHA384", "ecsdsa-plain-SHA512",
            "ecsdsa-plain-SHA3-224", "ecsdsa-plain-SHA3-256", "ecsdsa-plain-SHA3-384", "ecsdsa-plain-SHA3-512"
    };

    /**
     * Returned for an unknown family arc or a non-numeric index, and used as the exception message
     * when the prefix is missing.
     */
    private static final String NO_BSI_DEF = "no_bsi_signature";

    static String resolve(String asn1String) throws BasicException {
        if (!asn1String.startsWith("0.4.0.127.0.7.1.1.4")) {
            throw new BasicException(NO_BSI_DEF);
        }

        // Example: "0.4.0.127.0.7.1.1.4.1.3" splits into 11 parts. Index 9 is "1", which selects
        // the ecdsa table, and index 10 gives ecdsa[3], "ecdsa-plain-SHA256".
        String[] sig_types = asn1String.split("\\.");
        try {
            switch (sig_types[9]) {
                case "1":
                    return ecdsa[Integer.parseInt(sig_types[10])];
                case "4":
                    return ecsdsa[Integer.parseInt(sig_types[10])];
                default:
                    return NO_BSI_DEF;
            }
        } catch (NumberFormatException ex) {
            return NO_BSI_DEF;
        }
    }
}
