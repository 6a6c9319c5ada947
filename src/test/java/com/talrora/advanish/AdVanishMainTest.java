/*
 * Drives AdVanishMain under Robolectric as a user would: it launches the activity from its
 * launcher intent, taps rows, types in the search field, and presses back and the buttons. It then
 * checks the rows the adapter draws, the static selection and the saved preference. Before each
 * test two apps are installed through PhoneHost, so the list holds Alpha Chat and Beta Game. Rows
 * are found by label and drawn fresh from the adapter, and ticks are read through
 * PhoneHost.isTicked.
 */
package com.talrora.advanish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdVanishMainTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void installApps() {
		PhoneHost.installApp("com.example.alpha", "Alpha Chat", "1.0");
		PhoneHost.installApp("com.example.beta", "Beta Game", "2.3");
	}

	/**
	 * Fails at once if the manifest's launcher activity is not AdVanishMain; setup() then runs the
	 * activity through create, start, resume and visible.
	 */
	private AdVanishMain launch() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(AdVanishMain.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(AdVanishMain.class, launch).setup().get();
	}

	private static View row(AdVanishMain main, int position) {
		ListView list = main.getListView();
		// Asks for a fresh view with nothing to reuse, so the check sees what the adapter would
		// draw now, and rows off screen work too.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Position of the row that shows the app named name, or -1. */
	private static int position(AdVanishMain main, String name) {
		for (int i = 0; i < main.getListView().getAdapter().getCount(); i++)
			if (text(row(main, i), R.id.row_appname).equals(name))
				return i;
		// A missing label gives -1, which tap passes on unchecked.
		return -1;
	}

	private static void tap(AdVanishMain main, String name) {
		ListView list = main.getListView();
		int i = position(main, name);
		// Goes through the ListView's click path into onListItemClick, with the position also used
		// as the id.
		list.performItemClick(row(main, i), i, i);
	}

	private static List<String> selected() {
		List<String> names = new ArrayList<String>();
		for (PackInfo pack : AdVanishMain.getSelPackInfoList())
			names.add(pack.getPackageName());
		return names;
	}

	private static void pressBack(AdVanishMain main) {
		// Both events are needed: Activity starts tracking back on key down and calls
		// onBackPressed only on the matching key up.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void launchListsInstalledAppsUntickedWithoutSavedChoice() {
		AdVanishMain main = launch();
		View alpha = row(main, position(main, "Alpha Chat"));
		assertEquals("com.example.alpha", text(alpha, R.id.packname));
		assertEquals("1.0", text(alpha, R.id.versionname));
		assertFalse(PhoneHost.isTicked(alpha));
		assertEquals("2.3", text(row(main, position(main, "Beta Game")), R.id.versionname));
		// Nothing has been saved in this test, so the selection starts empty.
		assertTrue(selected().isEmpty());
	}

	@Test
	public void tapTogglesTickAndSelection() {
		AdVanishMain main = launch();
		tap(main, "Alpha Chat");
		assertTrue(PhoneHost.isTicked(row(main, position(main, "Alpha Chat"))));
		assertEquals(List.of("com.example.alpha"), selected());
		tap(main, "Alpha Chat");
		assertFalse(PhoneHost.isTicked(row(main, position(main, "Alpha Chat"))));
		assertTrue(selected().isEmpty());
	}

	@Test
	public void searchNarrowsListAndTicksStayWithTheirApps() {
		AdVanishMain main = launch();
		tap(main, "Beta Game");
		EditText search = (EditText) main.findViewById(R.id.search_filter);
		// Setting the text fires afterTextChanged, which rebuilds the list with only Alpha Chat;
		// that row shows unticked although Beta Game is selected.
		search.setText("Alpha");
		assertEquals(1, main.getListView().getAdapter().getCount());
		assertFalse(PhoneHost.isTicked(row(main, 0)));
		tap(main, "Alpha Chat");
		// The selection keeps tap order, and Beta Game stays selected while the filter hides it.
		assertEquals(List.of("com.example.beta", "com.example.alpha"), selected());
		search.setText("Nothing like it");
		// A filter that matches no label leaves no rows but does not touch the selection.
		assertEquals(0, main.getListView().getAdapter().getCount());
		search.setText("");
		assertTrue(PhoneHost.isTicked(row(main, position(main, "Alpha Chat"))));
		assertTrue(PhoneHost.isTicked(row(main, position(main, "Beta Game"))));
	}

	@Test
	public void savedChoiceIsTickedAgainOnNextLaunch() {
		AdVanishMain main = launch();
		tap(main, "Alpha Chat");
		tap(main, "Beta Game");
		main.SaveSharedPref();
		// Names are joined in tap order with the service's delimiter.
		assertEquals("com.example.alpha" + AdvanishService.constdelimiter + "com.example.beta",
				PreferenceManager.getDefaultSharedPreferences(app).getString(AdvanishService.SELAPP_NAME, null));
		// Emptied by hand, so the ticks after the next launch can only come from the saved
		// preference.
		AdVanishMain.getSelPackInfoList().clear();

		AdVanishMain next = launch();
		assertTrue(PhoneHost.isTicked(row(next, position(next, "Alpha Chat"))));
		assertTrue(PhoneHost.isTicked(row(next, position(next, "Beta Game"))));
		assertEquals(List.of("com.example.alpha", "com.example.beta"), selected());
	}

	@Test
	public void backAsksToQuitAndOnlyYesSavesAndFinishes() {
		AdVanishMain main = launch();
		tap(main, "Beta Game");
		pressBack(main);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.quit), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs what the button click posted to the main thread before the outcome is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(main.isFinishing());
		assertEquals(List.of("com.example.beta"), selected());
		// null means the key was never written, so saying no saves nothing.
		assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString(AdvanishService.SELAPP_NAME, null));

		pressBack(main);
		ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
		assertEquals("com.example.beta",
				PreferenceManager.getDefaultSharedPreferences(app).getString(AdvanishService.SELAPP_NAME, null));
	}

	@Test
	public void startAndStopTheServiceAndItsAlarm() throws Exception {
		ServiceController<AdvanishService> service = Robolectric.buildService(AdvanishService.class).create().startCommand(0, 0);
		// A real service pass runs first, so there is a scheduled alarm for the stop button to
		// cancel.
		AdvanishServiceTest.waitForPass();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

		AdVanishMain main = launch();
		// onResume saw a live service instance, so only stop is enabled.
		assertFalse(main.findViewById(R.id.start).isEnabled());
		main.findViewById(R.id.buttstop).performClick();
		assertEquals(AdvanishService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// The cancel in onClick matched the alarm the service set, leaving none scheduled.
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
		assertTrue(main.findViewById(R.id.start).isEnabled());
		// The controller destroys the instance itself; the button's stopService was checked only
		// as a recorded request.
		service.destroy();

		main.findViewById(R.id.start).performClick();
		assertEquals(AdvanishService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(main.findViewById(R.id.buttstop).isEnabled());
	}

	@Test
	public void infoShowsTheAboutScreenAndButton5ClosesIt() {
		AdVanishMain main = launch();
		main.findViewById(R.id.info).performClick();
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		// Identifies the about layout by the text it shows.
		assertEquals(main.getString(R.string.about), ((TextView) about.findViewById(R.id.textView5)).getText().toString());
		about.findViewById(R.id.button5).performClick();
		assertFalse(about.isShowing());
	}
}
