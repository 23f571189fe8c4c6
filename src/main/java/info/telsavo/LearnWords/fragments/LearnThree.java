/*
 * Runs a spelling exercise: each word is played as audio, and the user types its lang1 form. A
 * list of words, loaded once and held across view recreation, is stepped through by the index
 * current. A correct answer records statistic 1 and advances. A wrong answer records 0 and shows a
 * dialog with the right spelling, whose Continue button advances. Skip advances without recording.
 * When current reaches the end of the list, the keyboard is hidden and a summary dialog reports
 * the totals, then sends "update_stat" to the activity and goes back.
 */
package info.telsavo.LearnWords.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import info.telsavo.LearnWords.LearnWords;
import info.telsavo.LearnWords.R;
import info.telsavo.LearnWords.classes.ILearn;
import info.telsavo.LearnWords.classes.Word;
import info.telsavo.LearnWords.util.DatabaseHelper;
import info.telsavo.LearnWords.util.Stat;
import info.telsavo.LearnWords.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class LearnThree extends Fragment implements ILearn {
	public static final String TAG = "LearnThree";
			
	private static final int DIALOG_FINISH = 0;
	private static final int DIALOG_ERROR = 1;
		
	/**
	 * Per-session tallies shown in the finish dialog; skipped words count in neither.
	 */
	private int totalCorrect;
	private int totalError;
	private String wordbookID;
	
	private ArrayList<Word> wordsList;
	/**
	 * Index into wordsList of the word on screen; package-visible so the error dialog can read and
	 * advance it.
	 */
	int current;
	
	OnActionListener actionListener;
	
	private EditText userText;
	
	private ImageButton btnPlay;
	private Button btnConfirm;
	
	private TextView title;
	
	private MediaPlayer player;
	
	private boolean systemSounds;
	/**
	 * Temporary file in the cache dir holding the extracted sound of the last played word;
	 * replaced on each play and deleted in onDestroy.
	 */
	private File tempMp3;
	
	public interface OnActionListener {
		void OnAction(Bundle args);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			actionListener = (OnActionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Parent must implement On...SelectedListener");
		}
		
		setRetainInstance(true);
		
		// ADJUST_RESIZE shrinks the layout above the soft keyboard, which this screen opens for
		// typing.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		wordbookID = getArguments().getString("wordbookID");
		
		View v = inflater.inflate(R.layout.learn_three, container, false);
		
		// Setting a listener, even null, makes the page clickable, so touches stop at it rather
		// than reaching views beneath.
		v.findViewById(R.id.page).setOnClickListener(null);
		
		userText = (EditText)v.findViewById(R.id.userText);
		
		btnConfirm = (Button)v.findViewById(R.id.btnConfirm);
		btnConfirm.setOnTouchListener(Util.btnTouchListener);

		btnConfirm.setOnClickListener(confirmClick);
		
		v.findViewById(R.id.btnSkip).setOnTouchListener(Util.btnTouchListener);
		v.findViewById(R.id.btnSkip).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				current++;
				displayWord();
			}
		});
		
		btnPlay = (ImageButton)v.findViewById(R.id.btnPlay);
		btnPlay.setOnTouchListener(Util.playTouchListener);
		btnPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				playSound();
			}
		});
		
		// Tablets show the title and a finish button inside the fragment; otherwise displayWord
		// sends the title to the activity.
		if(LearnWords.isTablet) {
			v.findViewById(R.id.layoutTitle).setVisibility(View.VISIBLE);
			title = (TextView)v.findViewById(R.id.title);
			
			// обработка кноки завершения упражнения
			v.findViewById(R.id.btnLearnFinish).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
				    actionFinishLearn();
				}
			});
		}
		
		// системные звуки - вкл/выкл
		SharedPreferences preferences = getActivity().getSharedPreferences(getActivity().getPackageName()+"_preferences", Activity.MODE_PRIVATE);
		systemSounds = preferences.getBoolean("systemSounds", true);
		
		setup();
		
		InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
	    // Opens the keyboard at once so the user can start typing into userText.
	    in.toggleSoftInput(0, 0);
	    
	    userText.requestFocus();
	    
		return v;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(tempMp3 != null) {
			tempMp3.delete();
			tempMp3 = null;
		}
	}
	
	@Override
	public void actionFinishLearn() {
		finish();
	}
	
	public void setup() {
		// Loads only when the list is empty; because the instance is retained, a recreated view
		// keeps both the list and current.
		if(wordsList == null) {
			wordsList = new ArrayList<Word>();
			
			SQLiteDatabase database = DatabaseHelper.getReadableDatabase();
			if(database != null) {
				StringBuilder sql = new StringBuilder();
				
				// For "0", every word is taken in random order with level fixed at 0. For a
				// wordbook, 'user' words are excluded and lower levels come first, in random order
				// within each level.
				if (wordbookID.equals("0")) {
					sql.append("SELECT _id, label, lang1_word, transcription, lang1_class, lang2_word, 0 ");
					sql.append("FROM words ");
					sql.append("ORDER BY random()");
				}
				else {
					sql.append("SELECT t1._id, t1.label, t1.lang1_word, t1.transcription, t1.lang1_class, t1.lang2_word, t2.level ");
					sql.append("FROM words t1 JOIN wordbook_").append(wordbookID);
					sql.append(" t2 ON t1._id = t2.word_id ");
					sql.append("WHERE t1.label <> 'user' ");
					sql.append("ORDER BY level, random()");
				}
				
				ArrayList<Word> data = new ArrayList<Word>();
				
				Cursor result = database.rawQuery(sql.toString(), null);
				result.moveToFirst();
				while(result.isAfterLast() == false) {
					data.add(new Word(result.getString(0), result.getString(1), result.getString(2), result.getString(3), result.getString(4), result.getString(5), result.getInt(6)));
					result.moveToNext();
				}
				result.close();
				
				// убираем повторы по hash
				SparseIntArray hashList = new SparseIntArray();
				// Keeps only the first word for each hash, so with the level ordering a duplicated
				// word is asked once, at its lowest level.
				for(Word item : data) {
					if(hashList.indexOfKey(item.hash) < 0) {
						wordsList.add(item);
						hashList.put(item.hash, 0);
					}
				} 
				
				database.close();
			}
		}
		
		displayWord();
	}
	
	final void displayWord() {
		// здесь мы все слова прошли
		if(current == wordsList.size()) finish();
		else {
			// The title is 1-based: with current 0 and 12 words it shows position 1 of 12.
			if(title != null) title.setText(String.format(getString(R.string.title_learn), current+1, wordsList.size()));
			else {
				Bundle data = new Bundle();
				data.putString("action", "title");
				data.putString("title", String.format(getString(R.string.title_learn), current+1, wordsList.size()));
				actionListener.OnAction(data);
			}
			
			userText.setText("");
		}
	}
	
	private View.OnClickListener confirmClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// если user input совпадает с lang1 word (без учета регистра) значит все нормально
			if(wordsList.get(current).lang1Word.toLowerCase(Locale.getDefault()).equals(userText.getText().toString().toLowerCase(Locale.getDefault()))) {
				if(systemSounds) Util.playSound(getActivity(), true);
				
				totalCorrect++;
				
				Stat.updateWordStat(wordsList.get(current), wordbookID, 1);
				
				current++;
				displayWord();
			}
			// иначе показываем сообщение об ошибке
			else {
				if(systemSounds) Util.playSound(getActivity(), false);
				
				Stat.updateWordStat(wordsList.get(current), wordbookID, 0);
				
				// Does not advance current; the non-cancelable error dialog's Continue button
				// does, so the user must acknowledge the correct spelling first.
				showAlertDialog(DIALOG_ERROR);
				
				totalError++;
			}
		}
	};
	
	// *****
	// воспроизведение звука
	
	private void playSound() {
		try {
			if(tempMp3 != null) {
				tempMp3.delete();
				tempMp3 = null;
			}
			
			// The previous temp file is deleted first, so at most one extracted sound file exists
			// at a time.
			tempMp3 = File.createTempFile("sound", null, getActivity().getCacheDir());

			Util.extractSound(wordsList.get(current).id, tempMp3);

			FileInputStream fis = new FileInputStream(tempMp3);
			player = new MediaPlayer();
			// Plays from the file descriptor, then closes the stream after start; the player
			// releases itself on completion. On any IOException nothing plays and no message is
			// shown.
			player.setDataSource(fis.getFD());
			
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					mediaPlayer.release();
				}
			});
			
			player.prepare();
			player.start();
			
			fis.close();
		} catch (IOException e) {}
	}
	
	public void finish() {
		// спрячем клаву
		InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
	    // The keyboard is hidden before the summary dialog so it does not cover the dialog.
	    in.hideSoftInputFromWindow(userText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		
		showAlertDialog(DIALOG_FINISH);
	}
	
	// ****
	// методы для работы с диалоговыми окнами
	
	private void showAlertDialog(int id) {
		if (getFragmentManager().findFragmentByTag( String.valueOf(id))  == null) {
		    AlertDialogFragment.newInstance(id).show(getFragmentManager(), String.valueOf(id));
		}
	}
	 
	public static class AlertDialogFragment extends DialogFragment {
		
		public static AlertDialogFragment newInstance(int id) {
		    AlertDialogFragment frag = new AlertDialogFragment();
		    Bundle args = new Bundle();
		    args.putInt("id", id);
		    frag.setArguments(args);
		    // Non-cancelable, so the only way out is the button, which guarantees the finish or
		    // advance step runs.
		    frag.setCancelable(false);
		    return frag;
		}
	
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
		    int id = getArguments().getInt("id");
		
		    // Relies on the exercise having been added under TAG; both dialogs read and change its
		    // state through this reference.
		    final LearnThree fragment = (LearnThree)getFragmentManager().findFragmentByTag(TAG);
		    
		    AlertDialog dialog = null;
		    
		    switch (id) {
			case DIALOG_FINISH:
				dialog = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.dialog_finish)
					.setMessage(String.format(getString(R.string.dialog_finish_text), fragment.totalCorrect, fragment.totalError))
					.setPositiveButton(R.string.btn_finish,
						new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int whichButton) {
					        	// обновление статистики
					        	Bundle data = new Bundle();
								data.putString("action", "update_stat");
								fragment.actionListener.OnAction(data);
								
					        	// Sends "update_stat" first so the activity can refresh its
					        	// statistics before the back press leaves the exercise.
					        	getActivity().onBackPressed();
					        }
					    }
					)
					.create();
				break;
			case DIALOG_ERROR:
				dialog = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.dialog_error)
					.setMessage(String.format(getString(R.string.dialog_error_text_ex3), 
							fragment.wordsList.get(fragment.current).lang1Word,
							fragment.wordsList.get(fragment.current).lang2Word))
					.setPositiveButton(R.string.btn_continue,
						new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) {
					        	fragment.current++;
								fragment.displayWord();
					        }
					    }
					)
					.create();
				break;
			default:
				break;
		    }
		    
		    return dialog;
		}
	}
}
