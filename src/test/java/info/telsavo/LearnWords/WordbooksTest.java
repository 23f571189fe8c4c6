/*
 * Tests the wordbooks list and the editing of the user's own wordbooks against the sample data.
 * The list shows four rows, beginning with All words, each with a word count and a learned share.
 * A user wordbook is a row in wordbooks plus its own table wordbook_N, with N from 31 upward. Each
 * add, rename and delete is checked in the database and in both lists, including the main list
 * behind the edit screen.
 */
package info.telsavo.LearnWords;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The wordbooks list and the editing of the user's wordbooks. */
public class WordbooksTest extends AppCase {

	private ListView list(String tag) {
		return (ListView) view(tag, R.id.wordbooksListView);
	}

	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Test
	public void listShowsCountsAndLearnedShareAndOpensAWordbook() {
		// Two of the five animals get level 4, which counts as learned.
		execute("UPDATE wordbook_1 SET level = 4 WHERE word_id IN (1, 2)");
		startApp();
		assertEquals("Wordbooks", title(app));
		// measured with real fonts: the title bar's items show as icons and leave the title whole
		assertEquals(0, ((TextView) app.getActionBar().getCustomView().findViewById(R.id.title)).getLayout().getEllipsisCount(0));
		assertEquals(Arrays.asList(R.id.menu_view_wordbookedit, R.id.menu_view_settings), menuItems());
		ListView list = list("Wordbooks");
		// Four rows: All words and the three built-in wordbooks.
		assertEquals(4, list.getAdapter().getCount());
		// the duplicate "cat" of the second wordbook counts once among all words
		assertEquals("All words", text(row(list, 0), R.id.text1));
		assertEquals("Words: 10", text(row(list, 0), R.id.text2));
		assertEquals("Animals", text(row(list, 2), R.id.text1));
		// 2 learned of 5 words is 40%.
		assertEquals("Words: 5, learned: 40%", text(row(list, 2), R.id.text2));
		assertEquals("Words: 6, learned: 0%", text(row(list, 3), R.id.text2));

		openWordbook(2);
		assertEquals("Animals", title(app));
		assertEquals(5, ((ListView) view("Words", R.id.wordsListView)).getAdapter().getCount());
	}

	/**
	 * Fills the dialog's name field and confirms it.
	 */
	private void typeName(String name) {
		((EditText) dialog().findViewById(R.id.name)).setText(name);
		ok(dialog());
	}

	@Test
	public void userWordbooksAreAddedRenamedAndDeleted() {
		startApp();
		menu(R.id.menu_view_wordbookedit);
		assertEquals("Edit wordbooks", title(app));
		assertEquals(Collections.singletonList(R.id.menu_add_dict), menuItems());
		// No user wordbook exists yet, so the edit list starts empty.
		assertEquals(0, list("WordbooksEdit").getAdapter().getCount());

		menu(R.id.menu_add_dict);
		typeName("Travel");
		// The first user wordbook gets id 31 and an empty table of its own.
		assertEquals(Arrays.asList("31:Travel"), query("SELECT _id || ':' || name FROM wordbooks WHERE _id > 30"));
		assertEquals(Arrays.asList("0"), query("SELECT COUNT(*) FROM wordbook_31"));
		View row = row(list("WordbooksEdit"), 0);
		assertEquals("Travel", text(row, R.id.text1));
		// Three words, one of them at level 4, so the share below is 1 of 3, shown as 33%.
		execute("INSERT INTO wordbook_31 (word_id, level) VALUES (1, 4), (6, 0), (7, 1)");

		// an empty name is ignored
		tap(row.findViewById(R.id.btnEdit));
		typeName("");
		assertEquals(Arrays.asList("Travel"), query("SELECT name FROM wordbooks WHERE _id = 31"));
		tap(row.findViewById(R.id.btnEdit));
		// The rename dialog opens filled with the current name.
		assertEquals("Travel", ((EditText) dialog().findViewById(R.id.name)).getText().toString());
		typeName("Trips");
		assertEquals(Arrays.asList("Trips"), query("SELECT name FROM wordbooks WHERE _id = 31"));
		assertEquals("Words: 3, learned: 33%", text(row(list("WordbooksEdit"), 0), R.id.text2));

		// the wordbooks list behind it is refreshed too, with the same share
		back();
		// The user wordbook comes after the four built-in rows, at position 4.
		assertEquals("Trips", text(row(list("Wordbooks"), 4), R.id.text1));
		assertEquals("Words: 3, learned: 33%", text(row(list("Wordbooks"), 4), R.id.text2));
		menu(R.id.menu_view_wordbookedit);

		tap(row(list("WordbooksEdit"), 0).findViewById(R.id.btnDelete));
		assertEquals("Delete this wordbook?", message(dialog()));
		// The negative button keeps the wordbook.
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, list("WordbooksEdit").getAdapter().getCount());
		tap(row(list("WordbooksEdit"), 0).findViewById(R.id.btnDelete));
		ok(dialog());
		assertEquals(0, list("WordbooksEdit").getAdapter().getCount());
		// Deleting a wordbook drops its table as well as its row.
		assertTrue(query("SELECT name FROM sqlite_master WHERE name = 'wordbook_31'").isEmpty());
		back();
		assertEquals(4, list("Wordbooks").getAdapter().getCount());
	}
}
