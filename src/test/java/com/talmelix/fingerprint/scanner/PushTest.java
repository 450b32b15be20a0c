/*
 * Robolectric tests cover the push path: MainActivity's start-up registration, GCMIntentService's
 * registration callbacks and pushed messages, and HttpPoster. Each test runs a local HttpServer on
 * a free port. It logs every request as URI, Content-Type and body, answers "ok", and uses status
 * 500 for /fail. ServerRegistrar.serverUrl points at it, so register and unregister posts land
 * there. Pushes go straight into the service's onHandleIntent as RECEIVE intents. Their extras
 * choose the type (market, browser or message), whether to open at once ("1") or post a
 * notification, and whether the notification sounds.
 */
package com.talmelix.fingerprint.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private static final String PAGE = "market://details?id=com.example";
	/**
	 * The server's handler thread appends while the test thread reads, so the list must tolerate
	 * concurrent use.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	private HttpServer server;
	private String base;
	private Application app;
	private GCMIntentService service;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back for the base URL; backlog 0
		// means the system default.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes());
			requests.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders()
					.getFirst("Content-Type") + " " + body);
			byte[] answer = "ok".getBytes();
			// /fail still sends the "ok" body but with status 500, which HttpPoster turns into "".
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200,
					answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort() + "/";
		// The field is static and outlives each test, so every setUp points it at that test's own
		// server.
		ServerRegistrar.serverUrl = base;
		app = RuntimeEnvironment.getApplication();
		service = Robolectric.setupService(GCMIntentService.class);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private static void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		// Registers the package with the shadow PackageManager so that getPackageInfo finds it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	private static Intent gcm(String action) {
		return new Intent("com.google.android.c2dm.intent." + action);
	}

	private void push(String type, String direct, String sound) {
		service.onHandleIntent(gcm("RECEIVE").putExtra("type", type).putExtra("direct", direct)
				.putExtra("sound", sound).putExtra("alert", "Hello").putExtra("content", PAGE));
	}

	private Notification lastNotification() {
		List<Notification> all = shadowOf((NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// The newest notification is the last one in the list.
		return all.get(all.size() - 1);
	}

	private static Intent opened(Notification notification) {
		// Returns the intent wrapped by the notification's PendingIntent, which is what tapping it
		// would launch.
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	@Test
	public void startRegistersWithFrameworkOrServer() {
		Robolectric.setupActivity(MainActivity.class);
		// Without the com.google.android.gsf package, start-up asks for no registration.
		assertNull(shadowOf(app).getNextStartedService());

		install("com.google.android.gsf");
		Robolectric.setupActivity(MainActivity.class);
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("com.google.android.gsf", register.getPackage());
		assertEquals("YOUR_GCM_SENDER_ID", register.getStringExtra("sender"));

		// Runs AsyncTask work inline, so work the activity starts that way finishes inside
		// setupActivity.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		service.onHandleIntent(gcm("REGISTRATION").putExtra("registration_id", "id:1"));
		// Clearing the flag while an id is stored makes the next start post that id to the server.
		GCMRegistrar.setRegisteredOnServer(app, false);
		requests.clear();
		Robolectric.setupActivity(MainActivity.class);
		// Uri.encode turns "id:1" into id%3A1.
		assertTrue(requests.get(0).startsWith("/register.php?regId=id%3A1 "));
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));
		// With an id stored, no new REGISTER request goes to the framework.
		assertNull(shadowOf(app).getNextStartedService());

		server.stop(0);
		// With the server down the post fails, and the activity responds by sending UNREGISTER
		// instead.
		Robolectric.setupActivity(MainActivity.class);
		assertEquals("com.google.android.c2dm.intent.UNREGISTER",
				shadowOf(app).getNextStartedService().getAction());
	}

	@Test
	public void registrationCallbacksReachServer() {
		service.onHandleIntent(gcm("REGISTRATION").putExtra("registration_id", "id1"));
		// onRegistered posts the new id, and the non-empty reply sets the on-server flag.
		assertEquals("id1", GCMRegistrar.getRegistrationId(app));
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));

		GCMRegistrar.setRegisteredOnServer(app, false);
		requests.clear();
		service.onHandleIntent(gcm("REGISTRATION").putExtra("unregistered", "x"));
		// If the server never had the device, an unregistered callback sends nothing but still
		// drops the stored id, read back as "".
		assertTrue(requests.isEmpty());
		assertEquals("", GCMRegistrar.getRegistrationId(app));

		GCMRegistrar.setRegisteredOnServer(app, true);
		service.onHandleIntent(gcm("REGISTRATION").putExtra("unregistered", "x"));
		// If the flag is set, the unregistered callback posts to unregister and clears the flag.
		assertTrue(requests.get(0).startsWith("/unregister.php?regId="));
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));
	}

	@Test
	public void marketPushOpensStoreAfterUnlock() {
		// Restricted input mode stands for a locked screen, so direct market pushes must wait.
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE))
				.setinRestrictedInputMode(true);
		push("market", "1", "0");
		push("market", "1", "0");
		assertNull(shadowOf(app).getNextStartedActivity());
		// The user-present broadcast, delivered by idling the looper, releases both pending
		// pushes, so one store activity starts for each.
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < 2; i++) {
			Intent store = shadowOf(app).getNextStartedActivity();
			assertEquals("com.android.vending.AssetBrowserActivity", store.getComponent().getClassName());
			assertEquals(Uri.parse(PAGE), store.getData());
		}
		// Each receiver a push registered must be gone once it has fired.
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
	}

	@Test
	public void marketPushNotifiesWithSound() {
		// Direct "0" posts a notification; sound "1" sets DEFAULT_SOUND.
		push("market", "0", "1");
		Notification notification = lastNotification();
		assertEquals("Hello", shadowOf(notification).getContentTitle());
		assertEquals("Click to see more!", shadowOf(notification).getContentText());
		assertTrue((notification.defaults & Notification.DEFAULT_SOUND) != 0);
		assertEquals("com.android.vending", opened(notification).getComponent().getPackageName());
		assertEquals(Uri.parse(PAGE), opened(notification).getData());
	}

	@Test
	public void browserPushUsesSystemBrowserOrFirstResolver() {
		ResolveInfo resolver = new ResolveInfo();
		resolver.activityInfo = new ActivityInfo();
		resolver.activityInfo.packageName = "org.other";
		resolver.activityInfo.name = "org.other.Viewer";
		// Only a resolver from another package handles viewing the page, so a direct browser push
		// starts that resolver's activity.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse(PAGE)), resolver);
		push("browser", "1", "0");
		assertEquals("org.other.Viewer", shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// Once com.android.browser is installed, the notification opens its BrowserActivity
		// instead; sound "0" leaves DEFAULT_SOUND clear.
		install("com.android.browser");
		push("browser", "0", "0");
		Notification notification = lastNotification();
		assertEquals(0, notification.defaults & Notification.DEFAULT_SOUND);
		assertEquals("com.android.browser.BrowserActivity", opened(notification).getComponent().getClassName());
	}

	@Test
	public void messagePushOpensApp() {
		push("message", "1", "0");
		assertEquals(MainActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		push("message", "0", "0");
		// Message notifications show the content extra as their text instead of the fixed prompt.
		assertEquals(PAGE, shadowOf(lastNotification()).getContentText());
		assertEquals(MainActivity.class.getName(), opened(lastNotification()).getComponent().getClassName());
	}

	@Test
	public void httpPosterReturnsBodyEmptyOrNull() {
		assertEquals("ok", new HttpPoster(base + "ok").postRequest());
		// A post sends the form-encoded body "a=a", logged after the path and Content-Type.
		assertEquals("/ok application/x-www-form-urlencoded a=a", requests.get(0));
		assertEquals("", new HttpPoster(base + "fail").postRequest());
		server.stop(0);
		// A stopped server gives null, unlike the empty string from an error status.
		assertNull(new HttpPoster(base + "ok").postRequest());
	}
}
