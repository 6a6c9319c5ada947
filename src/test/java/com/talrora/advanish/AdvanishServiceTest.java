/*
 * Runs AdvanishService passes under Robolectric and checks what each pass does to the connection.
 * While a selected app is in the foreground a pass cuts mobile data or Wi-Fi, and it restores the
 * connection afterwards. It tries each failing switch route once and schedules the next pass by
 * alarm. Before each test, MobileDataSwitch is placed in the ConnectivityManager so that switching
 * mobile data changes the reported state, Alpha Chat is the only selected app and the restore flag
 * is off. A pass is one startCommand followed by waitForPass, because the work runs on an
 * AsyncTask.
 */
package com.talrora.advanish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.IConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class AdvanishServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ConnectivityManager conMgr = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
	private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	private ServiceController<AdvanishService> service;

	/** Waits until the pass that the service's AsyncTask runs on its serial executor is done. */
	static void waitForPass() throws Exception {
		FutureTask<Void> after = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(after);
		after.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Before
	public void selectAlphaWithMobileDataUp() throws Exception {
		MobileDataSwitch.install(app);
		// The selection and the flag are static, so each test sets them itself instead of
		// inheriting another test's values.
		AdVanishMain.getSelPackInfoList().clear();
		AdVanishMain.getSelPackInfoList().add(new PackInfo("Alpha Chat", "com.example.alpha", "1.0", null));
		AdVanishMain.setHaveToTurnOnAtExitOfApp(false);
		service = Robolectric.buildService(AdvanishService.class).create();
	}

	@After
	public void destroy() {
		service.destroy();
	}

	/**
	 * Replaces the whole process list; every named process is marked as foreground.
	 */
	private void foreground(String... processNames) {
		List<RunningAppProcessInfo> processes = new ArrayList<RunningAppProcessInfo>();
		for (String name : processNames) {
			RunningAppProcessInfo process = new RunningAppProcessInfo();
			process.processName = name;
			process.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			processes.add(process);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
	}

	private void network(int type, NetworkInfo.State state) {
		// Builds an available NetworkInfo of the given type and state, with subtype 0 and no
		// detailed state.
		shadowOf(conMgr).setNetworkInfo(type, ShadowNetworkInfo.newInstance(null, type, 0, true, state));
	}

	private NetworkInfo.State mobile() {
		return conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
	}

	private void pass() throws Exception {
		service.startCommand(0, 0);
		waitForPass();
	}

	@Test
	public void selectedAppInForegroundCutsMobileDataAndLaterRestoresIt() throws Exception {
		foreground("com.example.alpha");
		pass();
		assertEquals(NetworkInfo.State.DISCONNECTED, mobile());
		// The cut also sets the static restore flag.
		assertTrue(AdVanishMain.isHaveToTurnOnAtExitOfApp());

		pass();
		// A second pass with the same app in front keeps data off.
		assertEquals(NetworkInfo.State.DISCONNECTED, mobile());

		foreground("com.example.other");
		pass();
		// Once no selected app is in front, the pass turns mobile data back on.
		assertEquals(NetworkInfo.State.CONNECTED, mobile());

		// The user turns mobile data off later: it stays off.
		network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED);
		pass();
		assertEquals(NetworkInfo.State.DISCONNECTED, mobile());
	}

	@Test
	public void withOnlyWifiUpTheCutAndRestoreSwitchWifi() throws Exception {
		// With mobile data down and Wi-Fi up, the cut targets Wi-Fi instead.
		network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED);
		network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
		wifi.setWifiEnabled(true);
		foreground("com.example.alpha");
		pass();
		assertFalse(wifi.isWifiEnabled());
		assertTrue(AdVanishMain.isHaveToTurnOnAtExitOfApp());

		// The phone drops Wi-Fi once it is switched off.
		network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
		foreground("com.example.other");
		pass();
		assertTrue(wifi.isWifiEnabled());
		// Wi-Fi is still reconnecting on the next pass: mobile data stays off.
		pass();
		assertEquals(NetworkInfo.State.DISCONNECTED, mobile());
	}

	@Test
	public void onATabletWithoutMobileRadioTheCutSwitchesWifi() throws Exception {
		// No mobile NetworkInfo at all models a device without a mobile radio.
		shadowOf(conMgr).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
		wifi.setWifiEnabled(true);
		foreground("com.example.alpha");
		pass();
		assertFalse(wifi.isWifiEnabled());
	}

	/** A phone whose telephony service cannot be reached either. */
	@Implements(TelephonyManager.class)
	public static class ShadowFailingTelephony extends ShadowTelephonyManager {
		/**
		 * Makes the telephony route to the data switch fail, so only the ConnectivityManager route
		 * is left, and the test makes that route fail too.
		 */
		@Implementation
		protected static ITelephony getITelephony() {
			throw new IllegalStateException("no telephony");
		}
	}

	@Test
	@Config(shadows = ShadowFailingTelephony.class)
	public void whenBothDataSwitchRoutesFailEachIsTriedOnce() throws Exception {
		// A one-element array, so the anonymous class below can count calls.
		final int[] calls = {0};
		Field binder = ConnectivityManager.class.getDeclaredField("mService");
		binder.setAccessible(true);
		// Replaces the MobileDataSwitch installed in @Before with a binder whose switch counts
		// each call and throws.
		binder.set(conMgr, new IConnectivityManager.Default() {
			public void setMobileDataEnabled(boolean enabled) {
				calls[0]++;
				throw new IllegalStateException("no data switch");
			}
		});
		foreground("com.example.alpha");
		pass();
		// Exactly one call: the failing ConnectivityManager route is not retried within the pass.
		assertEquals(1, calls[0]);
	}

	@Test
	public void appThatIsNotSelectedCutsNothing() throws Exception {
		foreground("com.example.other");
		pass();
		assertEquals(NetworkInfo.State.CONNECTED, mobile());
		assertFalse(AdVanishMain.isHaveToTurnOnAtExitOfApp());
	}

	@Test
	public void eachPassSetsAlarm00TwoSecondsAheadWhichStartsTheService() throws Exception {
		// Bounds the alarm time: it must fall two seconds after some moment within the pass.
		long before = System.currentTimeMillis();
		pass();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
		assertEquals(1, scheduled.size());
		ScheduledAlarm alarm = scheduled.get(0);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertTrue(alarm.getTriggerAtMs() >= before + 2000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 2000);

		// Firing the alarm delivers Alarm00's broadcast, and the service start that follows is
		// recorded.
		shadowOf(alarms).fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(AdvanishService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void bindingHandsBackTheRunningService() {
		AdvanishService running = service.get();
		// The binder gives back the very instance that was bound.
		AdvanishService.MyBinder binder = (AdvanishService.MyBinder) running.onBind(new Intent(app, AdvanishService.class));
		assertSame(running, binder.getService());
		assertTrue(AdvanishService.isInstanceCreated());
		service.destroy();
		// Destroying the service clears the instance flag that AdVanishMain's onResume reads.
		assertFalse(AdvanishService.isInstanceCreated());
	}
}
