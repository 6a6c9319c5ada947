/*
 * Stand-in for the phone's mobile-data switch (a device part that Robolectric does not play). It takes
 * the place of ConnectivityManager's binder to the system (field mService), so the hidden
 * setMobileDataEnabled(boolean) that AdvanishService finds by reflection switches what
 * ConnectivityManager.getNetworkInfo(TYPE_MOBILE) then reports.
 */
package com.talrora.advanish;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.IConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;

import org.robolectric.shadows.ShadowNetworkInfo;

public class MobileDataSwitch extends IConnectivityManager.Default {
	private final ConnectivityManager conMgr;

	private MobileDataSwitch(ConnectivityManager conMgr) {
		this.conMgr = conMgr;
	}

	/** Puts the switch into the phone's ConnectivityManager. */
	public static void install(Context context) throws ReflectiveOperationException {
		ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		Field service = ConnectivityManager.class.getDeclaredField("mService");
		service.setAccessible(true);
		service.set(conMgr, new MobileDataSwitch(conMgr));
	}

	/**
	 * Here the mobile NetworkInfo switches at once to an available LTE network or to a
	 * disconnected one, while on a device the system handles the request and the reported state
	 * follows later.
	 */
	public void setMobileDataEnabled(boolean enabled) {
		shadowOf(conMgr).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				enabled ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true,
				enabled ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}
}
