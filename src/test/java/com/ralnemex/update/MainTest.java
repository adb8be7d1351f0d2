/*
 * Checks Main's behaviour through Launch's helpers: the launch screen, the older-package dialog,
 * quitting, a full install, and the order in which model, battery, space and version are refused,
 * plus a failed check. start() reduces each case to the message shown after Start and asserts that
 * a refusal leaves no file. clean() removes the copied image after each test, including the folder
 * one test puts in its place.
 */
package com.ralnemex.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest
{
	/**
	 * Path that the copy writes and the tests compare against the bundled asset.
	 */
	private static final File FILE = new File("/home/Firmware/Installer_android.pzp");

	@After
	public void clean()
	{
		// File.delete fails on a non-empty folder, so the file inside is removed first.
		new File(FILE, "keep").delete();
		FILE.delete();
	}

	/**
	 * Reads Main's private accepted model by reflection, so tests can pass it without repeating
	 * its value.
	 */
	private static String model() throws Exception
	{
		Field f = Main.class.getDeclaredField("CORRECT_MODEL");
		f.setAccessible(true);
		return (String) f.get(null);
	}

	private static String text(Main main, int id)
	{
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private static Main launch(String model, String display, long freeMb, boolean old)
	{
		Launch.device(model, display, freeMb, old);
		return Robolectric.setupActivity(Main.class);
	}

	// Taps Start on the given device (level -1: no battery broadcast) and returns the message once
	// any copy has been checked; a refusal leaves no file.
	private static String start(String model, String display, int level, boolean charging, long freeMb)
			throws Exception
	{
		// Clears a copy left by an earlier call in the same test, so the no-file assertion and the
		// next copy start fresh.
		if ( FILE.isFile() )
			FILE.delete();
		Main main = launch(model, display, freeMb, false);
		if ( level >= 0 )
			Launch.battery(main, level, charging);
		Launch.tap(main, "start");
		// A null mCopy means Start was refused before any copy began.
		if ( main.mCopy != null )
			Launch.settle(main);
		else
			assertFalse(FILE.exists());
		assertEquals(main.getString(R.string.close), text(main, R.id.Button01));
		return text(main, R.id.wording_text);
	}

	@Test
	public void launchShowsVersionStartAndQuit()
	{
		Main main = launch("other", "v1.00.27", 200, false);
		// The title is the app name followed by " 1.0".
		assertEquals(main.getString(R.string.app_name) + " 1.0", main.getTitle().toString());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(main.getString(R.string.start), text(main, R.id.Button01));
		assertEquals(main.getString(R.string.quit), text(main, R.id.ButtonQuit));
	}

	@Test
	public void olderUpdaterIsUninstalledOnYesAndQuitOnNo()
	{
		Main main = launch("other", "v1.00.27", 200, true);
		String app = main.getString(R.string.app_name);
		assertEquals(main.getString(R.string.found_message, app, app, app),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Launch.tap(main, "yes");
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, started.getAction());
		assertEquals("package:com.ralnemex.update1328", started.getDataString());
		// Yes asks to delete the older package without finishing; a fresh Main sees the package
		// still registered, shows the dialog again, and No finishes it.
		assertFalse(main.isFinishing());

		main = Robolectric.setupActivity(Main.class);
		Launch.tap(main, "no");
		assertTrue(main.isFinishing());
	}

	@Test
	public void quitFinishes()
	{
		Main main = launch("other", "v1.00.27", 200, false);
		Launch.tap(main, "quit");
		assertTrue(main.isFinishing());
	}

	@Test
	public void installCopiesAndChecksTheImage() throws Exception
	{
		Main main = launch(model(), "v1.00.27", 200, false);
		Launch.battery(main, 50, false);
		Launch.tap(main, "start");
		// While copying, Start is disabled and Quit is hidden.
		assertFalse(main.findViewById(R.id.Button01).isEnabled());
		assertEquals(View.GONE, main.findViewById(R.id.ButtonQuit).getVisibility());
		assertEquals(main.getString(R.string.Wording_installing), text(main, R.id.wording_text));
		Launch.settle(main);
		// The copied image must match src/main/assets/data byte for byte.
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/data")), Files.readAllBytes(FILE.toPath()));
		assertEquals(main.getString(R.string.Wording_finish), text(main, R.id.wording_text));
		assertEquals(main.getString(R.string.close), text(main, R.id.Button01));
		assertTrue(main.findViewById(R.id.Button01).isEnabled());
		Launch.tap(main, "close");
		assertTrue(main.isFinishing());
	}

	@Test
	public void wrongModelIsRefused() throws Exception
	{
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.Wording_model),
				start("other", "v1.00.27", 50, false, 200));
	}

	@Test
	public void batteryNeeds25OrAbove15WhileCharging() throws Exception
	{
		Context main = RuntimeEnvironment.getApplication();
		String battery = main.getString(R.string.Wording_battery), space = main.getString(R.string.Wording_space);
		// A battery that passes is stopped at the space check, with no space free.
		assertEquals(space, start(model(), "v1.00.27", 25, false, 0));
		// 25 passes discharging but 24 fails; while charging 16 passes and 15 fails; with no
		// broadcast the battery is refused.
		assertEquals(battery, start(model(), "v1.00.27", 15, true, 0));
		assertEquals(space, start(model(), "v1.00.27", 16, true, 0));
		assertEquals(battery, start(model(), "v1.00.27", 24, false, 0));
		assertEquals(battery, start(model(), "v1.00.27", -1, false, 0));
	}

	@Test
	public void spaceNeedsMoreThan100MiB() throws Exception
	{
		Context main = RuntimeEnvironment.getApplication();
		// Space that passes is stopped at the version check, with a build above the range.
		assertEquals(main.getString(R.string.Wording_version), start(model(), "v2.01.02", 50, false, 101));
		// 101 MiB passes and 100 fails, so the space must be strictly above 100 MiB.
		assertEquals(main.getString(R.string.Wording_space), start(model(), "v2.01.02", 50, false, 100));
	}

	@Test
	public void versionMustBeFrom10027To20101() throws Exception
	{
		Context main = RuntimeEnvironment.getApplication();
		// Both ends, 1.00.27 and 2.01.01, pass; 2.01.02 gets the version message, while 1.00.26
		// gets the model message instead.
		assertEquals(main.getString(R.string.Wording_finish), start(model(), "v1.00.27", 50, false, 200));
		assertEquals(main.getString(R.string.Wording_finish), start(model(), "v2.01.01", 50, false, 200));
		assertEquals(main.getString(R.string.Wording_version), start(model(), "v2.01.02", 50, false, 200));
		assertEquals(main.getString(R.string.Wording_model), start(model(), "v1.00.26", 50, false, 200));
	}

	@Test
	public void failedCheckShowsCrcFailure() throws Exception
	{
		Main main = Robolectric.setupActivity(Main.class);
		// GetCRC returns -1 for a file that does not exist.
		assertEquals(-1, main.GetCRC("/home/Firmware/missing"));
		File other = File.createTempFile("other", ".pzp");
		Files.write(other.toPath(), "other".getBytes());
		// A file whose content differs from the image fails the check.
		assertFalse(main.CRCCheckFile(other.getPath()));
		other.delete();
		// A folder in the file's place can't be written, so the copy leaves nothing to check.
		FILE.mkdirs();
		// The file inside keeps the folder non-empty, so File.delete on that path fails and the
		// folder stays; start() leaves it alone because isFile is false.
		new File(FILE, "keep").createNewFile();
		assertEquals(main.getString(R.string.Wording_crc_failed), start(model(), "v1.00.27", 50, false, 200));
	}
}
