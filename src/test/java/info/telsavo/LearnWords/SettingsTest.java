/*
 * Tests the settings screen: its two sound switches, the logo link, and backup to and restore from
 * the drive folder that StubServers gives. Before each test the drive folder is emptied and one
 * Google account is registered, so the app's account chooser can be answered by pickAccount. save
 * and load press the real buttons, answer the chooser, then poll until the upload lands or the
 * attention dialog shows. The backup tests compare the zipped or restored database with the live
 * file byte for byte. The failure tests put a broken file, a dangling link or a folder in the
 * download's way and check the error dialog's text.
 */
package info.telsavo.LearnWords;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.zip.ZipInputStream;

import info.telsavo.stubs.StubServers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen: its switches, and the backup to and restore from the Drive replacement. */
public class SettingsTest extends AppCase {

	/**
	 * Used both when registering the account and when answering the chooser, so the name handed
	 * back belongs to an account the shadow AccountManager knows.
	 */
	private static final String ACCOUNT = "learner@example.com";
	/**
	 * Each finished save is expected to add one subfolder here holding the uploaded zip; saved()
	 * counts these subfolders.
	 */
	private final File drive = StubServers.driveFolder();

	/**
	 * Deletes one level of subfolders with their files, so each test counts uploads from zero.
	 * listFiles gives null when the folder does not exist yet, hence the check.
	 */
	@Before
	public void emptyDrive() throws Exception {
		File[] files = drive.listFiles();
		if (files != null)
			for (File dir : files) {
				for (File file : dir.listFiles())
					file.delete();
				dir.delete();
			}
		// Registered before each test so the chooser has a Google account to return.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(ACCOUNT, "com.google"));
	}

	private void openSettings() {
		startApp();
		menu(R.id.menu_view_settings);
	}

	@Test
	public void switchesAreKeptAndReadByExercisesAndAudioLearning() throws Exception {
		openSettings();
		assertEquals("Settings", title(app));
		assertEquals(Collections.emptyList(), menuItems());
		CheckBox sounds = (CheckBox) view("Settings", R.id.checkSystemSounds);
		CheckBox userLanguage = (CheckBox) view("Settings", R.id.checkPlayUserLang);
		assertTrue(sounds.isChecked() && userLanguage.isChecked());
		tap(sounds);
		tap(userLanguage);

		// The logo opens a web address: the next started activity carries it as its data string.
		tap(view("Settings", R.id.logo));
		assertEquals("http://ru.vendor.example", shadowOf(app).getNextStartedActivity().getDataString());

		back();
		openWordbook(2);
		tap(view("Words", R.id.btnLearn));
		tap(view("LearnSelect", R.id.exercise_3_text));
		tap(view("LearnThree", R.id.btnConfirm));
		ok(dialog());
		// With system sounds turned off, neither the confirm nor the dialog adds to the played
		// list.
		assertEquals(Collections.emptyList(), played);

		// audio learning then plays only the original sound of each word
		Intent intent = new Intent(app, LearnWordsAv.class).putExtra("wordbookID", "1").putExtra("sort", "abc");
		// setup runs the activity through create, start and resume with wordbook "1" sorted "abc".
		ActivityController<LearnWordsAv> audio = Robolectric.buildActivity(LearnWordsAv.class, intent).setup();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return played.size() >= 2;
			}
		});
		File[] extracted = app.getCacheDir().listFiles();
		audio.pause().stop().destroy();
		assertEquals(1, extracted.length);
		assertTrue(extracted[0].getName().startsWith("sound1"));
	}

	/** The account chooser that the app started. */
	private Intent chooser() throws Exception {
		// Polls until the app has started an activity for a result, then takes it off the queue,
		// so a second call waits for the next chooser.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(app).peekNextStartedActivityForResult() != null;
			}
		});
		return shadowOf(app).getNextStartedActivityForResult().intent;
	}

	/** Answers the account chooser that the app started, as the device's chooser would. */
	private void pickAccount() throws Exception {
		// RESULT_OK with the account name and type extras, under the keys that AccountManager
		// defines for a chosen account.
		shadowOf(app).receiveResult(chooser(), Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT)
				.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
	}

	/**
	 * The zip the app writes locally before uploading; save waits until it is gone, and
	 * restoreThatFailsSaysSo puts a folder at this path.
	 */
	private File backup() {
		return new File(folder, "learnwords_backup.zip");
	}

	/**
	 * One subfolder per upload; an empty array when the drive folder does not exist, so counting
	 * needs no null check.
	 */
	private File[] saved() {
		File[] ids = drive.listFiles();
		return ids == null ? new File[0] : ids;
	}

	/**
	 * Counts uploads first, then waits for all three end signs: one more folder on the drive, the
	 * local zip removed, and the progress view hidden. Checks after save then see the finished
	 * state, not a half-cleaned one.
	 */
	private void save() throws Exception {
		final int before = saved().length;
		tap(view("Settings", R.id.btnSave));
		pickAccount();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return saved().length == before + 1 && !backup().exists()
						&& view("Settings", R.id.progress).getVisibility() != android.view.View.VISIBLE;
			}
		});
	}

	private void load() throws Exception {
		tap(view("Settings", R.id.btnLoad));
		pickAccount();
		// The restore tests read this attention dialog as the success message.
		waitForDialog(R.string.dialog_attention);
	}

	/**
	 * After saving, the sounds sit in sound.db beside the database, no table whose name starts
	 * with "sounds" is left, all 11 words remain, and the upload's first zip entry is database.db,
	 * equal to the live file.
	 */
	@Test
	public void saveSplitsTheSoundsZipsAndUploads() throws Exception {
		openSettings();
		save();
		assertTrue(new File(folder, "sound.db").exists());
		assertEquals(Collections.emptyList(), query("SELECT name FROM sqlite_master WHERE name LIKE 'sounds%'"));
		assertEquals(Arrays.asList("11"), query("SELECT COUNT(*) FROM words"));
		File uploaded = saved()[0].listFiles()[0];
		assertEquals("learnwords_backup.zip", uploaded.getName());
		ZipInputStream zip = new ZipInputStream(Files.newInputStream(uploaded.toPath()));
		assertEquals("database.db", zip.getNextEntry().getName());
		// ZipInputStream stops reading at the end of the current entry, so this compares
		// database.db alone.
		assertArrayEquals(Files.readAllBytes(database.toPath()), zip.readAllBytes());
		zip.close();

		// the split keeps the built-in wordbooks, so a new own one still gets an id above 30
		back();
		menu(R.id.menu_view_wordbookedit);
		menu(R.id.menu_add_dict);
		((EditText) dialog().findViewById(R.id.name)).setText("Later");
		ok(dialog());
		assertEquals(Arrays.asList("31"), query("SELECT _id FROM wordbooks WHERE name = 'Later'"));
		// The edit list held no wordbooks before, so the new one is its only row.
		assertEquals(1, ((ListView) view("WordbooksEdit", R.id.wordbooksListView)).getAdapter().getCount());
	}

	@Test
	public void loadRestoresTheNewestBackupAndRestarts() throws Exception {
		openSettings();
		save();
		execute("UPDATE wordbook_1 SET level = 2");
		// Puts time between the two uploads so that one of them is clearly the newest.
		Thread.sleep(20);
		save();
		// The live database right after the second save, which load must bring back exactly.
		byte[] newest = Files.readAllBytes(database.toPath());
		// Both changes happen after the last save, so the restore must undo them.
		execute("UPDATE wordbook_1 SET level = 4", "DELETE FROM wordbook_30");
		load();
		assertEquals("The backup was restored. The app starts again.", message(dialog()));
		assertArrayEquals(newest, Files.readAllBytes(database.toPath()));
		// The downloaded copy database.db.new must not be left beside the database.
		assertFalse(new File(folder, "database.db.new").exists());
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		// The positive button starts DataLoader and finishes the settings activity, the restart
		// the message announces.
		assertEquals(DataLoader.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(app.isFinishing());
	}

	@Test
	public void backupOfAnotherVersionOnlyCarriesTheLevels() throws Exception {
		// Only word 2 of wordbook 1 gets level 3 before the save.
		execute("UPDATE wordbook_1 SET level = 3 WHERE word_id = 2");
		openSettings();
		save();
		execute("UPDATE dbversion SET version = 4", "UPDATE wordbook_1 SET level = 0", "DELETE FROM wordbook_30");
		// The live version 4 differs from the one saved, so only levels come over from the backup.
		load();
		assertEquals(Arrays.asList("4"), query("SELECT version FROM dbversion"));
		// Ordered by word_id, word 2's level 3 is back while every other word keeps the 0 just
		// set.
		assertEquals("0,3,0,0,0", query("SELECT group_concat(level, ',') FROM (SELECT level FROM wordbook_1 ORDER BY word_id)").get(0));
		// The rows deleted from wordbook_30 are not brought back, and the live version 4 stays.
		assertEquals(Arrays.asList("0"), query("SELECT COUNT(*) FROM wordbook_30"));
		assertFalse(new File(folder, "database.db.new").exists());
	}

	// ------ what goes wrong ------

	private void expectError(int button, String text) throws Exception {
		tap(view("Settings", button));
		// Load reaches the chooser when the database file is there. Save is only tried here
		// without the database, where the error shows with no chooser answered.
		if (button == R.id.btnLoad && database.exists())
			pickAccount();
		waitForDialog(R.string.dialog_err);
		assertEquals(text, message(dialog()));
	}

	@Test
	public void backupErrorsGiveTheirDialogs() throws Exception {
		openSettings();
		// The drive folder is empty at this point.
		expectError(R.id.btnLoad, "No backup was found.");
		ok(dialog());

		File broken = new File(new File(drive, "broken"), "learnwords_backup.zip");
		broken.getParentFile().mkdirs();
		Files.write(broken.toPath(), "not a zip".getBytes());
		expectError(R.id.btnLoad, "The backup file could not be created.");
		ok(dialog());

		// the download of the backup breaks off
		broken.delete();
		// The link's target never exists, so opening the download fails.
		Files.createSymbolicLink(broken.toPath(), new File(drive, "gone").toPath());
		expectError(R.id.btnLoad, "The backup file could not be created.");
		ok(dialog());

		// Without the database file, save stops with its own error.
		database.delete();
		expectError(R.id.btnSave, "The word database file was not found.");
	}

	@Test
	public void cancelledAccountChooserShowsTheButtonsAgain() throws Exception {
		openSettings();
		for (int button : new int[] { R.id.btnSave, R.id.btnLoad }) {
			tap(view("Settings", button));
			// A cancelled chooser sends no data intent.
			shadowOf(app).receiveResult(chooser(), Activity.RESULT_CANCELED, null);
			idle();
			// Whichever button was pressed, the buttons show again and the progress is hidden.
			assertEquals(View.VISIBLE, view("Settings", R.id.layoutBackup).getVisibility());
			assertEquals(View.GONE, view("Settings", R.id.progress).getVisibility());
		}
	}

	@Test
	public void restoreThatFailsSaysSo() throws Exception {
		openSettings();
		save();
		// a folder stands where the downloaded backup is written
		assertTrue(new File(backup(), "kept").mkdirs());
		// The zip path is taken by a folder, so the download cannot be written.
		expectError(R.id.btnLoad, "The backup file could not be created.");
		ok(dialog());
		// Only the inner folder goes; the zip path itself stays a folder.
		new File(backup(), "kept").delete();

		// a newer database has a built-in wordbook that the backup lacks, so no level is carried
		execute("UPDATE dbversion SET version = 4", "INSERT INTO wordbooks (_id, name) VALUES (29, 'Travel')",
				"CREATE TABLE wordbook_29 (_id INTEGER PRIMARY KEY, word_id INTEGER, level INTEGER DEFAULT 0)",
				"INSERT INTO wordbook_29 (word_id, level) VALUES (1, 2)");
		expectError(R.id.btnLoad, "The backup file could not be created.");
	}
}
