/*
 * Tests a wordbook's words list and the two screens for a user wordbook: editing own words and
 * picking words from the dictionary. openUserWordbook creates wordbook 31 in SQL before the app
 * starts, so the app reads it like any saved wordbook. shown reads each row's first text in order;
 * search types into the list's search field and idles so the filter has run. Assertions check the
 * rows on screen and the words and wordbook_31 tables behind them.
 */
package info.telsavo.LearnWords;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A wordbook's words, their editing in a user wordbook, and the choice from the dictionary. */
public class WordsTest extends AppCase {

	private ListView words(String tag) {
		return (ListView) view(tag, R.id.wordsListView);
	}

	/**
	 * Collects each row's text1 in adapter order, building each row's view.
	 */
	private List<String> shown(String tag) {
		ListView list = words(tag);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			texts.add(text(row(list, i), R.id.text1));
		return texts;
	}

	private void search(String tag, String text) {
		((EditText) view(tag, R.id.search)).setText(text);
		// Lets the posted filtering run before the caller looks at the list.
		idle();
	}

	/** A user wordbook 31 with the dictionary's "dog" and the user's own "apple". */
	private void openUserWordbook() {
		execute("INSERT INTO wordbooks (_id, name) VALUES (31, 'Mine')",
				"CREATE TABLE wordbook_31 (_id INTEGER PRIMARY KEY, word_id INTEGER, level INTEGER DEFAULT 0)",
				"INSERT INTO words (_id, label, lang1_word, lang2_word) VALUES (100, 'user', 'apple', 'яблоко')",
				"INSERT INTO wordbook_31 (word_id, level) VALUES (2, 1), (100, 0)");
		startApp();
		// The user wordbook is row 4, after the four built-in rows.
		openWordbook(4);
	}

	@Test
	public void wordsListShowsLevelsSearchesPlaysAndOpensLearning() throws Exception {
		// Word 2, dog, becomes learned.
		execute("UPDATE wordbook_1 SET level = 4 WHERE word_id = 2");
		startApp();
		openWordbook(2);
		assertEquals(Collections.emptyList(), menuItems());
		assertEquals(Arrays.asList("bird", "cat", "dog", "fish", "horse"), shown("Words"));
		// Alphabetically dog is the third animal, at position 2.
		assertEquals("Learned", text(row(words("Words"), 2), R.id.level));
		assertEquals("(noun)", text(row(words("Words"), 2), R.id.text3));
		assertEquals("собака", text(row(words("Words"), 2), R.id.text4));

		search("Words", "ho");
		// In this list the search selects the first match, horse at position 4, rather than
		// filtering.
		assertEquals(4, words("Words").getSelectedItemPosition());

		// the sound is taken out of the database as an MP3 and played
		tap(row(words("Words"), 1).findViewById(R.id.play));
		assertEquals(1, played.size());
		File[] sounds = app.getCacheDir().listFiles();
		byte[] mp3 = Files.readAllBytes(sounds[0].toPath());
		// The first byte's eight bits and the second byte's top three are the eleven set sync bits
		// that begin an MPEG audio frame header.
		assertTrue((mp3[0] & 0xFF) == 0xFF && (mp3[1] & 0xE0) == 0xE0);

		tap(view("Words", R.id.btnLearn));
		// Row 2 of the wordbooks list is wordbook 1, passed on as the string "1".
		assertEquals("1", fragment("LearnSelect").getArguments().getString("wordbookID"));
		assertEquals("Animals", title(app));
		assertEquals(Collections.singletonList(R.id.menu_reset), menuItems());
	}

	@Test
	public void allWordsDropDuplicatesAndAnEmptyWordbookShowsItsEmptyView() {
		// An empty user wordbook, opened below as row 4.
		execute("INSERT INTO wordbooks (_id, name) VALUES (31, 'Empty')",
				"CREATE TABLE wordbook_31 (_id INTEGER PRIMARY KEY, word_id INTEGER, level INTEGER DEFAULT 0)");
		startApp();
		openWordbook(0);
		assertEquals("All words", title(app));
		// Ten entries, though cat is in two wordbooks.
		assertEquals(10, words("Words").getAdapter().getCount());
		assertEquals(1, Collections.frequency(shown("Words"), "cat"));
		back();

		openWordbook(4);
		assertEquals(View.VISIBLE, view("Words", R.id.layoutEmpty).getVisibility());
		// An empty wordbook offers no learning, only the edit menu item.
		assertEquals(View.GONE, view("Words", R.id.btnLearn).getVisibility());
		assertEquals(Collections.singletonList(R.id.menu_view_wordsedit), menuItems());
	}

	private void saveWord(String word, String translation) {
		((EditText) dialog().findViewById(R.id.word)).setText(word);
		((EditText) dialog().findViewById(R.id.translation)).setText(translation);
		ok(dialog());
	}

	@Test
	public void ownWordsAreAddedEditedAndRemoved() {
		openUserWordbook();
		menu(R.id.menu_view_wordsedit);
		assertEquals("Edit words", title(app));
		assertEquals(Collections.singletonList(R.id.menu_add_word), menuItems());
		assertEquals(Arrays.asList("apple", "dog"), shown("WordsEdit"));

		menu(R.id.menu_add_word);
		contextMenu(R.id.item_my);
		// With an empty translation nothing is saved.
		saveWord("pear", "");
		assertTrue(query("SELECT _id FROM words WHERE lang1_word = 'pear'").isEmpty());
		contextMenu(R.id.item_my);
		saveWord("pear", "груша");
		// Own words are stored with the label "user".
		assertEquals(Arrays.asList("user"), query("SELECT label FROM words WHERE lang1_word = 'pear'"));
		assertEquals(Arrays.asList("apple", "dog", "pear"), shown("WordsEdit"));

		// only own words have an edit button
		assertEquals(null, row(words("WordsEdit"), 1).findViewById(R.id.btnEdit));
		tap(row(words("WordsEdit"), 0).findViewById(R.id.btnEdit));
		saveWord("green apple", "зелёное яблоко");
		// Editing changes word 100 in place rather than adding a new row.
		assertEquals(Arrays.asList("зелёное яблоко"), query("SELECT lang2_word FROM words WHERE _id = 100"));

		assertEquals(Arrays.asList("dog", "green apple", "pear"), shown("WordsEdit"));
		// The list re-sorted after the rename, so row 0 is now dog.
		tap(row(words("WordsEdit"), 0).findViewById(R.id.btnDelete));
		assertEquals(Arrays.asList("green apple", "pear"), shown("WordsEdit"));
		// Removing dog takes it out of the wordbook only; its words row stays.
		assertEquals(Arrays.asList("dog"), query("SELECT lang1_word FROM words WHERE _id = 2"));

		// a prefix of two letters or more filters the list
		search("WordsEdit", "pe");
		assertEquals(Arrays.asList("pear"), shown("WordsEdit"));
		// No word starts with "zz", so the empty view shows.
		search("WordsEdit", "zz");
		assertEquals(View.VISIBLE, view("WordsEdit", R.id.layoutEmpty).getVisibility());
		search("WordsEdit", "");
		assertEquals(Arrays.asList("green apple", "pear"), shown("WordsEdit"));

		// the words list behind it follows
		back();
		assertEquals(Arrays.asList("green apple", "pear"), shown("Words"));
	}

	@Test
	public void wordsFromTheDictionaryAreCheckedInAndOut() {
		openUserWordbook();
		menu(R.id.menu_view_wordsedit);
		contextMenu(R.id.item_from);
		assertEquals("All words", title(app));
		assertEquals(Collections.singletonList(R.id.menu_select_finish), menuItems());
		ListView list = words("WordsSelect");
		assertEquals(12, list.getAdapter().getCount());
		assertEquals("apple", text(row(list, 0), R.id.text1));
		// Apple is in wordbook 31 and shows checked; the next row is not in it.
		assertEquals(R.drawable.check_on, shadowOf(((ImageView) row(list, 0).findViewById(R.id.check)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.check_off, shadowOf(((ImageView) row(list, 1).findViewById(R.id.check)).getDrawable()).getCreatedFromResId());

		tap(row(list, 1));
		// Tapping an unchecked row appends word 3 to the wordbook after the existing rows.
		assertEquals(Arrays.asList("2", "100", "3"), query("SELECT word_id FROM wordbook_31 ORDER BY _id"));
		assertEquals(R.drawable.check_on, shadowOf(((ImageView) row(list, 1).findViewById(R.id.check)).getDrawable()).getCreatedFromResId());
		tap(row(list, 0));
		// Tapping a checked row removes that word, here the own word 100.
		assertEquals(Arrays.asList("2", "3"), query("SELECT word_id FROM wordbook_31 ORDER BY _id"));

		((EditText) view("WordsSelect", R.id.search)).setText("wi");
		idle();
		// As in the words list, the search selects the matching row, here the last one at position
		// 11.
		assertEquals(11, list.getSelectedItemPosition());

		menu(R.id.menu_select_finish);
		// After finishing, the edit list shows the wordbook's words as checked: word 3, bird, and
		// dog.
		assertEquals(Arrays.asList("bird", "dog"), shown("WordsEdit"));
	}
}
