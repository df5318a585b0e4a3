package org.elleto.util.verhas;

/**
 * Signs licence texts with a PGP secret key ring, through license3j.
 */
public class PGPSafeService {

	/**
	 * A licence holding the machine id and the expiry date, signed with the first signing key of
	 * the secret key ring at keyRingPath, unlocked with passPhrase; returns the armored text.
	 */
	public static String generate(String machineId, String date, String passPhrase, String keyRingPath) throws Exception {
		com.verhas.licensor.License license = new com.verhas.licensor.License();
		license.setFeature("machineId", machineId);
		// The date is stored as the string given; nothing here parses or checks it.
		license.setFeature("expiryDate", date);
		license.loadKey(keyRingPath, null);
		return license.encodeLicense(passPhrase);
	}
}
