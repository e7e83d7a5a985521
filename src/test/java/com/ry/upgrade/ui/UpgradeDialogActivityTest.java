package com.ry.upgrade.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.ry.upgrade.UpgradeServer.textOf;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.ry.upgrade.R;
import com.ry.upgrade.UpgradeServer;
import com.ry.upgrade.core.ApkInstaller;
import com.ry.upgrade.entity.Upgrade;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpgradeDialogActivityTest {

	@Rule
	public final UpgradeServer server = new UpgradeServer();

	private final byte[] apk = "new version ".repeat(8000).getBytes(StandardCharsets.UTF_8);

	private UpgradeDialogActivity openDialog(Upgrade upgrade) {
		server.serve("/new.apk", apk);
		server.answer(upgrade);
		return server.openDialog(server.config(false));
	}

	@Test
	public void okDownloadsTheApkAndHandsItToTheInstaller() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		UpgradeDialogActivity dialog = openDialog(server.newVersion("/new.apk"));
		dialog.findViewById(R.id.btn_upgrade_ok).performClick();

		assertEquals(dialog.getString(R.string.str_upgrade_updatting), textOf(dialog, R.id.tv_upgrade_title));
		assertEquals(dialog.getString(R.string.str_upgrade_update_background), textOf(dialog, R.id.btn_upgrade_ok));
		assertEquals(dialog.getString(R.string.str_upgrade_update_stop), textOf(dialog, R.id.btn_upgrade_cancel));
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.llay_upgrade_download).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.sv_upgrade_content).getVisibility());
		server.runUntilServiceStops();

		assertTrue(dialog.isFinishing());
		assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.pb_upgrade_progress)).getProgress());
		assertEquals("100%", textOf(dialog, R.id.tv_upgrade_progress));
		Intent install = shadowOf(server.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(ApkInstaller.APK_MIME_TYPE, install.getType());
		File downloaded = new File(install.getData().getPath());
		assertEquals(new File(server.app.getCacheDir(), "new.apk"), downloaded);
		assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
	}

	@Test
	public void okAgainWhileDownloadingClosesAndTheInstallFollows() {
		UpgradeDialogActivity dialog = openDialog(server.newVersion("/new.apk"));
		dialog.findViewById(R.id.btn_upgrade_ok).performClick();
		dialog.findViewById(R.id.btn_upgrade_ok).performClick();

		assertTrue(dialog.isFinishing());
		server.runUntilServiceStops();
		assertEquals(Intent.ACTION_VIEW, shadowOf(server.app).getNextStartedActivity().getAction());
	}

	@Test
	public void cancelStopsTheServiceAndCloses() {
		UpgradeDialogActivity dialog = openDialog(server.newVersion("/new.apk"));
		dialog.findViewById(R.id.btn_upgrade_cancel).performClick();

		assertTrue(dialog.isFinishing());
		server.runUntilServiceStops();
		assertNull(shadowOf(server.app).getNextStartedActivity());
	}

	@Test
	public void forcedUpdateHasNoCancelAndKeepsTheBackKey() {
		Upgrade forced = server.newVersion("/new.apk");
		forced.setForceUpdate(1);
		UpgradeDialogActivity dialog = openDialog(forced);

		assertEquals(View.GONE, dialog.findViewById(R.id.btn_upgrade_cancel).getVisibility());
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertFalse(dialog.isFinishing());
	}

	@Test
	public void failedDownloadClosesStopsAndInstallsNothing() {
		UpgradeDialogActivity dialog = openDialog(server.newVersion("/missing.apk"));
		dialog.findViewById(R.id.btn_upgrade_ok).performClick();
		server.runUntilServiceStops();

		assertTrue(dialog.isFinishing());
		assertNull(shadowOf(server.app).getNextStartedActivity());
	}

	@Test
	public void dialogWithoutUpgradeClosesItself() {
		assertTrue(server.open(new Intent(server.app, UpgradeDialogActivity.class)).isFinishing());
	}
}
