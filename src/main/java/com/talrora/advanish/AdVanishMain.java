/*
 * Shows every installed app as a row that a tap ticks or unticks, and keeps the ticked apps in a
 * static list that other classes read. onCreate loads all packages once and rebuilds the selection
 * from the package names saved in the default shared preferences. showList then derives shownList
 * and the parallel itemToggled array from packList, a text filter and the selection. Because taps
 * change both the array and the selection, the selection, not the row position, is what survives a
 * new filter.
 */
package com.talrora.advanish;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the installed apps. A tap ticks or unticks a row; AdvanishService cuts the connection
 * while a ticked app is in the foreground.
 */
@SuppressWarnings("deprecation")
public class AdVanishMain extends ListActivity implements View.OnClickListener, TextWatcher {
	/**
	 * Static, so AdvanishService reads the ticked apps without an activity instance.
	 */
	private static List<PackInfo> selPackInfoList = new ArrayList<PackInfo>();
	/**
	 * Only changed through the static setter; this class never reads or writes it itself.
	 */
	private static boolean haveToTurnOnAtExitOfApp = false;

	/**
	 * Every installed package, built once in onCreate and never filtered; shownList and the
	 * selection hold these same PackInfo objects.
	 */
	private final List<PackInfo> packList = new ArrayList<PackInfo>();
	private List<PackInfo> shownList;
	/**
	 * Parallel to shownList by index and handed to CArrayAdapter; rebuilt with it on every filter
	 * change.
	 */
	private boolean[] itemToggled;

	public static List<PackInfo> getSelPackInfoList() {
		return selPackInfoList;
	}

	public static boolean isHaveToTurnOnAtExitOfApp() {
		return haveToTurnOnAtExitOfApp;
	}

	public static void setHaveToTurnOnAtExitOfApp(boolean haveToTurnOn) {
		haveToTurnOnAtExitOfApp = haveToTurnOn;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainlist);
		String saved = PreferenceManager.getDefaultSharedPreferences(this).getString(AdvanishService.SELAPP_NAME, "");
		List<String> savedNames = Arrays.asList(saved.split(AdvanishService.constdelimiter));
		// PackInfo does not override equals, so contains and remove on the selection compare
		// objects by identity. Entries left from an earlier onCreate would never match rows built
		// from this packList, so the list is emptied and refilled here.
		selPackInfoList.clear();
		PackageManager pm = getPackageManager();
		for (PackageInfo p : pm.getInstalledPackages(0)) {
			PackInfo pack = new PackInfo(p.applicationInfo.loadLabel(pm).toString(), p.packageName,
					p.versionName, p.applicationInfo.loadIcon(pm));
			packList.add(pack);
			// Matching is by package name, so saved names of apps that are no longer installed
			// drop out.
			if (savedNames.contains(p.packageName))
				selPackInfoList.add(pack);
		}
		findViewById(R.id.start).setOnClickListener(this);
		findViewById(R.id.buttstop).setOnClickListener(this);
		findViewById(R.id.info).setOnClickListener(this);
		((EditText) findViewById(R.id.search_filter)).addTextChangedListener(this);
		// An empty filter matches every label, so all apps show at first.
		showList("");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sets the buttons from whether a service instance exists now, so returning to the screen
		// reflects a service that was started or stopped elsewhere.
		showRunning(AdvanishService.isInstanceCreated());
	}

	/**
	 * Shows the apps whose name contains filter, each ticked when it is in the selection.
	 */
	private void showList(String filter) {
		// Matching is a case-sensitive substring test on the label. With Beta Game selected and
		// filter Alpha, shownList is [Alpha Chat] and itemToggled is [false]; clearing the filter
		// ticks Beta Game again.
		shownList = new ArrayList<PackInfo>();
		List<String> names = new ArrayList<String>();
		for (PackInfo pack : packList)
			if (pack.getAppName().contains(filter)) {
				shownList.add(pack);
				names.add(pack.getAppName());
			}
		itemToggled = new boolean[shownList.size()];
		for (int i = 0; i < itemToggled.length; i++)
			itemToggled[i] = selPackInfoList.contains(shownList.get(i));
		setListAdapter(new CArrayAdapter(this, names, shownList, itemToggled));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// position indexes the current shownList, so one row number can mean another app after a
		// filter; the selection keeps tap order.
		itemToggled[position] = !itemToggled[position];
		if (itemToggled[position])
			selPackInfoList.add(shownList.get(position));
		else
			selPackInfoList.remove(shownList.get(position));
		((CArrayAdapter) getListAdapter()).notifyDataSetChanged();
	}

	public void SaveSharedPref() {
		// Names are joined in selection order, and commit writes them before returning.
		List<String> names = new ArrayList<String>();
		for (PackInfo pack : selPackInfoList)
			names.add(pack.getPackageName());
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putString(AdvanishService.SELAPP_NAME, TextUtils.join(AdvanishService.constdelimiter, names)).commit();
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called, so back alone never finishes the activity; the no
		// button has no listener and only closes the dialog.
		new AlertDialog.Builder(this).setMessage(R.string.quit)
				.setPositiveButton(R.string.yes, new SaveAndExitListener(this))
				.setNegativeButton(R.string.no, null).show();
	}

	private void showRunning(boolean running) {
		findViewById(R.id.start).setEnabled(!running);
		findViewById(R.id.buttstop).setEnabled(running);
	}

	@Override
	public void onClick(View v) {
		Intent service = new Intent(this, AdvanishService.class);
		switch (v.getId()) {
		case R.id.start:
			startService(service);
			showRunning(true);
			break;
		case R.id.buttstop:
			stopService(service);
			// The same request code and intent as the service's alarm, so this cancels that alarm.
			PendingIntent alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 0,
					new Intent(getApplicationContext(), Alarm00.class), 0);
			((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent);
			showRunning(false);
			break;
		case R.id.info:
			final Dialog about = new Dialog(this);
			about.setContentView(R.layout.activity1);
			about.findViewById(R.id.button5).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View button) {
					about.dismiss();
				}
			});
			about.show();
			break;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		showList(s.toString());
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
