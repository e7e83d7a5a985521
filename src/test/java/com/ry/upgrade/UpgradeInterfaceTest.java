package com.ry.upgrade;

import static com.ry.upgrade.UpgradeServer.runUntil;
import static com.ry.upgrade.UpgradeServer.textOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ry.upgrade.entity.Upgrade;
import com.ry.upgrade.entity.UpgradeHelper;
import com.ry.upgrade.ui.UpgradeDialogActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class UpgradeInterfaceTest {

	@Rule
	public final UpgradeServer server = new UpgradeServer();

	@Test
	public void newVersionOpensDialogWithRemark() {
		Upgrade offered = server.newVersion("/new.apk");
		offered.setRemark("修复闪退");
		server.answer(offered);
		UpgradeDialogActivity dialog = server.openDialog(server.config(false));

		assertEquals(Collections.singletonList(UpgradeInterface.HAS_NEW_VERSION), server.results);
		String heading = dialog.getString(R.string.str_upgrade_new_version_remark) + "\n";
		assertEquals(heading + "修复闪退", textOf(dialog, R.id.tv_upgrade_content));

		Upgrade withoutRemark = (Upgrade) dialog.getIntent().getSerializableExtra(UpgradeDialogActivity.EXTRA_KEY_UPGRADE);
		withoutRemark.setRemark("");
		Intent intent = new Intent(server.app, UpgradeDialogActivity.class).putExtra(UpgradeDialogActivity.EXTRA_KEY_UPGRADE, withoutRemark);
		assertEquals(heading + UpgradeHelper.createDefaultRemark(), textOf(server.open(intent), R.id.tv_upgrade_content));
	}

	@Test
	public void installedVersionAnswersNoNewVersionAndStops() {
		Upgrade offered = server.newVersion("/new.apk");
		offered.setLatestVersionCode(1);
		server.answer(offered);
		UpgradeInterface.checkUpdate(server.app, server.config(false));
		server.startRequestedService();
		server.runUntilServiceStops();

		assertEquals(Collections.singletonList(UpgradeInterface.NO_NEW_VERSION), server.results);
	}

	@Test
	public void noServerBadStatusOrBrokenJsonAnswerFailureAndStop() {
		String noServer = "http://127.0.0.1:1/check";
		for (String answer : Arrays.asList(null, "{\"status\":0,\"msg\":\"error\",\"data\":{}}", "{\"status\":1,")) {
			server.results.clear();
			server.answer(answer == null ? "" : answer);
			UpgradeConfig config = server.config(false);
			if (answer == null) {
				config = new UpgradeConfig.Buidler().setCheckUpdateUrl(noServer).setUpgradeListener(server.results::add).build();
			}
			UpgradeInterface.checkUpdate(server.app, config);
			server.startRequestedService();
			server.runUntilServiceStops();

			assertEquals(String.valueOf(answer), Collections.singletonList(UpgradeInterface.FAILURE_GET_VERSION), server.results);
		}
	}

	@Test
	public void secondCheckWhileCheckingAnswersBusying() throws InterruptedException {
		server.hold = new CountDownLatch(1);
		server.answer(server.newVersion("/new.apk"));
		UpgradeInterface.checkUpdate(server.app, server.config(false));
		server.startRequestedService();
		server.checked.await();

		UpgradeInterface.checkUpdate(server.app, server.config(false));
		server.startRequestedService();
		assertEquals(Collections.singletonList(UpgradeInterface.BUSYING), server.results);
		server.hold.countDown();
		runUntil(() -> server.results.contains(UpgradeInterface.HAS_NEW_VERSION));
	}

	@Test
	public void defaultConfigChecksTheDefaultUrl() throws InterruptedException {
		server.proxyFixedAddresses();
		server.answer(server.newVersion("/new.apk"));
		UpgradeInterface.checkUpdate(server.app);
		server.startRequestedService();
		runUntil(() -> shadowOf(server.app).peekNextStartedActivity() != null);

		assertEquals(UpgradeDialogActivity.class.getName(),
				shadowOf(server.app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(server.results.isEmpty());
	}
}
