/*
 * The host's part of the start: what Android's launcher does, played under Robolectric. It installs the
 * apps named by -Dapps=package:label:version,... starts the app from its MAIN/LAUNCHER intent, prints the
 * rows the list shows and writes a screenshot to target/advanish-main.png. Run by the README's start
 * command; `mvn test` leaves it out (its name is not a test's).
 */
package com.talrora.advanish;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneHost {
	/** Installs an app on the Robolectric phone, as the phone's package manager would list it. */
	public static void installApp(String packageName, String label, String versionName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionName = versionName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** Whether a row drawn by CArrayAdapter shows the tick image. */
	public static boolean isTicked(View row) {
		ImageView status = (ImageView) row.findViewById(R.id.row_options_button);
		return shadowOf(status.getDrawable()).getCreatedFromResId() == R.drawable.tick;
	}

	@Test
	public void start() throws Exception {
		for (String app : System.getProperty("apps", "").split(",")) {
			String[] parts = app.split(":");
			if (parts.length == 3)
				installApp(parts[0], parts[1], parts[2]);
		}
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// Unlike a launcher, which hands the intent to the system to start in a new task, this
		// builds the activity directly in the test process and runs it through to visible.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();

		ListView list = (ListView) activity.findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			System.out.println("row " + i + ": " + ((TextView) row.findViewById(R.id.row_appname)).getText()
					+ " | " + ((TextView) row.findViewById(R.id.packname)).getText()
					+ " | " + ((TextView) row.findViewById(R.id.versionname)).getText()
					+ " | " + (isTicked(row) ? "ticked" : "not ticked"));
		}
		View screen = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/advanish-main.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/advanish-main.png");
	}
}
