package info.telsavo.LearnWords.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import info.telsavo.LearnWords.LearnWords;
import info.telsavo.LearnWords.R;
import info.telsavo.LearnWords.classes.ILearn;
import info.telsavo.LearnWords.classes.Word;
import info.telsavo.LearnWords.util.DatabaseHelper;
import info.telsavo.LearnWords.util.Stat;
import info.telsavo.LearnWords.util.Util;

import java.util.ArrayList;

/**
 * Класс реализует четвёртую фазу обучения. Пользователю показывается слово на изучаемом языке
 * и предлагается заполнить поле для ввода <code>EditText</code> соответствующим словом на родном
 * языке. При каждом нажатии на кнопку будет проверяться - есть ли такая буква в заданном слове.
 * Первоначально, слово представляется как набор символов "*". По мере правильного ввода
 * открываются угаданные буквы.
 */
public class LearnFour extends Fragment implements ILearn {
	public static final String TAG = "LearnFour";

	private static final int DIALOG_FINISH = 0;
	private static final int DIALOG_ERROR = 1;

	/** Текстовое поле на которой записан текущий перевод изучаемого слова {@link TextView} */
	private TextView exerciseText;

	/** Input field for enter characters from word {@link EditText} */
	private EditText userText;

	/** Вывод слова с уже угаданными буквами {@link TextView} */
	private TextView userTextVisible;

	/** Вывод информации о количестве оставшихся ошибках */
	private TextView errorsLeft;

	private TextView title;

	/** Checks each newly typed character */
	private TextWatcher textWatcher = new TextWatcher() {
		boolean grow;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// grow is true only when exactly one character is inserted and none replaced, so
			// deletions, pastes and replacements are never checked.
			grow = after == 1 && count==0;
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (grow) {
				// This takes the last character of the whole text, so it matches the typed
				// character only when the user types at the end of the field.
				char inputChar = s.toString().charAt(s.toString().length()-1);
				// Only code 45 and codes of 65 and above reach checkResult; other characters are
				// dropped without costing an error.
				if (inputChar == 45 || inputChar >= 65) {
					checkResult(inputChar);
				}
			}
		}
    };

    @Override
	public void onAttach(Activity activity) {
    	super.onAttach(activity);

    	try {
        	actionListener = (OnActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Parent must implement On...SelectedListener");
        }

    	// Retaining the instance keeps wordsList, current, userInput and errorsCount across
    	// rotation, so setup() sees a non-null list and only redraws.
    	this.setRetainInstance(true);
		getActivity()
				.getWindow()
				.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		wordbookID = getArguments().getString("wordbookID");

        View v = inflater.inflate(R.layout.learn_four, container, false);
        // Setting even a null listener makes the page clickable, so touches do not fall through to
        // views beneath it.
        v.findViewById(R.id.page).setOnClickListener(null);

        exerciseText = (TextView)v.findViewById(R.id.exerciseText);
	    userTextVisible = (TextView)v.findViewById(R.id.userTextVisible);
	    errorsLeft = (TextView)v.findViewById(R.id.errorsLeft);
        userText = (EditText)v.findViewById(R.id.userText);

	    v.findViewById(R.id.btnSkip).setOnTouchListener(Util.btnTouchListener);
	    v.findViewById(R.id.btnSkip).setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
			    current++;
			    displayWord(false);
	    	}
	    });

	    if (LearnWords.isTablet) {
	    	v.findViewById(R.id.layoutTitle).setVisibility(View.VISIBLE);
	    	title = (TextView)v.findViewById(R.id.title);

	    	v.findViewById(R.id.btnLearnFinish).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					actionFinishLearn();
				}
			});
	    }

		SharedPreferences preferences = getActivity().getSharedPreferences(getActivity().getPackageName() + "_preferences", Context.MODE_PRIVATE);
	    systemSounds = preferences.getBoolean("systemSounds", true);

	    setup();

	    InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    	in.toggleSoftInput(0, 0);
	    userText.requestFocus();

	    // The watcher is added after setup(), so the initial setText("") does not pass through it.
	    userText.addTextChangedListener(textWatcher);
        return v;
    }

	@Override
	public void actionFinishLearn() {
		finish();
	}

	/**
	 * Loads the words on first start, otherwise restores the current word.
	 */
	public void setup() {
		// Если список слов ещё не был инициализирован
		if (wordsList == null) {
			wordsList = new ArrayList<Word>();
			SQLiteDatabase database = DatabaseHelper.getReadableDatabase();
			if (database != null) {
				StringBuilder sql = new StringBuilder();
				// A wordbookID of "0" takes every word with level 0; any other value names a
				// per-wordbook table and orders by level first.
				if (wordbookID.equals("0")) {
					sql.append("SELECT _id, label, lang1_word, transcription, lang1_class, lang2_word, 0 ");
					sql.append("FROM words ");
					sql.append("ORDER BY random()");
				} else {
					sql.append("SELECT t1._id, t1.label, t1.lang1_word, t1.transcription, t1.lang1_class, t1.lang2_word, t2.level ");
					sql.append("FROM words t1 JOIN wordbook_");
					sql.append(wordbookID);
					sql.append(" t2 ON t1._id = t2.word_id ");
					sql.append("WHERE t1.label <> 'user' ");
	        		sql.append("ORDER BY level, random()");
				}

				ArrayList<Word> data = new ArrayList<Word>();
				Cursor result = database.rawQuery(sql.toString(), null);
				// On an empty result moveToFirst fails and isAfterLast is true, so the loop is
				// skipped and training finishes at once.
				result.moveToFirst();
				while (!result.isAfterLast()) {
					// В столбце 5 лежит слово на родном языке в нескольких словарных значениях,
					// если их больше шести, берём только первые шесть
					String[] lang2arr = result.getString(5).split("\n");
					// Example: eight meanings become the first six joined by "\n", with no
					// trailing newline.
					if (lang2arr.length > 6) {
						StringBuilder sb = new StringBuilder();
						for (int i=0; i<5; i++) {
							sb.append(lang2arr[i]).append("\n");
						}
						sb.append(lang2arr[5]);
						data.add(new Word(result.getString(0), result.getString(1), result.getString(2), result.getString(3), result.getString(4), sb.toString(), result.getInt(6)));
					} else {
						data.add(new Word(result.getString(0), result.getString(1), result.getString(2), result.getString(3), result.getString(4), result.getString(5), result.getInt(6)));
					}

					result.moveToNext();
				}

				result.close();

				// Переносим слова в коллекцию, пропуская дубликаты с одинаковым хешем
				SparseIntArray hashList = new SparseIntArray();
				for (Word item : data) {
					// The first word with a given hash wins, so the query order decides which
					// duplicate is kept.
					if (hashList.indexOfKey(item.hash) < 0) {
						wordsList.add(item);
						hashList.put(item.hash, 0);
					}
				}

				database.close();
			}

			// If the database is null, wordsList stays empty and displayWord finishes at once.
			displayWord(false);
		} else {
			displayWord(true);
		}
	}

	/**
	 * With isRotation true, the mask and the error count of the current word are kept and only
	 * redrawn.
	 */
	final void displayWord(boolean isRotation) {
		// Проверка на окончание тренировки.
		if (current == wordsList.size()) {
			finish();
		} else {
			if (title != null) {
				// Tablets show the title inside the fragment; otherwise it is sent to the activity
				// as a "title" action.
				title.setText(String.format(getString(R.string.title_learn), current+1, wordsList.size()));
			} else {
				Bundle data = new Bundle();
	        	data.putString("action", "title");
	        	data.putString("title", String.format(getString(R.string.title_learn), current+1, wordsList.size()));
	        	actionListener.OnAction(data);
			}

			exerciseText.setText(wordsList.get(current).lang2Word);

			if (!isRotation) {
				userText.setText("");

				// Spaces stay visible and every other character becomes '*', e.g. "ice cream"
				// gives "*** *****".
				userInput = new char[wordsList.get(current).lang1Word.length()];
				for (int i=0; i<userInput.length; i++) {
					if (wordsList.get(current).lang1Word.charAt(i) == ' ') {
						userInput[i] = ' ';
					} else {
						userInput[i] = '*';
					}
				}

				// Each new word starts with five allowed errors.
				errorsCount = 5;
			}

			userTextVisible.setText(new String(userInput));
			errorsLeft.setText(String.format(getString(R.string.label_errors_left), errorsCount));

			correctAnswerText = wordsList.get(current).lang1Word;
		}
	}

	/**
	 * Reveals all occurrences of the typed character or counts an error.
	 * @param ch typed character
	 */
	private void checkResult(char ch) {
		boolean revealed = false;

    	// Производим поиск буквы как на нижнем, так и на верхнем регистре

    	int index = -1;
    	char testChar = Character.toLowerCase(ch);
    	// Both cases are searched, so typing 'A' reveals every 'a' and 'A' in the answer.
    	while ((index = correctAnswerText.indexOf(testChar, index + 1)) != -1) {
    		userInput[index] = correctAnswerText.charAt(index);
    		revealed = true;
    	}

    	index = -1;
    	testChar = Character.toUpperCase(testChar);
    	while ((index = correctAnswerText.indexOf(testChar, index + 1)) != -1) {
    		userInput[index] = correctAnswerText.charAt(index);
    		revealed = true;
    	}

    	if (revealed) {
    		userTextVisible.setText(new String(userInput));
    	} else {
    		errorsCount--;
    		errorsLeft.setText(String.format(getString(R.string.label_errors_left), errorsCount));
    	}

    	// On the last error the word is recorded with 0 and the answer is shown; current advances
    	// only when the dialog button is pressed.
    	if (errorsCount == 0) {
    		Stat.updateWordStat(wordsList.get(current), wordbookID, 0);

    		if (systemSounds) {
    			Util.playSound(getActivity(), false);
    		}

    		showAlertDialog(DIALOG_ERROR);
    		totalError++;
    		return;
    	}

    	// revealed is reused here to mean that a '*' is still hidden; when none is left the word
    	// is complete.
    	revealed = false;
    	for (int i=0; i<userInput.length; i++) {
    		if (userInput[i] == '*') {
    			revealed = true;
    			break;
    		}
    	}

    	if (!revealed) {
    		if (systemSounds) {
    			Util.playSound(getActivity(), true);
    		}

    		totalCorrect++;
    		Stat.updateWordStat(wordsList.get(current), wordbookID, 1);
    		current++;
    		displayWord(false);
    	}
	}

	/** Finish training sequence. Hides the keyboard and shows the statistics dialog. */
	public void finish() {
		InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		in.hideSoftInputFromWindow(userText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		showAlertDialog(DIALOG_FINISH);
	}

	/**
	 * Display dialog boxes - information boxes.
	 * A dialog is shown only if one with the same id is not already displayed.
	 * @param id Dialog ID
	 */
	private void showAlertDialog(int id) {
		// The dialog id is used as its tag, so a dialog of the same kind is never shown twice.
		if (getFragmentManager().findFragmentByTag(String.valueOf(id)) == null) {
			AlertDialogFragment.newInstance(id).show(getFragmentManager(), String.valueOf(id));
		}
	}

	/**
	 * Finish and error dialogs of the training.
	 */
	public static class AlertDialogFragment extends DialogFragment {

		public static AlertDialogFragment newInstance(int id) {
			AlertDialogFragment frag = new AlertDialogFragment();
			Bundle args = new Bundle();
			args.putInt("id", id);
			frag.setArguments(args);
			// Dialog close possible only by button click
			frag.setCancelable(false);

			return frag;
		}

	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        int id = getArguments().getInt("id");

	        // Parent LearnFour fragment
	        final LearnFour fragment = (LearnFour) getFragmentManager().findFragmentByTag(TAG);

	        AlertDialog dialog = null;
    		switch (id) {
    	    case DIALOG_FINISH:
    	    	dialog = new AlertDialog.Builder(getActivity())
    	            .setTitle(R.string.dialog_finish)
    	    		.setMessage(String.format(getString(R.string.dialog_finish_text), fragment.totalCorrect, fragment.totalError))
    	            .setPositiveButton(R.string.btn_finish,
    	                new DialogInterface.OnClickListener() {
    	                    public void onClick(DialogInterface dialog, int whichButton) {
    	                    	Bundle data = new Bundle();
    							data.putString("action", "update_stat");
    							// The activity is asked to update statistics before the back press
    							// leaves the training.
    							fragment.actionListener.OnAction(data);

    	                    	getActivity().onBackPressed();
    	                    }
    	                }
    	            )
    	            .create();
    	    	break;

    	    case DIALOG_ERROR:
    	    	dialog = new AlertDialog.Builder(getActivity())
	    	        .setTitle(R.string.dialog_error)
	    	        .setMessage(String.format(getString(R.string.dialog_error_text), fragment.wordsList.get(fragment.current).lang1Word))
	    	        .setPositiveButton(R.string.btn_continue,
	    	            new DialogInterface.OnClickListener() {
	    	                public void onClick(DialogInterface dialog, int whichButton) {
	    	                	// Advancing here may reach the end of the list, in which case
	    	                	// displayWord shows the finish dialog.
	    	                	fragment.current++;
	    	                	fragment.displayWord(false);
	    	                }
	    	            }
	    	        )
	    	        .create();
    	    	break;
    	    }

	        return dialog;
	    }
	}

	//-------------------------------------------------------------------------
	// Private Variables
	//-------------------------------------------------------------------------

	/** List of words for learn {@link ArrayList} well <code>Word</code> */
	private ArrayList<Word> wordsList;

	/** Errors left for the current word */
	private int errorsCount;

	/** Symbols to be entered by the user {@link String}*/
	private String correctAnswerText;

	/** Текущий номер тренируемого слова */
	int current;

	/**
	 * This is set in onAttach; the hosting activity must implement OnActionListener.
	 */
	OnActionListener actionListener;

	private int totalCorrect;
	private int totalError;

	/** Входной парамер - номер тренируемого модуля, для которого мы выводим слова */
	private String wordbookID;

	/** Символы, которые ввёл пользователь и которые следует отобразить */
	private char[] userInput;

	private boolean systemSounds;

	//-------------------------------------------------------------------------
	// Public Interface
	//-------------------------------------------------------------------------

	public interface OnActionListener {
		public void OnAction(Bundle data);
	}
}
