package info.telsavo.LearnWords;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v4.app.Fragment;
import android.view.Window;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import info.telsavo.LearnWords.util.DatabaseHelper;
import info.telsavo.stubs.SampleDatabase;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: a word database built from stubs/sample.sql where the app looks for it,
 * and ways to wait for, read and tap what the app shows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

	protected File folder;
	protected File database;
	/** Every data source a MediaPlayer was given, so tests can tell which sounds played. */
	protected final List<DataSource> played = new ArrayList<DataSource>();

	@Before
	public void setUpDatabase() throws Exception {
		LearnWords.isTablet = false;
		DatabaseHelper.setSoundPath(null);
		folder = new File(Environment.getExternalStorageDirectory(), "LearnWords");
		database = SampleDatabase.build(new File(folder, "database.db"));
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				played.add(source);
				return new ShadowMediaPlayer.MediaInfo(100, 0);
			}
		});
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main thread run until the condition holds; the app's threads run meanwhile. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400; i++) {
			idle();
			if (condition.call())
				return;
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
		}
		fail("timed out" + (dialog() == null ? "" : " at dialog " + shadowOf(dialog()).getTitle() + " " + dialog().isShowing()));
	}

	protected static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	protected static void waitForDialog(final int titleId) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return dialog() != null && dialog().isShowing()
						&& shadowOf(dialog()).getTitle().toString().equals(dialog().getContext().getString(titleId));
			}
		});
	}

	protected static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	protected static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	protected static void ok(AlertDialog dialog) {
		press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	protected static View row(ListView list, int position) {
		shadowOf(list).populateItems();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The first column of a query on the test's database file. */
	protected List<String> query(String sql, String... args) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		List<String> values = new ArrayList<String>();
		Cursor c = db.rawQuery(sql, args);
		while (c.moveToNext())
			values.add(c.getString(0));
		c.close();
		db.close();
		return values;
	}

	protected void execute(String... statements) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		for (String sql : statements)
			db.execSQL(sql);
		db.close();
	}

	protected static String title(Activity activity) {
		return text(activity.getActionBar().getCustomView(), R.id.title);
	}

	protected LearnWords app;

	/** Starts the main screen the way the start screen does once the database is in place. */
	protected LearnWords startApp() {
		app = Robolectric.buildActivity(LearnWords.class).setup().get();
		idle();
		return app;
	}

	protected Fragment fragment(String tag) {
		return app.getSupportFragmentManager().findFragmentByTag(tag);
	}

	protected View view(String tag, int id) {
		return fragment(tag).getView().findViewById(id);
	}

	protected void menu(int itemId) {
		shadowOf(app).clickMenuItem(itemId);
		idle();
	}

	/** The ids of the menu items the current screen shows. */
	protected List<Integer> menuItems() {
		RoboMenu menu = new RoboMenu(app);
		app.onCreateOptionsMenu(menu);
		app.onPrepareOptionsMenu(menu);
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).isVisible())
				ids.add(menu.getItem(i).getItemId());
		return ids;
	}

	/** Picks an item of a context menu, as the platform does once the user taps it. */
	protected void contextMenu(int itemId) {
		app.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(itemId));
		idle();
	}

	/** Opens a wordbook of the list by its row position (0 all words, 2 and on the wordbooks). */
	protected void openWordbook(int position) {
		tap(row((ListView) view("Wordbooks", R.id.wordbooksListView), position));
	}

	protected static void tap(View view) {
		view.performClick();
		idle();
	}

	protected void back() {
		app.onBackPressed();
		idle();
	}
}
