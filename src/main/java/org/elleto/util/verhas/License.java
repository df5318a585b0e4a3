/*
 * Takes a machine id from the command line, passes it with a fixed date, name and key-ring path to
 * PGPSafeService.generate, and saves the result as license.dat.
 */
package org.elleto.util.verhas;

import java.io.File;

import org.elleto.util.FileUtils;

public class License {
	private static void generate(String machineId, final String licenseFile) throws Exception {
		String keyPath = "/home/user/workspace/elleto/elleto-document/config/secring.gpg";
		String date = "2019-12-31";
		System.out.println("Your machine id: " + machineId);
		String licenseText = PGPSafeService.generate(machineId, date, "elleto", keyPath);
		FileUtils.saveToFile(new File(licenseFile), licenseText);
		System.out.println("license.dat has been generated in current path.");
	}

	public static void main(final String[] args) throws Exception {
		final String usage = "usage: License machineId";
		// With no arguments only usage is printed; arguments after the first are ignored.
		if (args.length == 0) {
			System.out.println(usage);
			return;
		}
		generate(args[0], "./license.dat");
	}

}
