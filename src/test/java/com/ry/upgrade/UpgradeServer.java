package com.ry.upgrade;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ry.upgrade.entity.Upgrade;
import com.ry.upgrade.service.UpgradeService;
import com.ry.upgrade.ui.UpgradeDialogActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * An update server on 127.0.0.1 for the tests (a path ending in .apk or .patch is a file, any other
 * path the check), and Android's part: starting what the app asks for and running its main looper.
 */
public class UpgradeServer extends ExternalResource {

	public final Application app = RuntimeEnvironment.getApplication();
	public final List<Integer> results = new CopyOnWriteArrayList<>();
	public final CountDownLatch checked = new CountDownLatch(1);
	public volatile CountDownLatch hold = new CountDownLatch(0);
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private volatile String checkAnswer = "";
	private final List<ServiceController<UpgradeService>> services = new ArrayList<>();
	private final List<ActivityController<?>> activities = new ArrayList<>();
	private HttpServer server;

	@Override
	protected void before() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = files.get(path);
			if (body == null && !path.endsWith(".apk") && !path.endsWith(".patch")) {
				checked.countDown();
				try {
					hold.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException ignored) {
				}
				body = checkAnswer.getBytes(StandardCharsets.UTF_8);
			}
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (body != null) {
					out.write(body);
				}
			}
		});
		server.start();
	}

	@Override
	protected void after() {
		activities.forEach(ActivityController::destroy);
		services.forEach(ServiceController::destroy);
		shadowOf(Looper.getMainLooper()).idle();
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Points the code's fixed addresses at this server. */
	public void proxyFixedAddresses() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void answer(String json) {
		checkAnswer = json;
	}

	public void answer(Upgrade upgrade) {
		answer("{\"status\":1,\"msg\":\"ok\",\"data\":" + new Gson().toJson(upgrade) + "}");
	}

	public void serve(String path, byte[] bytes) {
		files.put(path, bytes);
	}

	/** An upgrade to version 2 whose full APK is at fullPath. */
	public Upgrade newVersion(String fullPath) {
		Upgrade upgrade = new Upgrade();
		upgrade.setLatestVersionCode(2);
		upgrade.setLatestVersionName("2.0");
		upgrade.setFullUrl(url(fullPath));
		return upgrade;
	}

	public UpgradeConfig config(boolean deltaUpdate) {
		return new UpgradeConfig.Buidler().setCheckUpdateUrl(url("/check")).setIsDeltaUpdate(deltaUpdate)
				.setUpgradeListener(results::add).build();
	}

	/** Starts the service that the app asked for, or hands it the new request when it runs. */
	public ServiceController<UpgradeService> startRequestedService() {
		Intent intent = shadowOf(app).getNextStartedService();
		if (!services.isEmpty()) {
			return services.get(services.size() - 1).withIntent(intent).startCommand(0, services.size() + 1);
		}
		ServiceController<UpgradeService> service = Robolectric.buildService(UpgradeService.class, intent);
		services.add(service);
		return service.create().startCommand(0, 1);
	}

	/** Checks with the given config and opens the upgrade dialog that the service asks for. */
	public UpgradeDialogActivity openDialog(UpgradeConfig config) {
		UpgradeInterface.checkUpdate(app, config);
		startRequestedService();
		runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		return open(shadowOf(app).getNextStartedActivity());
	}

	public UpgradeDialogActivity open(Intent intent) {
		ActivityController<UpgradeDialogActivity> activity = Robolectric.buildActivity(UpgradeDialogActivity.class, intent);
		activities.add(activity);
		return activity.setup().get();
	}

	public static String textOf(UpgradeDialogActivity dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Runs the main looper while the service's thread works, until the condition holds. */
	public static void runUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs until the service stops itself, then destroys it as Android does. */
	public void runUntilServiceStops() {
		ServiceController<UpgradeService> service = services.get(services.size() - 1);
		runUntil(() -> shadowOf(service.get()).isStoppedBySelf());
		services.remove(service);
		service.destroy();
	}
}
