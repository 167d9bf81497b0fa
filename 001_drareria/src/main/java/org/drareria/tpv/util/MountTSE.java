package org.drareria.tpv.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.util.stream.Collectors;

import org.drareria.resources.AppConfig;

/**
 * Mounts the partition labelled CVTSE on the TSE's directory, the settings key "path".
 */
public class MountTSE {

	private final String dir = AppConfig.getInstance().getProperty("path");

	public void mount() throws IOException {
		run("mount", "-L", "CVTSE", dir);
	}

	public void umount() throws IOException {
		run("umount", dir);
	}

	/**
	 * Runs the command and waits for it; a failure carries the command's error output.
	 */
	static void run(String... command) throws IOException {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			output = reader.lines().collect(Collectors.joining("\n"));
		}
		try {
			if (process.waitFor() != 0) {
				throw new IOException(output);
			}
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException(String.join(" ", command));
		}
	}
}
