/*
 * Runs the app's main screen, which has one fragment container or, in the tablet layout, a second
 * one beside it. Fragments report back through OnAction with a Bundle whose "action" string picks
 * the next step: show a fragment, start another activity, change the title, or refresh the
 * fragments currently found by tag. Each back stack entry name is the same string as its
 * fragment's tag. A back-stack listener maps the top entry name to menuType, which picks the
 * options menu on newer platforms or the visible title-bar buttons on older ones. Title-bar
 * buttons and menu items both lead to the same private helpers, which look up a fragment by tag
 * and call into it only when it is found.
 */
package info.telsavo.LearnWords;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import info.telsavo.LearnWords.classes.ILearn;
import info.telsavo.LearnWords.fragments.Hint;
import info.telsavo.LearnWords.fragments.LearnAv;
import info.telsavo.LearnWords.fragments.LearnFour;
import info.telsavo.LearnWords.fragments.LearnOne;
import info.telsavo.LearnWords.fragments.LearnSelect;
import info.telsavo.LearnWords.fragments.LearnThree;
import info.telsavo.LearnWords.fragments.LearnTwo;
import info.telsavo.LearnWords.fragments.Settings;
import info.telsavo.LearnWords.fragments.Wordbooks;
import info.telsavo.LearnWords.fragments.WordbooksEdit;
import info.telsavo.LearnWords.fragments.Words;
import info.telsavo.LearnWords.fragments.WordsEdit;
import info.telsavo.LearnWords.fragments.WordsSelect;
import info.telsavo.LearnWords.util.DatabaseHelper;

import java.io.File;

public class LearnWords extends FragmentActivity implements Wordbooks.OnActionListener, WordbooksEdit.OnActionListener,
		Words.OnActionListener, WordsEdit.OnActionListener, WordsSelect.OnActionListener, Settings.OnActionListener,
		LearnSelect.OnActionListener, LearnOne.OnActionListener, LearnTwo.OnActionListener, LearnThree.OnActionListener,
		LearnFour.OnActionListener, LearnAv.OnActionListener {
	/**
	 * Loaded from the app assets in onCreate; it stays null until the first onCreate has run.
	 */
	public static Typeface FONT;
	/**
	 * Static, and set true in onCreate when the layout has a second container; nothing in this
	 * class sets it back to false.
	 */
	public static boolean isTablet = false;
	private TextView actionBarView;
	/**
	 * Taken from the "wordbookID" string of the last "words" action; onPrepareOptionsMenu shows
	 * the tablet words-edit item only when this is above 30.
	 */
	private int currentWordbookID;
	private View rightContainer;
	/**
	 * Menu mode: 0 means no menu, and 1 to 7 match the top back stack entry (see the listener in
	 * onCreate). It starts at 1 because the back stack is empty at launch.
	 */
	private int menuType = 1;

	/**
	 * Bound only on platforms older than Ice Cream Sandwich, where the custom title layout holds
	 * them; on newer platforms they stay null and the action bar menu is used instead.
	 */
	private ImageButton btnSettings, btnEditWordbooks, btnAddWordbook,
			btnEditWordbook, btnAddWord, btnSelectFinish, btnReset,
			btnLearnFinish;

	/**
	 * Picks the action by the view's tag string, so each tag set in the old title layout must
	 * match one of these literals; a tag with no match does nothing.
	 */
	private View.OnClickListener btnABClick = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getTag().toString().equals("settings"))
				displaySettings();
			else if (v.getTag().toString().equals("editWordbooks"))
				displayEdit();
			else if (v.getTag().toString().equals("addWordbook"))
				actionDictEdit();
			else if (v.getTag().toString().equals("editWordbook"))
				displayWordsEdit();
			else if (v.getTag().toString().equals("addWord"))
				actionWordEdit();
			else if (v.getTag().toString().equals("selectFinish"))
				actionFinishSelect();
			else if (v.getTag().toString().equals("reset"))
				actionResetStat();
			else if (v.getTag().toString().equals("learnFinish"))
				actionFinishLearn();
		}
	};

	@SuppressLint({ "InlinedApi", "NewApi" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so this comes first: custom
		// title on Honeycomb and older, action bar on later versions.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2)
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		else
			requestWindowFeature(Window.FEATURE_ACTION_BAR);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Detect mode and set orientation
		rightContainer = findViewById(R.id.fragmentContainer2);
		// A layout that has the second container counts as tablet mode. Without it the phone
		// layout is kept in portrait.
		if (rightContainer != null)
			isTablet = true;
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// ActionBar initialize
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// The custom title view is inflated on its own, so actionBarView points into it rather
			// than into the activity layout.
			LayoutInflater inflator = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View abView = inflator.inflate(R.layout.action_bar, null);
			actionBarView = (TextView) abView.findViewById(R.id.title);

			ActionBar ab = getActionBar();
			if (ab != null) {
				ab.setDisplayShowCustomEnabled(true);
				ab.setDisplayShowTitleEnabled(false);
				// A NoSuchMethodError here is swallowed, so the action bar just keeps its default
				// icon.
				try {
					ab.setIcon(R.drawable.ic_launcher);
				} catch (NoSuchMethodError e) {
				}
				ab.setDisplayShowCustomEnabled(true);
				ab.setCustomView(abView, new ActionBar.LayoutParams(Gravity.CENTER));
			}
		} else {
			// On old platforms the custom title layout is placed into the window first, so the
			// findViewById calls below can find the title and buttons in it.
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.action_bar_old);
			actionBarView = (TextView) findViewById(R.id.title);

			btnSettings = (ImageButton) findViewById(R.id.btnSettings);
			btnSettings.setOnClickListener(btnABClick);
			btnEditWordbooks = (ImageButton) findViewById(R.id.btnEditWordbooks);
			btnEditWordbooks.setOnClickListener(btnABClick);
			btnAddWordbook = (ImageButton) findViewById(R.id.btnAddWordbook);
			btnAddWordbook.setOnClickListener(btnABClick);
			btnEditWordbook = (ImageButton) findViewById(R.id.btnEditWordbook);
			btnEditWordbook.setOnClickListener(btnABClick);
			btnAddWord = (ImageButton) findViewById(R.id.btnAddWord);
			btnAddWord.setOnClickListener(btnABClick);
			btnSelectFinish = (ImageButton) findViewById(R.id.btnSelectFinish);
			btnSelectFinish.setOnClickListener(btnABClick);
			btnReset = (ImageButton) findViewById(R.id.btnReset);
			btnReset.setOnClickListener(btnABClick);
			btnLearnFinish = (ImageButton) findViewById(R.id.btnLearnFinish);
			btnLearnFinish.setOnClickListener(btnABClick);
		}

		// Initialize database
		String databaseFile = Environment.getExternalStorageDirectory() + "/"
				+ getString(R.string.sd_path) + "/database.db";
		// The word database path is always set, but the sound database is registered only if its
		// file already exists on external storage.
		String databaseSound = Environment.getExternalStorageDirectory() + "/"
				+ getString(R.string.sd_path) + "/sound.db";
		DatabaseHelper.setPath(databaseFile);
		File f = new File(databaseSound);
		if (f.exists())
			DatabaseHelper.setSoundPath(databaseSound);

		// Initialize main font
		FONT = Typeface.createFromAsset(getAssets(), "fonts/FreeSans.ttf");

		// Volume control
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Only on a fresh start; after a restart the fragment manager restores the fragments it
		// had, and adding them again would duplicate them.
		if (savedInstanceState == null) {
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();

			transaction.replace(R.id.fragmentContainer1, new Wordbooks(),
					"Wordbooks");
			if (isTablet) {
				transaction.replace(R.id.fragmentContainer2, new Hint(), "Hint");
			}

			transaction.commit();
		}

		// Works out menuType each time the back stack changes, from the name of the top entry.
		getSupportFragmentManager().addOnBackStackChangedListener(
				new FragmentManager.OnBackStackChangedListener() {
					@Override
					public void onBackStackChanged() {
						int count = getSupportFragmentManager()
								.getBackStackEntryCount();
						// Reset to 0 first, so any top entry not listed below, such as "Settings",
						// gets no menu and no title buttons.
						menuType = 0;
						if (count == 0) {
							menuType = 1;
						} else {
							String tag = getSupportFragmentManager()
									.getBackStackEntryAt(count - 1).getName();
							if (tag.equals("Wordbooks"))
								menuType = 1;
							else if (tag.equals("WordbooksEdit"))
								menuType = 2;
							else if (tag.equals("Words")) {
								// The Words screen gets menu 3 only when the fragment allows it;
								// otherwise menuType stays 0.
								Words f = (Words) getSupportFragmentManager()
										.findFragmentByTag("Words");
								if (f.isCanShowMenu())
									menuType = 3;
							} else if (tag.equals("LearnSelect"))
								menuType = 4;
							else if (tag.equals("LearnOne")
									|| tag.equals("LearnTwo")
									|| tag.equals("LearnThree")
									|| tag.equals("LearnFour"))
								menuType = 5;
							else if (tag.equals("WordsEdit"))
								menuType = 6;
							else if (tag.equals("WordsSelect"))
								menuType = 7;
						}
						// On Ice Cream Sandwich and later, invalidateOptionsMenu rebuilds the menu
						// through onCreateOptionsMenu. The up arrow shows whenever the back stack
						// is not empty.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							invalidateOptionsMenu();
							ActionBar ab = getActionBar();
							if (ab != null)
								ab.setDisplayHomeAsUpEnabled(count > 0);
						} else {
							// The settings button is shown at menu 1, removed at 0, and made
							// INVISIBLE for other modes, so it keeps its space in the title bar.
							btnSettings
									.setVisibility((menuType == 1) ? View.VISIBLE
											: (menuType == 0) ? View.GONE
													: View.INVISIBLE);
							btnEditWordbooks
									.setVisibility((menuType == 1) ? View.VISIBLE
											: View.GONE);
							btnAddWordbook
									.setVisibility((menuType == 2) ? View.VISIBLE
											: View.GONE);
							btnEditWordbook
									.setVisibility((menuType == 3) ? View.VISIBLE
											: View.GONE);
							btnReset.setVisibility((menuType == 4) ? View.VISIBLE
									: View.GONE);
							btnLearnFinish
									.setVisibility((menuType == 5) ? View.VISIBLE
											: View.GONE);
							btnAddWord.setVisibility((menuType == 6) ? View.VISIBLE
									: View.GONE);
							btnSelectFinish
									.setVisibility((menuType == 7) ? View.VISIBLE
											: View.GONE);
						}
					}
				});
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Only the tablet wordbooks menu has the words-edit item. For example, currentWordbookID
		// 31 shows it and 30 hides it.
		if (isTablet && menuType == 1) {
			if (currentWordbookID > 30)
				menu.findItem(R.id.menu_view_wordsedit).setVisible(true);
			else
				menu.findItem(R.id.menu_view_wordsedit).setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// menuType 0 inflates nothing, which leaves the menu empty, but true is still returned.
		switch (menuType) {
		case 1:
			if (isTablet)
				getMenuInflater().inflate(R.menu.menu_wordbooks_tablet, menu);
			else
				getMenuInflater().inflate(R.menu.menu_wordbooks, menu);
			break;
		case 2:
			getMenuInflater().inflate(R.menu.menu_wordbooks_edit, menu);
			break;
		case 3:
			getMenuInflater().inflate(R.menu.menu_words, menu);
			break;
		case 4:
			getMenuInflater().inflate(R.menu.menu_learn_select, menu);
			break;
		case 5:
			getMenuInflater().inflate(R.menu.menu_learn, menu);
			break;
		case 6:
			getMenuInflater().inflate(R.menu.menu_words_edit, menu);
			break;
		case 7:
			getMenuInflater().inflate(R.menu.menu_words_select, menu);
			break;
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar up arrow behaves like the Back key and pops the top back stack entry.
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.menu_finish:
			actionFinishLearn();
			break;
		case R.id.menu_reset:
			actionResetStat();
			break;
		case R.id.menu_view_settings:
			displaySettings();
			break;
		case R.id.menu_view_wordbookedit:
			displayEdit();
			break;
		case R.id.menu_add_dict:
			actionDictEdit();
			break;
		case R.id.menu_view_wordsedit:
			displayWordsEdit();
			break;
		case R.id.menu_add_word:
			actionWordEdit();
			break;
		case R.id.menu_select_finish:
			actionFinishSelect();
			break;
		}
		// Returns false even for handled items.
		return false;
	}

	@SuppressLint("NewApi")
	private void setAbTitle(String title) {
		actionBarView.setText(title);
	}

	private void displaySettings() {
		// On a tablet, settings open as a separate activity; on a phone, the Wordbooks fragment
		// handles it, and if that fragment is not found nothing happens.
		if (isTablet) {
			Intent intent = new Intent(this, SettingsTablet.class);
			startActivity(intent);
		} else {
			Fragment f = getSupportFragmentManager().findFragmentByTag(
					"Wordbooks");
			if (f != null)
				((Wordbooks) f).actionSettings();
		}
	}

	private void displayEdit() {
		Fragment f = getSupportFragmentManager().findFragmentByTag("Wordbooks");
		if (f != null)
			((Wordbooks) f).actionWordsEdit();
	}

	private void displayWordsEdit() {
		Fragment f = getSupportFragmentManager().findFragmentByTag("Words");
		if (f != null)
			((Words) f).actionWordsEdit();
	}

	private void actionDictEdit() {
		Fragment f = getSupportFragmentManager().findFragmentByTag(
				"WordbooksEdit");
		if (f != null)
			((WordbooksEdit) f).actionAddDict();
	}

	private void actionWordEdit() {
		Fragment f = getSupportFragmentManager().findFragmentByTag("WordsEdit");
		if (f != null)
			((WordsEdit) f).actionAddWord();
	}

	private void actionResetStat() {
		Fragment f = getSupportFragmentManager().findFragmentByTag(
				"LearnSelect");
		if (f != null)
			((LearnSelect) f).actionResetStat();
	}

	private void actionFinishSelect() {
		Fragment f = getSupportFragmentManager().findFragmentByTag(
				"WordsSelect");
		if (f != null)
			((WordsSelect) f).actionFinishSelect();
	}

	private void actionFinishLearn() {
		// Uses the first learning fragment found, checking One, Two, Three, then Four, and calls
		// it through ILearn.
		Fragment f = getSupportFragmentManager().findFragmentByTag("LearnOne");
		if (f == null)
			f = getSupportFragmentManager().findFragmentByTag("LearnTwo");
		if (f == null)
			f = getSupportFragmentManager().findFragmentByTag("LearnThree");
		if (f == null)
			f = getSupportFragmentManager().findFragmentByTag("LearnFour");
		if (f != null)
			((ILearn) f).actionFinishLearn();
	}

	@SuppressLint("NewApi")
	/**
	 * Interface method
	 */
	@Override
	public void OnAction(Bundle data) {
		// Every caller must put an "action" string in the bundle; an unknown action is ignored.
		String action = data.getString("action");
		if (action.equals("title")) {
			setAbTitle(data.getString("title"));
		} else if (action.equals("settings")) {
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			transaction.replace(R.id.fragmentContainer1, new Settings(),
					"Settings");
			transaction.addToBackStack("Settings");
			transaction.commit();
		} else if (action.equals("words")) {
			// Clear back stack in tablet
			if (isTablet)
				getSupportFragmentManager().popBackStack(null,
						FragmentManager.POP_BACK_STACK_INCLUSIVE);
			// Show words fragment
			Fragment fragment = new Words();
			// The whole incoming bundle, including "action", becomes the fragment's arguments.
			fragment.setArguments(data);
			try {
				// The ID arrives as a string; if it does not parse, the previous wordbook ID is
				// kept.
				currentWordbookID = Integer.parseInt(data.getString("wordbookID"));
			} catch (NumberFormatException e) {
			}
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			if (isTablet) {
				transaction.replace(R.id.fragmentContainer2, fragment, "Words");
				// The tablet replace adds no back stack entry, so the listener does not fire; the
				// menu is rebuilt here directly so onPrepareOptionsMenu sees the new wordbook ID.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					invalidateOptionsMenu();
			} else {
				transaction.replace(R.id.fragmentContainer1, fragment, "Words");
				transaction.addToBackStack("Words");
			}
			transaction.commit();
		} else if (action.equals("wordbooks_edit")) {
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();

			// On a tablet, the wordbook editor and its hint are swapped in one transaction, so one
			// Back press restores both panes together.
			transaction.replace(R.id.fragmentContainer1, new WordbooksEdit(),
					"WordbooksEdit");
			transaction.addToBackStack("WordbooksEdit");
			if (isTablet) {
				Bundle args = new Bundle();
				args.putInt("hint", R.string.hint_wordbook_edit);
				Hint hint = new Hint();
				hint.setArguments(args);
				transaction.replace(R.id.fragmentContainer2, hint, "Hint");
			}

			transaction.commit();
		} else if (action.equals("words_edit")) {
			Fragment fragment = new WordsEdit();
			fragment.setArguments(data);
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			// The editor goes into the right pane on a tablet and the only pane on a phone; in
			// both cases it is pushed with the same name as its tag, so the listener gives menu 6.
			if (isTablet)
				transaction.replace(R.id.fragmentContainer2, fragment,
						"WordsEdit");
			else
				transaction.replace(R.id.fragmentContainer1, fragment,
						"WordsEdit");
			transaction.addToBackStack("WordsEdit");
			transaction.commit();
		} else if (action.equals("words_select")) {
			Fragment fragment = new WordsSelect();
			fragment.setArguments(data);
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			if (isTablet)
				transaction.replace(R.id.fragmentContainer2, fragment,
						"WordsSelect");
			else
				transaction.replace(R.id.fragmentContainer1, fragment,
						"WordsSelect");
			transaction.addToBackStack("WordsSelect");
			transaction.commit();
		} else if (action.equals("learn_select")) {
			// A tablet starts LearningTablet with request code 0, so onActivityResult refreshes
			// the panes when it returns; a phone pushes LearnSelect into the single pane instead.
			if (isTablet) {
				Intent intent = new Intent(this, LearningTablet.class);
				intent.putExtras(data);
				startActivityForResult(intent, 0);
			} else {
				Fragment fragment = new LearnSelect();
				fragment.setArguments(data);
				FragmentTransaction transaction = getSupportFragmentManager()
						.beginTransaction();
				transaction.replace(R.id.fragmentContainer1, fragment,
						"LearnSelect");
				transaction.addToBackStack("LearnSelect");
				transaction.commit();
			}
		} else if (action.equals("learn1")) {
			// Starts the LearnWordsAv screen with this bundle as its intent extras, which it
			// passes on to its fragment.
			Intent intent = new Intent(this, LearnWordsAv.class);
			intent.putExtras(data);
			startActivity(intent);
		} else if (action.equals("exercise1")) {
			// Each exercise always goes into the left container and is pushed under its own tag,
			// so the listener gives menu 5 and onKeyDown can find it by name.
			Fragment fragment = new LearnOne();
			fragment.setArguments(data);
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			transaction.replace(R.id.fragmentContainer1, fragment, "LearnOne");
			transaction.addToBackStack("LearnOne");
			transaction.commit();
		} else if (action.equals("exercise2")) {
			Fragment fragment = new LearnTwo();
			fragment.setArguments(data);
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			transaction.replace(R.id.fragmentContainer1, fragment, "LearnTwo");
			transaction.addToBackStack("LearnTwo");
			transaction.commit();
		} else if (action.equals("exercise3")) {
			Fragment fragment = new LearnThree();
			fragment.setArguments(data);
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			transaction.replace(R.id.fragmentContainer1, fragment, "LearnThree");
			transaction.addToBackStack("LearnThree");
			transaction.commit();
		} else if (action.equals("exercise4")) {
			Fragment fragment = new LearnFour();
			fragment.setArguments(data);
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			transaction.replace(R.id.fragmentContainer1, fragment, "LearnFour");
			transaction.addToBackStack("LearnFour");
			transaction.commit();
		} else if (action.equals("update_wordbooks")
				|| action.equals("update_words")) {
			// "update_words" refreshes the word list and then the wordbooks; "update_wordbooks"
			// refreshes only the wordbooks.
			if (action.equals("update_words")) {
				Words fragment = (Words) getSupportFragmentManager()
						.findFragmentByTag("Words");
				if (fragment != null)
					fragment.setup();
			}
			Wordbooks fragment = (Wordbooks) getSupportFragmentManager()
					.findFragmentByTag("Wordbooks");
			if (fragment != null)
				fragment.setup();
		} else if (action.equals("update_stat")) {
			// Statistics can be shown on all three screens, so each one that is found gets set up
			// again.
			LearnSelect fragment = (LearnSelect) getSupportFragmentManager()
					.findFragmentByTag("LearnSelect");
			if (fragment != null)
				fragment.setup();
			Words fragmentWords = (Words) getSupportFragmentManager()
					.findFragmentByTag("Words");
			if (fragmentWords != null)
				fragmentWords.setup();
			Wordbooks fragmentDicts = (Wordbooks) getSupportFragmentManager()
					.findFragmentByTag("Wordbooks");
			if (fragmentDicts != null)
				fragmentDicts.setup();
		}
	}

	/**
	 * LearningTablet (request code 0) has ended: its exercises may have changed levels, so the
	 * panes refresh as after an exercise on a phone.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0) {
			// Builds the same "update_stat" bundle an exercise would send, so refreshing goes
			// through one path.
			Bundle update = new Bundle();
			update.putString("action", "update_stat");
			OnAction(update);
		}
	}

	/**
	 * Back button handling (finish the current learning exercise)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the Back key with a learning exercise on top is handled here. The exercise's
		// finish() is called and true is returned, so the default handling does not pop the entry;
		// every other case goes to the default handling.
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			String name = getSupportFragmentManager().getBackStackEntryAt(
					getSupportFragmentManager().getBackStackEntryCount() - 1)
					.getName();
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (name.equals("LearnOne")) {
					((LearnOne) getSupportFragmentManager().findFragmentByTag(
							"LearnOne")).finish();
					return true;
				} else if (name.equals("LearnTwo")) {
					((LearnTwo) getSupportFragmentManager().findFragmentByTag(
							"LearnTwo")).finish();
					return true;
				} else if (name.equals("LearnThree")) {
					((LearnThree) getSupportFragmentManager()
							.findFragmentByTag("LearnThree")).finish();
					return true;
				} else if (name.equals("LearnFour")) {
					((LearnFour) getSupportFragmentManager().findFragmentByTag(
							"LearnFour")).finish();
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
