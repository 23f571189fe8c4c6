/*
 * Tests learn select, its level counters and reset, the four exercises, the audio learning menu,
 * and the rules that refuse an exercise. Each exercise test sets the levels, opens the "Animals"
 * wordbook, answers through the fragment's views, and then reads the levels from wordbook_1. The
 * finish dialog must return to LearnSelect on the back stack. The rule tests check the refusals
 * for wordbooks without dictionary words and for old databases, and that the all-words wordbook
 * writes no levels.
 */
package info.telsavo.LearnWords;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Learn select and the four exercises of the "Animals" wordbook. Its words get distinct levels,
 * so the exercises, which take the lowest level first, ask cat, dog, bird, fish, horse in turn.
 */
public class LearnTest extends AppCase {

	private static final String[] WORDS = { "cat", "dog", "bird", "fish", "horse" };
	private static final String[] TRANSLATIONS = { "кошка", "собака", "птица", "рыба", "лошадь" };

	private void openLearnSelect() {
		// With level = word_id - 1, cat starts at 0 and horse at 4, so levels() starts as
		// "0,1,2,3,4".
		execute("UPDATE wordbook_1 SET level = word_id - 1");
		startApp();
		// Row 0 is all words, and row 2 is the "Animals" wordbook, whose table is wordbook_1.
		openWordbook(2);
		tap(view("Words", R.id.btnLearn));
	}

	private String levels() {
		// This reads the levels as one comma-joined string in word_id order.
		return query("SELECT group_concat(level, ',') FROM (SELECT level FROM wordbook_1 ORDER BY word_id)").get(0);
	}

	private void pickAnswer(String tag, String text) {
		ViewGroup answers = (ViewGroup) view(tag, R.id.layoutAnswers);
		for (int i = 0; i < answers.getChildCount(); i++)
			if (text(answers.getChildAt(i), R.id.text).equals(text))
				tap(answers.getChildAt(i));
		// Confirm must only become enabled once an answer has been picked.
		assertTrue(view(tag, R.id.btnConfirm).isEnabled());
		tap(view(tag, R.id.btnConfirm));
	}

	private void finishAndReturn(String expected) {
		assertEquals("Finished", shadowOf(dialog()).getTitle());
		assertEquals(expected, message(dialog()));
		ok(dialog());
		// After the finish dialog, the top back stack entry must be LearnSelect.
		assertEquals("LearnSelect", app.getSupportFragmentManager()
				.getBackStackEntryAt(app.getSupportFragmentManager().getBackStackEntryCount() - 1).getName());
	}

	@Test
	public void learnSelectCountsLevelsAndResetsThem() {
		openLearnSelect();
		// One word sits on each level from 0 to 4, so all five counters read 1.
		assertEquals(Arrays.asList("1", "1", "1", "1", "1"), Arrays.asList(text(fragment("LearnSelect").getView(), R.id.achievement1),
				text(fragment("LearnSelect").getView(), R.id.achievement2), text(fragment("LearnSelect").getView(), R.id.achievement3),
				text(fragment("LearnSelect").getView(), R.id.achievement4), text(fragment("LearnSelect").getView(), R.id.achievement5)));
		menu(R.id.menu_reset);
		// Cancelling the reset leaves the levels as they were.
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("0,1,2,3,4", levels());
		menu(R.id.menu_reset);
		ok(dialog());
		assertEquals("0,0,0,0,0", levels());
		assertEquals("5", text(fragment("LearnSelect").getView(), R.id.achievement1));
		assertEquals("0", text(fragment("LearnSelect").getView(), R.id.achievement5));
	}

	@Test
	public void exerciseOnePicksTranslationsAndWritesLevels() {
		openLearnSelect();
		tap(view("LearnSelect", R.id.exercise_1_text));
		// During an exercise, finish is the only menu item shown.
		assertEquals(Collections.singletonList(R.id.menu_finish), menuItems());
		for (int i = 0; i < WORDS.length; i++) {
			assertEquals((i + 1) + " of 5", title(app));
			assertEquals(WORDS[i], text(fragment("LearnOne").getView(), R.id.word));
			assertEquals(5, ((ViewGroup) view("LearnOne", R.id.layoutAnswers)).getChildCount());
			if (i == 0) {
				// Cat is answered with dog's translation, so the dialog gives the right answer.
				pickAnswer("LearnOne", TRANSLATIONS[1]);
				assertEquals("The right answer: кошка", message(dialog()));
				ok(dialog());
			} else {
				pickAnswer("LearnOne", TRANSLATIONS[i]);
			}
		}
		// one right or wrong sound per answer; a level stays within 0 and 4
		assertEquals(5, played.size());
		// Traced: cat is wrong at 0 and stays at 0; dog goes 1 to 2, bird 2 to 3 and fish 3 to 4;
		// horse is capped at 4.
		assertEquals("0,2,3,4,4", levels());
		finishAndReturn("Right: 4\nWrong: 1");
		assertEquals("1", text(fragment("LearnSelect").getView(), R.id.achievement1));
		// Counter 1 counts level 0 (cat alone), and counter 5 counts level 4 (fish and horse).
		assertEquals("2", text(fragment("LearnSelect").getView(), R.id.achievement5));
	}

	@Test
	public void exerciseTwoPicksWordsAndBackAsksToFinish() {
		openLearnSelect();
		tap(view("LearnSelect", R.id.exercise_2_text));
		assertEquals(TRANSLATIONS[0], text(fragment("LearnTwo").getView(), R.id.word));
		pickAnswer("LearnTwo", "cat");
		assertEquals("2 of 5", title(app));
		pickAnswer("LearnTwo", "horse");
		assertEquals("The right answer: dog", message(dialog()));
		ok(dialog());
		// Cat went from 0 to 1 and dog from 1 to 0; the other words have not been asked yet.
		assertEquals("1,0,2,3,4", levels());

		// the word sound plays for a picked answer
		ViewGroup answers = (ViewGroup) view("LearnTwo", R.id.layoutAnswers);
		// Play stays disabled until an answer has been picked.
		assertFalse(view("LearnTwo", R.id.btnPlay).isEnabled());
		tap(answers.getChildAt(0));
		played.clear();
		tap(view("LearnTwo", R.id.btnPlay));
		assertEquals(1, played.size());

		// Back is consumed, and it opens the finish dialog instead of leaving.
		assertTrue(app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		idle();
		finishAndReturn("Right: 1\nWrong: 1");
	}

	@Test
	public void exerciseThreeTakesTypedWords() {
		openLearnSelect();
		tap(view("LearnSelect", R.id.exercise_3_text));
		EditText typed = (EditText) view("LearnThree", R.id.userText);
		// "Cat" counts as right, so matching ignores case; "dgo" counts as wrong.
		typed.setText("Cat");
		tap(view("LearnThree", R.id.btnConfirm));
		typed.setText("dgo");
		tap(view("LearnThree", R.id.btnConfirm));
		assertEquals("The right answer: dog (собака)", message(dialog()));
		ok(dialog());
		assertEquals("3 of 5", title(app));
		// The field is cleared for the next word.
		assertEquals("", typed.getText().toString());
		// Skipping bird and then finishing leaves its level at 2.
		tap(view("LearnThree", R.id.btnSkip));
		menu(R.id.menu_finish);
		assertEquals("1,0,2,3,4", levels());
		finishAndReturn("Right: 1\nWrong: 1");
	}

	private void type(String letters) {
		for (char c : letters.toCharArray())
			((EditText) view("LearnFour", R.id.userText)).append(String.valueOf(c));
		idle();
	}

	@Test
	public void exerciseFourRevealsLettersUntilFiveErrors() {
		openLearnSelect();
		tap(view("LearnSelect", R.id.exercise_4_text));
		assertEquals(TRANSLATIONS[0], text(fragment("LearnFour").getView(), R.id.exerciseText));
		// Cat shows one asterisk per letter.
		assertEquals("***", text(fragment("LearnFour").getView(), R.id.userTextVisible));
		type("t");
		assertEquals("**t", text(fragment("LearnFour").getView(), R.id.userTextVisible));
		// One wrong letter leaves 4 of the 5 allowed errors.
		type("x");
		assertEquals("Errors left: 4", text(fragment("LearnFour").getView(), R.id.errorsLeft));
		// "Ac" completes "cat" regardless of case, which moves on to dog.
		type("Ac");
		assertEquals("2 of 5", title(app));
		// Five errors on dog end it with the right-answer dialog, so the count of errors starts
		// over for each word.
		type("xyzqw");
		assertEquals("The right answer: dog", message(dialog()));
		ok(dialog());
		// Skipping bird, fish and horse ends the exercise.
		for (int i = 0; i < 3; i++)
			tap(view("LearnFour", R.id.btnSkip));
		assertEquals("1,0,2,3,4", levels());
		finishAndReturn("Right: 1\nWrong: 1");
	}

	@Test
	public void audioLearningOpensInItsOwnScreenFromTheMenu() {
		openLearnSelect();
		tap(view("LearnSelect", R.id.learn_1_text));
		// The random item sends "rand" as the sort extra.
		contextMenu(R.id.item_rand);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(LearnWordsAv.class.getName(), intent.getComponent().getClassName());
		assertEquals("rand", intent.getStringExtra("sort"));
		assertEquals("1", intent.getStringExtra("wordbookID"));
	}

	// ------ rules the learning rests on ------

	@Test
	public void exerciseThreeIsRefusedWithoutDictionaryWords() {
		// Wordbook 31 holds only a word labelled 'user', so exercise 3 has no dictionary words; it
		// shows as row 4.
		execute("INSERT INTO wordbooks (_id, name) VALUES (31, 'Mine')",
				"CREATE TABLE wordbook_31 (_id INTEGER PRIMARY KEY, word_id INTEGER, level INTEGER DEFAULT 0)",
				"INSERT INTO words (_id, label, lang1_word, lang2_word) VALUES (100, 'user', 'apple', 'яблоко')",
				"INSERT INTO wordbook_31 (word_id) VALUES (100)");
		startApp();
		openWordbook(4);
		tap(view("Words", R.id.btnLearn));
		tap(view("LearnSelect", R.id.exercise_3_text));
		assertEquals("This wordbook has no dictionary words for this exercise.", message(dialog()));
		assertEquals(null, fragment("LearnThree"));
	}

	@Test
	public void audioLearningIsRefusedBelowDatabaseVersionThree() {
		// Version 2 is below the 3 that audio learning needs.
		execute("UPDATE dbversion SET version = 2");
		openLearnSelect();
		// a long press opens no menu past the check either
		View row = view("LearnSelect", R.id.learn_1_text);
		// A down with no up, held for two seconds, passes the long-press timeout.
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(null, shadowOf(app.getApplication()).getLatestPopupWindow());
		tap(view("LearnSelect", R.id.learn_1_text));
		assertEquals("Audio learning needs a newer word database.", message(dialog()));
	}

	@Test
	public void allWordsKeepNoLevels() {
		startApp();
		openWordbook(0);
		tap(view("Words", R.id.btnLearn));
		assertEquals(View.GONE, view("LearnSelect", R.id.layoutAchievements).getVisibility());
		tap(view("LearnSelect", R.id.exercise_3_text));
		// Wordbook "0" covers all 10 words of the database.
		assertEquals("1 of 10", title(app));
		((EditText) view("LearnThree", R.id.userText)).setText("no such word");
		tap(view("LearnThree", R.id.btnConfirm));
		ok(dialog());
		// A wrong answer in wordbook "0" writes no level, so wordbook_1 stays at 0.
		assertEquals("0,0,0,0,0", levels());
	}
}
