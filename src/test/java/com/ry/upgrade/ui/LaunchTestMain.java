package com.ry.upgrade.ui;

import static com.ry.upgrade.UpgradeServer.runUntil;
import static com.ry.upgrade.UpgradeServer.textOf;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import com.ry.upgrade.R;
import com.ry.upgrade.UpgradeServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Starts TestMain with Robolectric as its host, against the update server stand-in that
 * -Dhttp.proxyHost and -Dhttp.proxyPort point the fixed address at (see README). It does
 * Android's part and a user's clicks, and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTestMain {

	/** Used for Android's part only: TestMain talks to the stand-in through the proxy setting. */
	@Rule
	public final UpgradeServer android = new UpgradeServer();

	private String shown = "Dialog: progress ";

	@Test
	public void run() {
		TestMain main = Robolectric.buildActivity(TestMain.class).setup().get();
		Button checkUpdate = main.findViewById(R.id.checkUpdate);
		print("TestMain: button [" + checkUpdate.getText() + "]");
		checkUpdate.performClick();
		print("TestMain: progress dialog showing: " + ShadowDialog.getLatestDialog().isShowing());
		android.startRequestedService();
		runUntil(() -> shadowOf(android.app).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > 0);
		print("TestMain: progress dialog showing: " + ShadowDialog.getLatestDialog().isShowing());
		if (ShadowToast.shownToastCount() > 0) {
			print("TestMain: toast " + ShadowToast.getTextOfLatestToast());
			return;
		}
		UpgradeDialogActivity dialog = android.open(shadowOf(android.app).getNextStartedActivity());
		printDialog(dialog);
		print("Dialog: click OK");
		dialog.findViewById(R.id.btn_upgrade_ok).performClick();
		printDialog(dialog);
		runUntil(() -> {
			String progress = "Dialog: progress " + textOf(dialog, R.id.tv_upgrade_progress);
			if (!progress.equals(shown)) {
				print(shown = progress);
			}
			return dialog.isFinishing();
		});
		print("Dialog: closed");
		android.runUntilServiceStops();
		Intent install = shadowOf(android.app).getNextStartedActivity();
		if (install == null) {
			print("Installer: nothing to install");
			return;
		}
		File apk = new File(install.getData().getPath());
		print("Installer: " + install.getAction() + " " + install.getType() + " " + apk + " (" + apk.length() + " bytes)");
	}

	private static void printDialog(UpgradeDialogActivity dialog) {
		print("Dialog: title [" + textOf(dialog, R.id.tv_upgrade_title) + "] buttons [" + textOf(dialog, R.id.btn_upgrade_ok)
				+ "] [" + textOf(dialog, R.id.btn_upgrade_cancel) + "]");
		print("Dialog: text " + textOf(dialog, R.id.tv_upgrade_content).replace("\n", " / "));
	}

	private static void print(String line) {
		System.out.println(line);
	}
}
