/*
 * Runs the app with Robolectric's "large" qualifier, where LearnWords.isTablet holds and lists sit
 * beside each other in two containers. pane reads a fragment view's parent id, so assertions can
 * tell which container holds a tag. The first test walks the wordbooks, words, edit screens and
 * the settings window. The second opens learning in LearningTablet, answers one exercise, and
 * checks that the closed window's result refreshes the levels in both lists.
 */
package info.telsavo.LearnWords;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A large screen: wordbooks beside a hint or the words, learning and settings in their own windows. */
@Config(qualifiers = "large")
public class TabletTest extends AppCase {

	/**
	 * Looks a fragment up by tag and returns the id of the container its view sits in. The
	 * fragment and its view must exist; a missing one throws.
	 */
	private static int pane(FragmentActivity activity, String tag) {
		return ((View) activity.getSupportFragmentManager().findFragmentByTag(tag).getView().getParent()).getId();
	}

	@Test
	public void twoPanesHoldWordbooksBesideTheHintOrTheWords() {
		// A user wordbook 31 with one word, so row 4 of the list is a wordbook the user may edit.
		execute("INSERT INTO wordbooks (_id, name) VALUES (31, 'Mine')",
				"CREATE TABLE wordbook_31 (_id INTEGER PRIMARY KEY, word_id INTEGER, level INTEGER DEFAULT 0)",
				"INSERT INTO wordbook_31 (word_id) VALUES (2)");
		startApp();
		assertTrue(LearnWords.isTablet);
		assertEquals("Choose a wordbook on the left.", text(fragment("Hint").getView(), R.id.textHint));
		assertEquals(Arrays.asList(R.id.menu_view_wordbookedit, R.id.menu_view_settings), menuItems());

		openWordbook(2);
		// The words take the second container while the wordbooks stay in the first.
		assertEquals(R.id.fragmentContainer2, pane(app, "Words"));
		assertEquals(R.id.fragmentContainer1, pane(app, "Wordbooks"));
		openWordbook(4);
		// For a user wordbook the words-edit item comes before the two list items.
		assertEquals(Arrays.asList(R.id.menu_view_wordsedit, R.id.menu_view_wordbookedit, R.id.menu_view_settings), menuItems());
		menu(R.id.menu_view_wordsedit);
		assertEquals(R.id.fragmentContainer2, pane(app, "WordsEdit"));
		back();

		menu(R.id.menu_view_wordbookedit);
		assertEquals(R.id.fragmentContainer1, pane(app, "WordbooksEdit"));
		assertEquals("Add, rename or delete your own wordbooks on the left.", text(fragment("Hint").getView(), R.id.textHint));
		back();

		menu(R.id.menu_view_settings);
		// On a tablet the settings open as their own activity. Robolectric records started
		// activities without running them, so the intent is taken from the shadow and built by
		// hand.
		Intent settings = shadowOf(app).getNextStartedActivity();
		assertEquals(SettingsTablet.class.getName(), settings.getComponent().getClassName());
		SettingsTablet settingsWindow = Robolectric.buildActivity(SettingsTablet.class, settings).setup().get();
		// Lets queued fragment work finish before the fragment is looked up by tag.
		idle();
		assertEquals("Settings", settingsWindow.getTitle());
		assertTrue(settingsWindow.getSupportFragmentManager().findFragmentByTag("Settings").getView().findViewById(R.id.checkSystemSounds) != null);
	}

	@Test
	public void learningRunsInItsOwnWindowWithTitlesAndFinishButtonsInside() {
		// Every word of wordbook 1 starts at level 3.
		execute("UPDATE wordbook_1 SET level = 3");
		startApp();
		openWordbook(2);
		tap(view("Words", R.id.btnLearn));
		// Started for a result, so the window's end is later delivered back through receiveResult.
		Intent learning = shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals(LearningTablet.class.getName(), learning.getComponent().getClassName());
		LearningTablet window = Robolectric.buildActivity(LearningTablet.class, learning).setup().get();
		idle();
		View select = window.getSupportFragmentManager().findFragmentByTag("LearnSelect").getView();
		tap(select.findViewById(R.id.btnReset));
		assertEquals("Set every word of this wordbook back to new?", message(dialog()));
		// The negative button leaves the levels as they are.
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);

		// one right answer raises its word from 3 to 4, learned
		tap(select.findViewById(R.id.exercise_1_text));
		View exercise = window.getSupportFragmentManager().findFragmentByTag("LearnOne").getView();
		assertEquals("1 of 5", text(exercise, R.id.title));
		String word = text(exercise, R.id.word);
		// The right answer is the stored translation of the word shown, found in the words table.
		String translation = query("SELECT lang2_word FROM words WHERE lang1_word = ?", word).get(0);
		ViewGroup answers = (ViewGroup) exercise.findViewById(R.id.layoutAnswers);
		for (int i = 0; i < answers.getChildCount(); i++)
			if (text(answers.getChildAt(i), R.id.text).equals(translation))
				tap(answers.getChildAt(i));
		tap(exercise.findViewById(R.id.btnConfirm));
		tap(exercise.findViewById(R.id.btnLearnFinish));
		assertEquals("Right: 1\nWrong: 0", message(dialog()));
		ok(dialog());
		// After the score dialog the window's back stack is empty again.
		assertEquals(0, window.getSupportFragmentManager().getBackStackEntryCount());

		tap(select.findViewById(R.id.exercise_4_text));
		// The window takes the back key inside exercise 4 and answers it with the Finished dialog.
		assertTrue(window.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		idle();
		assertEquals("Finished", shadowOf(dialog()).getTitle());
		ok(dialog());

		// the window closes and its end comes back to the panes, which show the new level
		window.finish();
		// The cancelled result is what makes the panes reload.
		shadowOf(app).receiveResult(learning, Activity.RESULT_CANCELED, null);
		idle();
		// The words list is sorted alphabetically, so the answered word's row is its place among
		// the five animals.
		int position = Arrays.asList("bird", "cat", "dog", "fish", "horse").indexOf(word);
		assertEquals("Learned", text(row((ListView) view("Words", R.id.wordsListView), position), R.id.level));
		// One of the five animals is now learned, and 1 of 5 is 20%.
		assertEquals("Words: 5, learned: 20%", text(row((ListView) view("Wordbooks", R.id.wordbooksListView), 2), R.id.text2));
	}
}
