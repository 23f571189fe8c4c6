/*
 * Starts LearnWordsAv directly by intent, with the extras that learn select passes. It checks that
 * the words cycle in both directions, that the play button swaps its icon, that sounds start again
 * for a new word, and that a wordbook with no sounds shows the empty view. Played sounds are
 * counted through AppCase's played list. The controller is kept so that the @After method can end
 * the screen and its playback between tests.
 */
package info.telsavo.LearnWords;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import info.telsavo.LearnWords.util.DatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Audio learning in its own screen, as learn select starts it. */
public class AudioLearningTest extends AppCase {

	private ActivityController<LearnWordsAv> controller;

	private LearnWordsAv start(String wordbookID) {
		// LearnWords keeps the database path; the audio screen is started from it
		DatabaseHelper.setPath(new File(Environment.getExternalStorageDirectory(), "LearnWords/database.db").getPath());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LearnWordsAv.class)
				.putExtra("wordbookID", wordbookID).putExtra("wordbookName", "Animals").putExtra("sort", "abc");
		// setup() takes the screen through create, start and resume, so it begins playing at once.
		controller = Robolectric.buildActivity(LearnWordsAv.class, intent).setup();
		idle();
		return controller.get();
	}

	@After
	public void stopPlaying() {
		// This is null when a test failed before start() built the screen.
		if (controller != null)
			controller.pause().stop().destroy();
	}

	private String word(LearnWordsAv screen) {
		return text(screen.findViewById(R.id.layoutContent), R.id.word);
	}

	@Test
	public void cyclesTheWordsWithSoundsPlayingThem() throws Exception {
		final LearnWordsAv screen = start("1");
		assertEquals("1 of 2", title(screen));
		assertEquals("cat", word(screen));
		assertEquals("кошка", text(screen.findViewById(R.id.layoutContent), R.id.wordLang2));
		// the second-language sound plays first, then the original
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// At least two sources means both sounds of "cat" have been handed to a
				// MediaPlayer.
				return played.size() >= 2;
			}
		});

		ImageButton play = (ImageButton) screen.findViewById(R.id.btnPlay);
		tap(screen.findViewById(R.id.btnNext));
		// Moving to another word leaves the button showing play, not pause.
		assertEquals(R.drawable.ic_play, shadowOf(play.getDrawable()).getCreatedFromResId());
		assertEquals("dog", word(screen));
		assertEquals("2 of 2", title(screen));
		// With two words, next from the last word goes back to the first, and prev from the first
		// goes to the last.
		tap(screen.findViewById(R.id.btnNext));
		assertEquals("cat", word(screen));
		tap(screen.findViewById(R.id.btnPrev));
		assertEquals("dog", word(screen));
		tap(play);
		assertEquals(R.drawable.ic_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void nextWhileASoundPlaysStartsTheNewWordFromItsOwnSounds() throws Exception {
		final LearnWordsAv screen = start("1");
		// the second-language sound of "cat" is playing
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Exactly one source means the second-language sound of "cat" has started and its
				// original has not.
				return played.size() == 1;
			}
		});
		tap(screen.findViewById(R.id.btnNext));
		// The screen gets half a second of main-thread time to settle on "dog" before the
		// snapshot.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// This is a snapshot of the cache folder before play. The assertion below needs at least
		// one of these files to be gone after the second sound, so play did not carry on from
		// them.
		final String[] catSounds = screen.getCacheDir().list();
		tap(screen.findViewById(R.id.btnPlay));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return played.size() == 2;
			}
		});
		// the next sound is one taken out for "dog", not the original of "cat"
		assertFalse(Arrays.asList(screen.getCacheDir().list()).containsAll(Arrays.asList(catSounds)));
	}

	@Test
	public void wordbookWithoutSoundsShowsTheEmptyView() {
		// Wordbook 31 holds word ids 3 and 4, which this test takes to have no sounds. Its table
		// has the same columns as the wordbook tables that Stat updates.
		execute("INSERT INTO wordbooks (_id, name) VALUES (31, 'Mine')",
				"CREATE TABLE wordbook_31 (_id INTEGER PRIMARY KEY, word_id INTEGER, level INTEGER DEFAULT 0)",
				"INSERT INTO wordbook_31 (word_id) VALUES (3), (4)");
		LearnWordsAv screen = start("31");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.empty).getVisibility());
		// With nothing to play, the navigation bar is hidden and not merely empty.
		assertEquals(View.GONE, screen.findViewById(R.id.layoutNav).getVisibility());
	}
}
