package com.ry.upgrade.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.ry.upgrade.R;
import com.ry.upgrade.UpgradeServer;
import com.ry.upgrade.entity.Upgrade;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TestMainTest {

	@Rule
	public final UpgradeServer server = new UpgradeServer();

	@Test
	public void checkUpdateButtonShowsProgressThenResult() {
		server.proxyFixedAddresses();
		Upgrade offered = server.newVersion("/new.apk");
		offered.setLatestVersionCode(1);
		server.answer(offered);
		TestMain main = Robolectric.buildActivity(TestMain.class).setup().get();

		main.findViewById(R.id.checkUpdate).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		server.startRequestedService();
		server.runUntilServiceStops();

		assertFalse(progress.isShowing());
		assertEquals("无可用版本", ShadowToast.getTextOfLatestToast());
	}
}
