/*
 * Shows a list of words that have sounds and plays those sounds in a loop, one word at a time.
 * setup loads the words from the database once and starts a background task. The task steps
 * through the playStep states on a one-second tick and hands the current index to the UI thread
 * for display. The play button and the next/previous buttons change the shared fields isPaused,
 * playStep and current, which the loop reads on its next tick. onDestroy stops the loop, releases
 * the player and empties the cache directory where each word's sounds are extracted.
 */
package info.telsavo.LearnWords.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import info.telsavo.LearnWords.LearnWords;
import info.telsavo.LearnWords.R;
import info.telsavo.LearnWords.classes.Word;
import info.telsavo.LearnWords.util.DatabaseHelper;
import info.telsavo.LearnWords.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Fragment for displaying LEARN words with AUDIO
 *
 */
public class LearnAv extends Fragment {
	
	public static final String TAG = "LearnAv";
	
	private OnActionListener actionListener;
	
	private View layoutContent;
	private View layoutNav;
	private View emptyList;
	
	
	private TextView word;
	private TextView wordLang2;
	private TextView wordClass;
	private TextView transcription;
	
	private TextView title;
	
	private ArrayList<Word> wordsList;
	
	private int current;
	
	private MediaPlayer player;
	private File tempFile1;
	private File tempFile2;
	
	private boolean isRunning;
	private boolean isPaused;
	private boolean isOrigPlayed;
	
	/**
	 * Play sound in user's language
	 */
	private boolean isPlayUserLang;
	
	/**
	 * Current playing step:
	 *  0 - if preview displayed
	 *  1 - play file 2nd language
	 *  2 - app in waiting
	 *  3 - play original file
	 *  4 - app in waiting
	 *  5 - display next preview 
	 */
	private int playStep;
	
	private ImageButton btnPlay;
	
	public interface OnActionListener{
		public void OnAction(Bundle data);
	}
	
	/**
	 * The host activity must implement OnActionListener, because titles on phones are sent through
	 * it. The fragment is retained, so its fields, loop and player survive a configuration change.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try{
        	actionListener = (OnActionListener) activity;
        }catch (ClassCastException e) {
        	throw new ClassCastException("Parent must implement On...SelectedListener");
        }
		
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.learn_av, container, false);
		
		layoutNav = v.findViewById(R.id.layoutNav);
		layoutContent = v.findViewById(R.id.layoutContent);
		emptyList = v.findViewById(R.id.empty);
		
		
		word = (TextView) v.findViewById(R.id.word);
		wordLang2 = (TextView) v.findViewById(R.id.wordLang2);
		wordClass = (TextView) v.findViewById(R.id.wordClass);
		transcription = (TextView) v.findViewById(R.id.transcription);
		
		if (LearnWords.isTablet) {
			title = (TextView) v.findViewById(R.id.title);
			title.setVisibility(View.VISIBLE);

			v.findViewById(R.id.btnLearnFinish).setVisibility(View.VISIBLE);
			v.findViewById(R.id.btnLearnFinish).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().onBackPressed();
				}
			});
		}
		
		v.findViewById(R.id.btnNext).setOnTouchListener(Util.btnTouchListener);
		v.findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchWord(true);
			}
		});

		v.findViewById(R.id.btnPrev).setOnTouchListener(Util.btnTouchListener);
		v.findViewById(R.id.btnPrev).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchWord(false);
			}
		});
		
		btnPlay = (ImageButton) v.findViewById(R.id.btnPlay); 
		btnPlay.setOnTouchListener(Util.btnTouchListener);
		btnPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isPaused) {
					btnPlay.setImageResource(R.drawable.ic_pause);
					isPaused = false;
				}else{
					btnPlay.setImageResource(R.drawable.ic_play);
					isPaused = true;
				}
			}
		});
		
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setup();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Ends the background loop on its next pass. The player is released even while paused
		// or waiting between sounds.
		isRunning = false;
		if (player != null) {
			if (player.isPlaying()) player.stop();
			player.release();
			player = null;
		}
		
		// Deletes every file in the cache directory, which includes any temp sound files still
		// left from the last word.
		File cacheDir = getActivity().getCacheDir();
		File[] files = cacheDir.listFiles();
		if (files != null) {
			for (File file:files) file.delete();
		}
		
	}

	/**
	 * Initial setup
	 */
	private void setup(){
		
		// Get sound preference from shared preferences
		isPlayUserLang = getActivity().getSharedPreferences(
				getActivity().getPackageName() + "_preferences",
				Context.MODE_PRIVATE).getBoolean("systemPlayUserLang", true);
		
		// Requires the "sort" and "wordbookID" arguments; a missing one makes equals throw
		// NullPointerException.
		boolean sortRand = getArguments().getString("sort").equals("rand");
		String wordbookID = getArguments().getString("wordbookID");
		
        // Get Learn words and sounds from the database
		if (wordsList == null){
			wordsList = new ArrayList<Word>();
			SQLiteDatabase database = DatabaseHelper.getReadableDatabase();
			String dbSoundFile = DatabaseHelper.getSoundDatabaseFile(); // path to the external database with sounds
			
			if (database!=null) {
				String soundDatabase = "";
				if (dbSoundFile != null) {
					// Attaching the sound database lets one query join words with sounds_lang2.
					// Without a sound file, the unprefixed sounds_lang2 table in the main database
					// is used.
					database.execSQL("ATTACH DATABASE ? AS MASTER_DB", new Object[]{dbSoundFile});
					soundDatabase = "MASTER_DB.";
				}
				
				String query = "";
				// Запрос для изучения всех слов одновременно
				if (wordbookID.equals("0")) {
					// The constant 0 fills the level column, so every loaded Word has level 0.
					query = "SELECT t1._id, t1.label, t1.lang1_word, t1.transcription, t1.lang1_class, t1.lang2_word, 0 " +
							"FROM words t1 " +
							"JOIN " + soundDatabase + "sounds_lang2 t3 on t1._id=t3.word_id " +
							" WHERE t3.sound IS NOT NULL";
				}else{
					query = "SELECT t1._id, t1.label, t1.lang1_word, t1.transcription, t1.lang1_class, t1.lang2_word, 0 " +
							"FROM words t1 " +
							"JOIN wordbook_" + wordbookID + " t2 on t1._id=t2.word_id " +
							"JOIN " + soundDatabase + "sounds_lang2 t3 on t1._id=t3.word_id " +
							" WHERE t3.sound IS NOT NULL";
				}
				
				if(sortRand) {
					query += " ORDER BY RANDOM()";
				}
				
				Cursor result = database.rawQuery(query, null);
				
				result.moveToFirst();
				while (!result.isAfterLast()) {
					
					wordsList.add(new Word(result.getString(0),
										   result.getString(1),
										   result.getString(2),
										   result.getString(3),
										   result.getString(4),
										   result.getString(5),
										   result.getInt(6)
										   ));
					
					result.moveToNext();
				}
				
				result.close();
				database.close();
			}
			
			// Only the first setup loads the list. Later calls, for example after rotation,
			// redisplay the kept current index.
			displayWords(0);
			
		}else{
			displayWords(current);
		}
		
		if (wordsList.size() == 0){
			layoutNav.setVisibility(View.GONE);
			layoutContent.setVisibility(View.GONE);
			emptyList.setVisibility(View.VISIBLE);
		
		}else if (!isRunning){
			// The retained fragment keeps its loop across rotation; only the first setup starts it.
			isRunning = true;
			new AsyncWorktask().execute();
		}
	}
	
	/**
	 * Runs the playback state machine off the UI thread. Player callbacks move playStep from 2 to
	 * 3 and from 4 to 3 or 5, while the loop itself handles steps 0, 1, 3 and 5.
	 */
	private class AsyncWorktask extends AsyncTask<Void, Integer, Boolean>{

		@Override
		protected Boolean doInBackground(Void... params) {
			// Each start of the task begins at the first word, even if setup displayed another
			// one.
			current = 0;
			playStep = 0;

			player = new MediaPlayer();
			
			while (isRunning) {
				
				// While the retained fragment is detached during rotation, no step runs.
				if (!isPaused && isAdded()) {

					if (playStep == 0) {
						
						// Sends the index to onProgressUpdate, because the views may only be
						// changed on the UI thread.
						publishProgress(current);
						
						deleteAndReset();
						extractSounds();
						
						// Without the user's-language sound, step 1 is skipped and only the
						// original is played.
						playStep = isPlayUserLang ? 1:3;
						
					}else if (playStep == 1){
						
						// The step is set to 2 before playback starts, so the completion listener
						// can tell whether this sound is still the current one.
						playStep = 2;
	
						try {
							FileInputStream fis = new FileInputStream(tempFile2);
							player.reset();
							player.setDataSource(fis.getFD());
							
							player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									// Not after next or previous reset the step meanwhile
									if (playStep == 2) playStep = 3;
								}
							});
							
							player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
								@Override
								public void onPrepared(MediaPlayer mp) {
									mp.start();
								}
							});
							
							player.prepareAsync();
							// The stream is closed once prepareAsync has been called.
							fis.close();
							
						} catch (Exception e) {
							// A sound that can't be played is passed over
							playStep = 3;
						}	
						
					}else if (playStep == 3) {
						playStep = 4;
						
						try {
							FileInputStream fis = new FileInputStream(tempFile1);
							player.reset();
							player.setDataSource(fis.getFD());
							
							player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									
									// The original sound plays twice. The first completion returns
									// to step 3 after a 500 ms pause, and the second, with
									// isOrigPlayed now true, moves on to step 5. A completion that
									// arrives while paused leaves the step at 4.
									if (!isPaused && playStep == 4) {
										if (isOrigPlayed) {
											playStep = 5;
										}else{
											playStep = 3;
											isOrigPlayed = true;
											
											try {
												Thread.sleep(500);
											} catch (InterruptedException e) {}
										}
										
									}
								}
							});
							
							player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
								@Override
								public void onPrepared(MediaPlayer mp) {
									mp.start();
								}
							});
							
							player.prepareAsync();
							fis.close();
							
						} catch (Exception e) {
							// A missing original file, for example a null tempFile1 after a failed
							// extraction, makes FileInputStream throw and moves straight on to the
							// next word.
							playStep = 5;
						}
						
					}else if (playStep == 5) {
						playStep = 0;
						isOrigPlayed = false;
						// Wraps around, so with 3 words the index after 2 is 0.
						current++;
						if (current == wordsList.size()) { current = 0; }
					}
				}
				
				try {
					// Every pass waits one second, including passes where nothing runs, so each
					// step takes at least that long.
					Thread.sleep(1000);
				} catch (InterruptedException e) {}
			}
			
			return true;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			displayWords(values[0]);
		}
	}
	
	private void deleteAndReset(){
		if (tempFile1 != null) {
			tempFile1.delete();
			tempFile1 = null;
		}
		if (tempFile2 != null) {
			tempFile2.delete();
			tempFile2 = null;
		}
	}
	
	/**
	 * tempFile1 receives the original sound, and tempFile2 receives the user's-language sound only
	 * when that preference is on. An IOException is ignored, and the playing steps then skip any
	 * sound they can't open.
	 */
	private void extractSounds(){
		if (isPlayUserLang) {
			try {
				tempFile1 = File.createTempFile("sound1", null, getActivity().getCacheDir());
				tempFile2 = File.createTempFile("sound2", null, getActivity().getCacheDir());
				Util.extractLearnSound(wordsList.get(current).id, tempFile1, tempFile2);
				
			} catch (IOException e) {}
		
		}else{
			try {
				tempFile1 = File.createTempFile("sound1", null, getActivity().getCacheDir());
				Util.extractLearnSound(wordsList.get(current).id, tempFile1, null);
				
			} catch (IOException e) {}
		}
	}
	
	/**
	 * Manual navigation pauses playback and resets the step to 0, so when the user resumes, the
	 * loop redisplays the word and extracts its sounds. With 3 words, forward from 2 gives 0 and
	 * backward from 0 gives 2.
	 */
	private void switchWord(boolean isForward){
		btnPlay.setImageResource(R.drawable.ic_play);
		isPaused = true;
		
		playStep = 0;
		isOrigPlayed = false;
		
		current = isForward ? ++current : --current;
		if (current == wordsList.size()) {
			current = 0;
		}else if (current < 0) {
			current = wordsList.size() - 1;
		}
		
		displayWords(current);
	}
	
	/**
	 * Shows the one-based position and total in the tablet title view, or sends them to the host
	 * under the "title" action when the title view is absent.
	 */
	private void displayWords(int position){
		if (title != null) {
			title.setText(String.format(getString(R.string.title_learn), (position+1), wordsList.size()));
		}else{
			Bundle data = new Bundle();
			data.putString("action", "title");
			data.putString("title", String.format(getString(R.string.title_learn), (position+1), wordsList.size()));
			
			actionListener.OnAction(data);
		}
		
		// Nothing to show when the list is empty
		if (position >= wordsList.size()) {
			return;
		}
		
		word.setText(wordsList.get(position).lang1Word);
		transcription.setText(wordsList.get(position).transcription);
		wordLang2.setText(wordsList.get(position).lang2Word);
		wordClass.setText(wordsList.get(position).lang1Class);
	}
	
	
	
}
