/*
 * Tests the DataLoader start screen. In front of the licence it checks the licence and promo
 * dialogs and the market link. Past the licence it checks how a database file's presence and
 * version choose between a first download, an update that keeps the user's data, and going
 * straight to LearnWords. Downloads serve the database.db file in StubServers.work(). Free space
 * comes from ShadowStatFs and the network from the ConnectivityManager shadow. Tests that run the
 * screen twice call closeStart and setUpStart themselves, because the kept download state lives
 * with the screen.
 */
package info.telsavo.LearnWords;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import info.telsavo.stubs.SampleDatabase;
import info.telsavo.stubs.StubServers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start screen: the licence check, and behind it (the listener's result handed in as the
 * licence check would) the first download, its resume, and the database update.
 */
public class DataLoaderTest extends AppCase {

	private ActivityController<DataLoader> controller;
	private DataLoader loader;
	/**
	 * A finished download must match this file byte for byte.
	 */
	private final File served = new File(StubServers.work(), "database.db");

	@Before
	public void setUpStart() {
		// This gives plenty of free blocks so the download fits; the tests for a full card
		// register a single block instead.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
	}

	@After
	public void closeStart() {
		// Ends the start screen as the system would, which drops its kept download state
		if (controller != null)
			controller.pause().stop().destroy();
	}

	private DataLoader start() {
		// setup() runs through resume, which starts the licence check.
		controller = Robolectric.buildActivity(DataLoader.class).setup();
		loader = controller.get();
		return loader;
	}

	/**
	 * Goes behind the licence: the check refuses first, then the test hands in the result that a
	 * licensed copy gets, as the check's listener would receive it.
	 */
	private void startBehindLicence() throws Exception {
		start();
		waitForDialog(R.string.dialog_license);
		loader.OnCheckResult(0);
	}

	private void waitForStarted(final Class<?> activity) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// peek leaves the intent queued, so a later getNextStartedActivity still sees it.
				Intent next = shadowOf(loader).peekNextStartedActivity();
				return next != null && next.getComponent().getClassName().equals(activity.getName());
			}
		});
	}

	@Test
	public void startAsksForPromoCodeAndRefusesIt() throws Exception {
		start();
		waitForDialog(R.string.dialog_license);
		((EditText) dialog().findViewById(R.id.promo)).setText("FREE-2026");
		// The typed code is refused, which the screen shows as the promo error, not the licence
		// one.
		ok(dialog());
		waitForDialog(R.string.dialog_err);
		assertEquals(loader.getString(R.string.dialog_promocode_error), message(dialog()));
		// The neutral button of the error dialog closes the start screen.
		press(dialog(), DialogInterface.BUTTON_NEUTRAL);
		assertTrue(loader.isFinishing());
	}

	@Test
	public void buyOpensTheMarketLink() throws Exception {
		start();
		waitForDialog(R.string.dialog_license);
		// The negative button is buy: it opens AppLicensing's market link for this package and
		// closes the screen.
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		Intent market = shadowOf(loader).getNextStartedActivity();
		assertEquals("market://details?id=info.telsavo.LearnWords", market.getDataString());
		assertTrue(loader.isFinishing());
	}

	@Test
	public void noNetworkGivesTheConnectionDialog() throws Exception {
		Context context = org.robolectric.RuntimeEnvironment.getApplication();
		// With no active network, the licence check posts 3 at once, which the screen shows as the
		// first-start connection error.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		start();
		waitForDialog(R.string.dialog_err);
		assertEquals(loader.getString(R.string.dialog_conn_fail_first), message(dialog()));
	}

	@Test
	public void firstDownloadFillsTheDatabaseAndOpensTheWordbooks() throws Exception {
		// With no database file, the screen offers a first download.
		database.delete();
		startBehindLicence();
		waitForDialog(R.string.dialog_load);
		// The load dialog states the served file's size, formatted to one decimal place.
		assertTrue(message(dialog()).contains("36.0 KB"));
		ok(dialog());
		waitForStarted(LearnWords.class);
		assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(database.toPath()));
		// The download goes to database.db.tmp and is then moved into place, so no .tmp may stay
		// behind.
		assertFalse(new File(folder, "database.db.tmp").exists());
	}

	@Test
	public void keptPartialDownloadIsResumed() throws Exception {
		database.delete();
		byte[] whole = Files.readAllBytes(served.toPath());
		// The first 5000 served bytes are kept as a partial file; the final file must equal the
		// whole, with the kept part neither doubled nor cut off.
		Files.write(new File(folder, "database.db.tmp").toPath(), Arrays.copyOf(whole, 5000));
		startBehindLicence();
		waitForDialog(R.string.dialog_load);
		ok(dialog());
		waitForStarted(LearnWords.class);
		assertArrayEquals(whole, Files.readAllBytes(database.toPath()));
	}

	/**
	 * The older dictionary numbered each word one higher than the new one. The user's wordbook is
	 * 32, as after deleting an earlier 31, and holds an own "dog" beside the dictionary's.
	 */
	private void installOlderDatabaseWithUserData() throws Exception {
		// Shifts every dictionary id up by one in two steps, so that no id meets one not yet moved
		// under the primary key: for example, 3 becomes -3 and then 4. The wordbook tables' word
		// ids move with them, and the version is set to 2.
		SampleDatabase.build(database,
				"UPDATE dbversion SET version = 2",
				"UPDATE words SET _id = -_id", "UPDATE words SET _id = 1 - _id",
				"UPDATE wordbook_1 SET word_id = word_id + 1", "UPDATE wordbook_30 SET word_id = word_id + 1",
				"INSERT INTO words (_id, label, lang1_word, lang2_word) VALUES (100, 'user', 'apple', 'яблоко'), (101, 'user', 'dog', 'пёс')",
				"INSERT INTO wordbooks (_id, name) VALUES (32, 'Mine')",
				"CREATE TABLE wordbook_32 (_id INTEGER PRIMARY KEY, word_id INTEGER, level INTEGER DEFAULT 0)",
				// horse, fish, bird: each one's new id is the old id of the next
				"INSERT INTO wordbook_32 (word_id, level) VALUES (100, 2), (101, 1), (6, 3), (5, 0), (4, 1)",
				"UPDATE wordbook_1 SET level = 3 WHERE word_id = 3");
		// A one-byte sound.db, which the update must remove.
		Files.write(new File(folder, "sound.db").toPath(), new byte[] { 1 });
	}

	@Test
	public void olderDatabaseIsUpdatedKeepingTheUsersData() throws Exception {
		installOlderDatabaseWithUserData();
		startBehindLicence();
		waitForDialog(R.string.dialog_load);
		ok(dialog());
		waitForStarted(LearnWords.class);
		assertEquals(Arrays.asList("3"), query("SELECT version FROM dbversion"));
		assertEquals(Arrays.asList("Mine"), query("SELECT name FROM wordbooks WHERE _id = 32"));
		// Each level survives the change of ids: old id 6 at level 3 is horse at level 3. The
		// user's own "dog" (пёс) stays apart from the dictionary's.
		assertEquals(Arrays.asList("apple:яблоко:2", "bird:птица:1", "dog:пёс:1", "fish:рыба:0", "horse:лошадь:3"),
				query("SELECT w.lang1_word || ':' || w.lang2_word || ':' || b.level FROM wordbook_32 b "
				+ "JOIN words w ON w._id = b.word_id ORDER BY w.lang1_word"));
		// Old word id 3 at level 3 in wordbook 1 is dog, now id 2, still at level 3.
		assertEquals(Arrays.asList("3"), query("SELECT b.level FROM wordbook_1 b JOIN words w ON w._id = b.word_id WHERE w.lang1_word = 'dog'"));
		assertFalse(new File(folder, "sound.db").exists());
	}

	@Test
	public void updateWithoutRoomOrNetworkGoesOnWithTheOldDatabase() throws Exception {
		installOlderDatabaseWithUserData();
		byte[] old = Files.readAllBytes(database.toPath());
		// With one free block the update can't fit, so the screen goes on to LearnWords with the
		// old file.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 1, 1);
		startBehindLicence();
		waitForDialog(R.string.dialog_load);
		ok(dialog());
		assertEquals(loader.getString(R.string.dialog_sd_freespace_fail), message(dialog()));
		press(dialog(), DialogInterface.BUTTON_NEUTRAL);
		assertEquals(LearnWords.class.getName(), shadowOf(loader).getNextStartedActivity().getComponent().getClassName());
		closeStart();

		// This registers the free space again for the second run, which fails on the network
		// instead.
		setUpStart();
		startBehindLicence();
		waitForDialog(R.string.dialog_load);
		// The network is dropped after the load dialog shows, so the failure happens when OK is
		// pressed.
		shadowOf((ConnectivityManager) loader.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ok(dialog());
		assertEquals(loader.getString(R.string.dialog_conn_fail), message(dialog()));
		press(dialog(), DialogInterface.BUTTON_NEUTRAL);
		assertEquals(LearnWords.class.getName(), shadowOf(loader).getNextStartedActivity().getComponent().getClassName());
		// Neither failed update touched the old database.
		assertArrayEquals(old, Files.readAllBytes(database.toPath()));
	}

	@Test
	public void failedMergeKeepsTheOldDatabaseAndTheNextUpdateDownloadsAnew() throws Exception {
		installOlderDatabaseWithUserData();
		byte[] old = Files.readAllBytes(database.toPath());
		// a whole download kept from before, which the merge can't take
		SampleDatabase.build(new File(folder, "database.db.tmp"), "DROP TABLE words");
		startBehindLicence();
		waitForDialog(R.string.dialog_load);
		ok(dialog());
		waitForDialog(R.string.dialog_err);
		assertEquals(loader.getString(R.string.dialog_update_fail), message(dialog()));
		press(dialog(), DialogInterface.BUTTON_NEUTRAL);
		assertEquals(LearnWords.class.getName(), shadowOf(loader).getNextStartedActivity().getComponent().getClassName());
		assertArrayEquals(old, Files.readAllBytes(database.toPath()));
		closeStart();

		// The second run must drop the unusable .tmp file and download anew, after which the merge
		// reaches version 3.
		setUpStart();
		startBehindLicence();
		waitForDialog(R.string.dialog_load);
		ok(dialog());
		waitForStarted(LearnWords.class);
		assertEquals(Arrays.asList("3"), query("SELECT version FROM dbversion"));
	}

	@Test
	public void skippingTheUpdateKeepsTheOldDatabase() throws Exception {
		installOlderDatabaseWithUserData();
		byte[] old = Files.readAllBytes(database.toPath());
		startBehindLicence();
		waitForDialog(R.string.dialog_load);
		// The negative button skips the update and opens LearnWords with the file as it was.
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(LearnWords.class.getName(), shadowOf(loader).getNextStartedActivity().getComponent().getClassName());
		assertArrayEquals(old, Files.readAllBytes(database.toPath()));
	}

	// ------ rules the start rests on ------

	@Test
	public void databaseVersionDecidesDownloadUpdateOrStart() throws Exception {
		// A database at the current version starts LearnWords with no load dialog.
		startBehindLicence();
		waitForStarted(LearnWords.class);
		closeStart();

		// Without a dbversion table the file counts as old, so the update text is offered.
		execute("DROP TABLE dbversion");
		startBehindLicence();
		waitForDialog(R.string.dialog_load);
		assertEquals(String.format(loader.getString(R.string.dialog_update), "36.0 KB"), message(dialog()));
		closeStart();

		database.delete();
		// A file that won't open as a database is treated like a missing one, so the
		// first-download text is offered.
		Files.write(database.toPath(), "not a database".getBytes());
		startBehindLicence();
		waitForDialog(R.string.dialog_load);
		assertEquals(String.format(loader.getString(R.string.dialog_load_text), "36.0 KB"), message(dialog()));
	}

	@Test
	public void tooLittleFreeSpaceStopsTheDownload() throws Exception {
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 1, 1);
		database.delete();
		startBehindLicence();
		waitForDialog(R.string.dialog_load);
		ok(dialog());
		waitForDialog(R.string.dialog_err);
		assertEquals(loader.getString(R.string.dialog_sd_freespace_fail), message(dialog()));
		// A refused download leaves no database file behind.
		assertFalse(database.exists());
	}

	@Test
	public void missingFolderGivesItsDialog() throws Exception {
		database.delete();
		folder.delete();
		// A regular file stands where the folder should be, so the folder can't be used.
		Files.write(folder.toPath(), new byte[] { 1 });
		startBehindLicence();
		waitForDialog(R.string.dialog_err);
		assertEquals(loader.getString(R.string.dialog_sd_fail), message(dialog()));
	}

	@Test
	public void downloadWithoutNetworkGivesTheConnectionDialog() throws Exception {
		database.delete();
		startBehindLicence();
		waitForDialog(R.string.dialog_load);
		// The network is removed after the dialog shows, so the check happens when OK is pressed.
		shadowOf((ConnectivityManager) loader.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ok(dialog());
		assertEquals(loader.getString(R.string.dialog_conn_fail), message(dialog()));
	}

	@Test
	public void failedDownloadGivesItsDialog() throws Exception {
		database.delete();
		// the kept partial file can't be written to
		new File(folder, "database.db.tmp").mkdirs();
		startBehindLicence();
		waitForDialog(R.string.dialog_load);
		ok(dialog());
		// The failure comes from the download thread, so the test waits until the dialog's message
		// changes.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return message(dialog()).equals(loader.getString(R.string.dialog_load_fail));
			}
		});
		assertFalse(database.exists());
	}

	@Test
	public void downloadFailingAfterTheUserLeftPromotesNothing() throws Exception {
		database.delete();
		new File(folder, "database.db.tmp").mkdirs();
		startBehindLicence();
		waitForDialog(R.string.dialog_load);
		// The click is not followed by idle, so finish() comes before the download can fail.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final Dialog progress = dialog();
		loader.finish();
		// Once the progress dialog closes, the failed download must neither put a database in
		// place nor start LearnWords.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !progress.isShowing();
			}
		});
		assertFalse(database.exists());
		assertNull(shadowOf(loader).peekNextStartedActivity());
	}

	@Test
	@Config(qualifiers = "large")
	public void tabletRotatedDuringTheDownloadGoesOn() throws Exception {
		database.delete();
		startBehindLicence();
		waitForDialog(R.string.dialog_load);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		RuntimeEnvironment.setQualifiers("+land");
		// The screen is rebuilt mid-download, and the download begun before the rotation must
		// still lead to LearnWords.
		controller.configurationChange();
		waitForStarted(LearnWords.class);
		assertTrue(controller.get().isFinishing());
	}
}
