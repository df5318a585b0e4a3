/*
 * Checks that PGPSafeService.generate produces an armored PGP message that the License class from
 * com.verhas.licensor verifies against the matching public key ring, and from which it reads the
 * machine id and expiry date as features.
 */
package org.elleto.util.verhas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * The key rings under src/test/resources/license are a throwaway RSA key made for this test with
 * gpg (passphrase "test-pass").
 */
public class PGPSafeServiceTest {

    @Test
    public void generateSignsMachineIdAndDate() throws Exception {
        // The secret ring is found on the test classpath and turned into a file system path, which
        // is what generate is given.
        String secring = new File(getClass().getResource("/license/secring.gpg").toURI()).getPath();
        String text = PGPSafeService.generate("machine-42", "2030-01-31", "test-pass", secring);
        assertTrue(text.startsWith("-----BEGIN PGP MESSAGE-----"));

        com.verhas.licensor.License license = new com.verhas.licensor.License();
        license.loadKeyRingFromResource("license/pubring.gpg", null);
        license.setLicenseEncoded(text);
        assertTrue(license.isVerified());
        assertEquals("machine-42", license.getFeature("machineId"));
        assertEquals("2030-01-31", license.getFeature("expiryDate"));
    }
}
