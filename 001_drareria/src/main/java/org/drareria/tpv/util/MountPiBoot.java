package org.drareria.tpv.util;

import java.io.IOException;

import org.drareria.resources.AppConfig;

/**
 * Mounts the partition labelled PIBOOT on /boot, or on the settings key "bootPath" when set.
 */
public class MountPiBoot {

	private String bootPath = "/boot";

	public MountPiBoot() {
		if (!AppConfig.getInstance().getProperty("bootPath").isEmpty())
			bootPath = AppConfig.getInstance().getProperty("bootPath");
	}

	public void mount() throws IOException {
		MountTSE.run("mount", "-L", "PIBOOT", bootPath);
	}

	public void umount() throws IOException {
		MountTSE.run("umount", bootPath);
	}
}
