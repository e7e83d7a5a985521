package com.ry.upgrade.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ry.upgrade.R;
import com.ry.upgrade.UpgradeServer;
import com.ry.upgrade.entity.Upgrade;
import com.ry.upgrade.ui.UpgradeDialogActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DeltaUpgradeTest {

	@Rule
	public final UpgradeServer server = new UpgradeServer();

	/** The new version: the installed APK changed in one byte, and grown. */
	private byte[] newApk() throws Exception {
		byte[] installed = Files.readAllBytes(Paths.get(server.app.getApplicationInfo().sourceDir));
		byte[] newApk = Arrays.copyOf(installed, installed.length + 3000);
		newApk[installed.length / 2] ^= 1;
		Arrays.fill(newApk, installed.length, newApk.length, (byte) 7);
		return newApk;
	}

	/** Offers newApk as a patch made with Debian's bsdiff against the installed APK. */
	private Upgrade offerPatch(byte[] newApk, boolean corrupt) throws Exception {
		Path dir = Files.createTempDirectory("delta");
		Files.write(dir.resolve("new.apk"), newApk);
		Process bsdiff = new ProcessBuilder("bsdiff", server.app.getApplicationInfo().sourceDir,
				dir.resolve("new.apk").toString(), dir.resolve("new.patch").toString()).inheritIO().start();
		assertEquals(0, bsdiff.waitFor());
		byte[] patch = Files.readAllBytes(dir.resolve("new.patch"));
		if (corrupt) {
			Arrays.fill(patch, 40, 60, (byte) 0);
		}
		server.serve("/new.patch", patch);
		Upgrade upgrade = server.newVersion("/new.apk");
		upgrade.setAllowPatchUpgrade(1);
		upgrade.setPatchUrl(server.url("/new.patch"));
		upgrade.setPatchSize((patch.length + 1023) / 1024);
		return upgrade;
	}

	private File upgradeWithDelta(Upgrade upgrade) {
		server.answer(upgrade);
		UpgradeDialogActivity dialog = server.openDialog(server.config(true));
		dialog.findViewById(R.id.btn_upgrade_ok).performClick();
		server.runUntilServiceStops();
		assertTrue(dialog.isFinishing());
		Intent install = shadowOf(server.app).getNextStartedActivity();
		return install == null ? null : new File(install.getData().getPath());
	}

	@Test
	public void patchIsAppliedToTheInstalledApk() throws Exception {
		byte[] newApk = newApk();
		File installed = upgradeWithDelta(offerPatch(newApk, false));

		assertEquals("newVersion.apk", installed.getName());
		assertArrayEquals(newApk, Files.readAllBytes(installed.toPath()));
	}

	@Test
	public void corruptPatchInstallsNothing() throws Exception {
		assertNull(upgradeWithDelta(offerPatch(newApk(), true)));
	}

	@Test
	public void deltaWithNoPatchAllowedInstallsTheFullApk() throws Exception {
		byte[] newApk = newApk();
		server.serve("/new.apk", newApk);
		File installed = upgradeWithDelta(server.newVersion("/new.apk"));

		assertEquals("new.apk", installed.getName());
		assertArrayEquals(newApk, Files.readAllBytes(installed.toPath()));
	}
}
