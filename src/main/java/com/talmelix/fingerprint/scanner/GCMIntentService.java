/*
 * Handles GCM callbacks: registration results are forwarded to ServerRegistrar, and each push
 * message is turned into either an immediate launch or a notification. onMessage reads five string
 * extras and branches on "type" to choose the target: a Play Store page, a web page, or
 * MainActivity. When "direct" is "1" the target opens at once, or after the user unlocks if the
 * keyguard is up. Any other value posts an auto-cancelling notification that opens the same target
 * when tapped. Notification IDs come from a static counter shared by all three branches.
 */
package com.talmelix.fingerprint.scanner;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.util.List;

public class GCMIntentService extends GCMBaseIntentService {
	/**
	 * Set on every "browser" message and read again when a pending unlock receiver fires, so the
	 * component it launches is the one chosen by the most recent browser message.
	 */
	private String browserPackage;
	private String browserActivity;
	/**
	 * Incremented after each notify and wrapped back to 0 once it reaches 100000, so IDs run from
	 * 0 to 99999 and later notifications replace older ones with the same ID.
	 */
	private static int notificationId = 0;
	private BroadcastReceiver keyguardReceiver;

	public GCMIntentService() {
		// The base class uses this sender ID when it registers with GCM.
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		Log.i("GCMIntentService", "Device registered");
		// Registration with GCM is only half done until ServerRegistrar also records the ID with
		// the app's server.
		ServerRegistrar.register(context, regId);
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		Log.i("GCMIntentService", "Device unregistered");
		// The server is told to drop the ID only when GCMRegistrar still marks it as registered
		// there, which avoids a server call for IDs it never accepted.
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			ServerRegistrar.unregister(context, regId);
		} else {
			Log.i("GCMIntentService", "Ignoring unregister callback");
		}
	}

	@Override
	protected void onMessage(final Context context, Intent intent) {
		System.out.println("I'm onMessage");
		// Every extra is read as a String, and type, direct and sound are compared with equals, so
		// each message must carry all three.
		Bundle bundle = intent.getExtras();
		String direct = (String) bundle.get("direct");
		String sound = (String) bundle.get("sound");
		String alert = (String) bundle.get("alert");// push内容
		final String content = (String) bundle.get("content");
		String type = (String) bundle.get("type");

		// Market links are opened with the Play Store's AssetBrowserActivity named explicitly, so
		// the content URI goes to that app and not to a chooser.
		if (type.equals("market")) {
			if (direct.equals("1")) {
				System.out.println("I get Push!");
				KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
				// While the keyguard restricts input the activity cannot be shown, so the launch
				// is deferred until ACTION_USER_PRESENT, which the system sends once the user
				// unlocks.
				if (km.inKeyguardRestrictedInputMode()) {
					System.out.println("Receiver");
					// 解锁后再打开链接
					keyguardReceiver = new BroadcastReceiver() {
						public void onReceive(Context receiverContext, Intent receivedIntent) {
							System.out.println("Open Now!");
							Uri uri = Uri.parse(content);
							Intent intent1 = new Intent(Intent.ACTION_VIEW, uri);
							intent1.setClassName("com.android.vending",
									"com.android.vending.AssetBrowserActivity");
							intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent1);
							// Unregistering inside onReceive makes the deferred launch happen
							// once, on the first unlock only.
							context.unregisterReceiver(this);
						}
					};
					IntentFilter intentFilter = new IntentFilter();
					intentFilter.addAction(Intent.ACTION_USER_PRESENT);
					// Integer.MAX_VALUE puts this receiver first among any receivers that set a
					// priority for the same action.
					intentFilter.setPriority(Integer.MAX_VALUE);
					context.registerReceiver(keyguardReceiver, intentFilter);
				} else {
					Uri uri = Uri.parse(content);
					Intent intent1 = new Intent(Intent.ACTION_VIEW, uri);
					intent1.setClassName("com.android.vending",
							"com.android.vending.AssetBrowserActivity");
					intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// FLAG_ACTIVITY_NEW_TASK is needed because the context here is a service, not
					// an activity.
					context.startActivity(intent1);
				}

			} else {
				NotificationManager notificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				// The alert text is used for both the ticker and the notification title.
				Notification notification = new Notification(
						R.drawable.ic_launcher, alert,
						System.currentTimeMillis());
				// FLAG_AUTO_CANCEL removes the notification as soon as the user taps it.
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				PendingIntent contentIntent;
				// Sound is added only when "sound" is exactly "1"; any other value gives a silent
				// notification.
				if (sound.equals("1")) {
					notification.defaults |= Notification.DEFAULT_SOUND;
				}
				Uri uri = Uri.parse(content);
				Intent intent1 = new Intent(Intent.ACTION_VIEW, uri);
				intent1.setClassName("com.android.vending",
						"com.android.vending.AssetBrowserActivity");
				intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				contentIntent = PendingIntent.getActivity(context, 0, intent1,
						0);
				notification.setLatestEventInfo(context, alert,
						"Click to see more!", contentIntent);
				notificationManager.notify(notificationId++, notification);
				// Example: the notification that uses ID 99999 leaves the counter at 100000, so it
				// resets to 0 and the next notification reuses ID 0.
				if (notificationId == 100000) {
					notificationId = 0;
				}
			}
		} else if (type.equals("browser")) {
			PackageChecker pc = new PackageChecker();
			// The stock browser is the default target and is kept when it is installed or when no
			// other app resolves the link.
			browserPackage = "com.android.browser";
			browserActivity = "com.android.browser.BrowserActivity";
			if (direct.equals("1")) {
				Uri uri = Uri.parse(content);
				Intent intent1 = new Intent(Intent.ACTION_VIEW, uri);
				// 没有系统浏览器时使用第一个能打开链接的应用
				if (!pc.isInstalled("com.android.browser", context)) {
					PackageManager pm = getApplicationContext()
							.getPackageManager();
					List<ResolveInfo> rList = pm.queryIntentActivities(intent1,
							PackageManager.MATCH_DEFAULT_ONLY
									| PackageManager.GET_RESOLVED_FILTER);
					// An empty result keeps the stock browser names from above.
					if (rList.size() > 0) {
						ResolveInfo ri = rList.get(0);
						ActivityInfo ai = ri.activityInfo;
						browserPackage = ai.packageName;
						browserActivity = ai.name;
					}
				}
				System.out.println("I get Push!");
				KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
				if (km.inKeyguardRestrictedInputMode()) {
					System.out.println("Receiver");
					keyguardReceiver = new BroadcastReceiver() {
						public void onReceive(Context receiverContext, Intent receivedIntent) {
							System.out.println("Open Now!");
							Uri uri = Uri.parse(content);
							Intent intent1 = new Intent(Intent.ACTION_VIEW, uri);
							// The fields are read when the receiver fires, not when it is
							// registered.
							intent1.setClassName(browserPackage,
									browserActivity);
							intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent1);
							context.unregisterReceiver(this);
						}
					};
					IntentFilter intentFilter = new IntentFilter();
					intentFilter.addAction(Intent.ACTION_USER_PRESENT);
					intentFilter.setPriority(Integer.MAX_VALUE);
					context.registerReceiver(keyguardReceiver, intentFilter);
				} else {
					intent1.setClassName(browserPackage, browserActivity);
					intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent1);
				}

			} else {
				NotificationManager notificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				Notification notification = new Notification(
						R.drawable.ic_launcher, alert,
						System.currentTimeMillis());
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				PendingIntent contentIntent;
				if (sound.equals("1")) {
					notification.defaults |= Notification.DEFAULT_SOUND;
				}
				Uri uri = Uri.parse(content);
				Intent intent1 = new Intent(Intent.ACTION_VIEW, uri);
				// The notification path repeats the same browser lookup, so a tap opens the same
				// component a direct launch would have used.
				if (!pc.isInstalled("com.android.browser", context)) {
					PackageManager pm = getApplicationContext()
							.getPackageManager();
					List<ResolveInfo> rList = pm.queryIntentActivities(intent1,
							PackageManager.MATCH_DEFAULT_ONLY
									| PackageManager.GET_RESOLVED_FILTER);
					if (rList.size() > 0) {
						ResolveInfo ri = rList.get(0);
						ActivityInfo ai = ri.activityInfo;
						browserPackage = ai.packageName;
						browserActivity = ai.name;
					}
				}
				intent1.setClassName(browserPackage, browserActivity);
				intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				contentIntent = PendingIntent.getActivity(context, 0, intent1,
						0);
				notification.setLatestEventInfo(context, alert,
						"Click to see more!", contentIntent);
				notificationManager.notify(notificationId++, notification);
				if (notificationId == 100000) {
					notificationId = 0;
				}
			}
		} else if (type.equals("message")) {
			if (direct.equals("1")) {
				// For "message" the content is not opened as a link; MainActivity is opened
				// instead.
				Intent intent1 = new Intent(context, MainActivity.class);
				intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent1);
			} else {
				NotificationManager notificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				Notification notification = new Notification(
						R.drawable.ic_launcher, alert,
						System.currentTimeMillis());
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				PendingIntent contentIntent;
				if (sound.equals("1")) {
					notification.defaults |= Notification.DEFAULT_SOUND;
				}
				Intent intent1 = new Intent(context, MainActivity.class);
				contentIntent = PendingIntent.getActivity(context, 0, intent1,
						0);
				// Here content is used as the notification's body text, where the other two
				// branches show a fixed "Click to see more!" line.
				notification.setLatestEventInfo(context, alert, content,
						contentIntent);
				notificationManager.notify(notificationId++, notification);
				if (notificationId == 100000) {
					notificationId = 0;
				}
			}
		}
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.i("GCMIntentService", "Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.i("GCMIntentService", "Received recoverable error: " + errorId);
		// The return value comes from the base class, which decides whether the failed operation
		// is retried.
		return super.onRecoverableError(context, errorId);
	}
}
