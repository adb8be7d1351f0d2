/*
 * Runs Main under a simulated device and prints what its screen shows. device() sets the model,
 * the display string, the free space under /home/Firmware and optionally an older installed
 * package, all before Main is created. battery() then sends a battery state, and tap() clicks a
 * button or dialog answer. After each of these the main looper is drained so Main's handlers run.
 * The run test reads every input from system properties, prints after launch and after each tap,
 * and uses settle() to wait whenever a tap has replaced Main's copy thread; MainTest reuses these
 * helpers.
 */
package com.ralnemex.update;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

///////////////////////////////////////////////////////////////////////////////////////////////////////////
// The host's part, with Robolectric as the host: sets the device from -D properties (model, display,
// battery, charging, freeMb, old), starts Main, performs the taps listed in -Dtaps and prints the
// screen after each step. Run as: mvn -q test -Dtest=Launch -D...
///////////////////////////////////////////////////////////////////////////////////////////////////////////
@RunWith(RobolectricTestRunner.class)
public class Launch
{
	/**
	 * Both run and MainTest.launch call this before Main is set up, so the device state is in
	 * place when Main starts.
	 */
	static void device(String model, String display, long freeMb, boolean old)
	{
		// The folder is needed for the registered stats and as the copy's target; freeMb is cast
		// before multiplying, so 200 MiB registers 51200 blocks as total, free and available
		// alike.
		new File("/home/Firmware").mkdirs();
		ShadowBuild.setModel(model);
		// DISPLAY is a static final field, so it is set by reflection rather than through
		// ShadowBuild.
		ReflectionHelpers.setStaticField(Build.class, "DISPLAY", display);
		// ShadowStatFs counts blocks of 4096 bytes, 256 to the MiB.
		ShadowStatFs.registerStats("/home/Firmware", (int) freeMb * 256, (int) freeMb * 256, (int) freeMb * 256);
		// Registering this package makes the package manager report it as installed, which
		// MainTest expects to bring up the found dialog.
		if ( old )
		{
			PackageInfo p = new PackageInfo();
			p.packageName = "com.ralnemex.update1328";
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
		}
	}

	/**
	 * The broadcast carries only level and status; without it no battery state reaches Main at
	 * all.
	 */
	static void battery(Main main, int level, boolean charging)
	{
		main.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_STATUS, charging ? BatteryManager.BATTERY_STATUS_CHARGING
						: BatteryManager.BATTERY_STATUS_DISCHARGING));
		// Idling delivers the broadcast to receivers Main registered on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Taps start, close, quit, yes or no on Main's screen or its open dialog.
	static void tap(Main main, String tap)
	{
		// Any other word, start and close included, clicks Button01, whose label changes between
		// the two.
		if ( tap.equals("quit") )
			main.findViewById(R.id.ButtonQuit).performClick();
		else if ( tap.equals("yes") || tap.equals("no") )
			ShadowAlertDialog.getLatestAlertDialog().getButton(tap.equals("yes") ? AlertDialog.BUTTON_POSITIVE
					: AlertDialog.BUTTON_NEGATIVE).performClick();
		else
			main.findViewById(R.id.Button01).performClick();
		// Drains the looper so the click's handlers have run before the caller prints or asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Waits until the copy and check threads have reported to Main's handler.
	static void settle(Main main) throws InterruptedException
	{
		// mChecking is read only after the looper has handled what the copy posted, and the second
		// idle delivers the check's report.
		main.mCopy.join();
		shadowOf(Looper.getMainLooper()).idle();
		main.mChecking.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void run() throws Exception
	{
		// Missing properties fall back to the current Build values, 0 MiB free and no older
		// package.
		device(System.getProperty("model", Build.MODEL), System.getProperty("display", Build.DISPLAY),
				Long.getLong("freeMb", 0), Boolean.getBoolean("old"));
		Main main = Robolectric.setupActivity(Main.class);
		// Integer.getInteger returns null when the property is absent, so the broadcast is sent
		// only when battery is given.
		if ( System.getProperty("battery") != null )
			battery(main, Integer.getInteger("battery"), Boolean.getBoolean("charging"));
		print(main, "launch");
		// An empty taps property splits into one empty string, which is skipped.
		for ( String tap : System.getProperty("taps", "").split(",") )
		{
			if ( tap.isEmpty() )
				continue;
			// A changed mCopy after the tap means it started a copy, the only case where waiting
			// is needed.
			Thread copy = main.mCopy;
			tap(main, tap);
			print(main, tap);
			if ( main.mCopy != copy )
			{
				settle(main);
				print(main, tap + ", once the copy and check have reported");
			}
		}
	}

	private static void print(Main main, String step)
	{
		// The latest dialog may belong to an earlier step and be closed already, hence the
		// isShowing check below.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Peeking leaves the intent queued, so later steps still show the same started activity.
		Intent started = shadowOf(main).peekNextStartedActivity();
		System.out.println("after " + step + ":");
		System.out.println("  title: " + main.getTitle());
		System.out.println("  wording: " + ((TextView) main.findViewById(R.id.wording_text)).getText());
		System.out.println("  button: " + ((TextView) main.findViewById(R.id.Button01)).getText());
		System.out.println("  dialog: " + (dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage() : ""));
		System.out.println("  finishing: " + main.isFinishing());
		System.out.println("  started: " + (started == null ? "" : started.getAction() + " " + started.getData()));
	}
}
