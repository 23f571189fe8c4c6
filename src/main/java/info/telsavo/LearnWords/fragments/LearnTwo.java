/*
 * A multiple-choice vocabulary quiz: it loads words from SQLite, either every word or those joined
 * to one wordbook table, and drops duplicate rows by hash. For each word it shows the lang2 text
 * and five lang1 choices. Picking a row enables Confirm, which checks the chosen id against the
 * current word, records a stat, and either moves on or opens an error dialog whose button moves
 * on. The index `current` is shared by the skip button, the confirm handler and the dialogs; once
 * it reaches the list size, a finish dialog reports the totals, tells the host activity to update
 * stats and goes back. The host activity must implement OnActionListener.
 */
package info.telsavo.LearnWords.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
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
import java.util.Collections;
import java.util.Random;

public class LearnTwo extends Fragment implements ILearn
{
  /**
   * AlertDialogFragment looks this fragment up under this tag, so the fragment must be added to
   * the manager with it.
   */
  public static final String TAG = "LearnTwo";

  /**
   * These ids are also used as the dialog fragments' tags in showAlertDialog, so they must stay
   * distinct.
   */
  private static final int DIALOG_FINISH = 0;
  private static final int DIALOG_ERROR = 1;

  OnActionListener actionListener;
  /**
   * Index into wordsList of the word on screen; a value equal to wordsList.size() means the quiz
   * is over.
   */
  int current;
  private View layoutContent;
  private LinearLayout layoutAnswers;
  private ImageButton btnPlay;
  private Button btnConfirm;
  private TextView word;
  private TextView wordClass;
  private TextView title;
  @SuppressWarnings("FieldCanBeLocal")
  private MediaPlayer player;
  private File tempMp3;
  private ArrayList<Word> wordsList;
  /**
   * Pool of wrong choices, filled only when wordsList has fewer than five distinct lang1 words.
   */
  private ArrayList<Word> randomWordsList;
  /**
   * Choices currently shown, in display order; each row's tag is its index here.
   */
  private ArrayList<Word> answers;
  private String answerID;
  private String wordbookID;
  /**
   * Index into answers of the selected row, also used by playSound.
   */
  private int currentAnswer;
  private int totalCorrect;
  private int totalError;
  private int uniqueWords;
  private boolean systemSounds;

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);

    try
    {
      actionListener = (OnActionListener) activity;
    }
    catch (ClassCastException e)
    {
      throw new ClassCastException("Parent must implement On...SelectedListener");
    }

    // Fields survive a configuration change, so setup sees wordsList already filled and only
    // redraws the current word instead of querying again.
    setRetainInstance(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // "0" selects all words; any other value is appended to the name of the wordbook table in
    // setup.
    wordbookID = getArguments().getString("wordbookID");

    View v = inflater.inflate(R.layout.learn_two, container, false);
    // make the page clickable without a listener
    v.findViewById(R.id.page).setOnClickListener(null);

    layoutContent = v;

    layoutAnswers = (LinearLayout) v.findViewById(R.id.layoutAnswers);
    word = (TextView) v.findViewById(R.id.word);
    wordClass = (TextView) v.findViewById(R.id.wordClass);

    btnConfirm = (Button) v.findViewById(R.id.btnConfirm);
    btnConfirm.setOnTouchListener(Util.btnTouchListener);
    btnConfirm.setOnClickListener(confirmClick);

    Button skip = (Button) v.findViewById(R.id.btnSkip);

    skip.setOnTouchListener(Util.btnTouchListener);
    skip.setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        current++;
        displayWord();
      }
    });

    btnPlay = (ImageButton) v.findViewById(R.id.btnPlay);
    btnPlay.setOnTouchListener(Util.playTouchListener);
    btnPlay.setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        playSound();
      }
    });

    // On tablets the title and finish button live inside this fragment; elsewhere title stays null
    // and displayWord sends the title text to the host instead.
    if (LearnWords.isTablet)
    {
      title = (TextView) v.findViewById(R.id.title);
      title.setVisibility(View.VISIBLE);

      v.findViewById(R.id.btnLearnFinish).setVisibility(View.VISIBLE);
      v.findViewById(R.id.btnLearnFinish).setOnClickListener(new OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          actionFinishLearn();
        }
      });
    }

    SharedPreferences prefs = getActivity().getSharedPreferences(getActivity().getPackageName() + "_preferences", Activity.MODE_PRIVATE);
    // Defaults to true when the preference has never been set; it gates the right/wrong sounds in
    // confirmClick.
    systemSounds = prefs.getBoolean("systemSounds", true);

    setup();
    return v;
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();

    // Removes the last sound file extracted by playSound.
    if (tempMp3 != null)
    {
      tempMp3.delete();
      tempMp3 = null;
    }
  }

  @Override
  public void actionFinishLearn()
  {
    showAlertDialog(DIALOG_FINISH);
  }

  public void setup()
  {
    // Queries run only on the first call for this retained instance.
    if (wordsList == null)
    {
      wordsList = new ArrayList<Word>();
      randomWordsList = new ArrayList<Word>();

      StringBuilder sql = new StringBuilder();
      SQLiteDatabase database = DatabaseHelper.getReadableDatabase();

      if (database != null)
      {
        if (wordbookID.equals("0"))
        {
          sql.append("SELECT _id, label, lang1_word, transcription, lang1_class, lang2_word, 0 ");
          sql.append("FROM words ");
          sql.append("ORDER BY random()");
        }
        else
        {
          sql.append("SELECT t1._id, t1.label, t1.lang1_word, t1.transcription, t1.lang1_class, t1.lang2_word, t2.level ");
          sql.append("FROM words t1 JOIN wordbook_").append(wordbookID);
          sql.append(" t2 ON t1._id = t2.word_id ");
          // Lower levels come first and order is random within a level, so the least-learned words
          // are asked first.
          sql.append("ORDER BY level, random()");
        }

        ArrayList<Word> data = new ArrayList<Word>();
        Cursor result = database.rawQuery(sql.toString(), null);

        result.moveToFirst();
        while (!result.isAfterLast())
        {
          data.add(new Word(result.getString(0), result.getString(1), result.getString(2), result.getString(3), result.getString(4), result.getString(5), result.getInt(6)));
          result.moveToNext();
        }

        result.close();

        //remove same words
        SparseIntArray hashList = new SparseIntArray();
        ArrayList<String> uniqueWordList = new ArrayList<String>();

        for (Word item : data)
        {
          if (hashList.indexOfKey(item.hash) < 0)
          {
            wordsList.add(item);
            hashList.put(item.hash, 0);
            
            if(!uniqueWordList.contains(item.lang1Word))
            {
              uniqueWordList.add(item.lang1Word);
            }
          }
        }

        uniqueWords = uniqueWordList.size();

        // With fewer than five distinct lang1 words the list cannot supply five different choices,
        // so up to 250 random words are loaded as distractors.
        if (uniqueWords < 5)
        {
          sql = new StringBuilder();

          sql.append("SELECT _id, label, lang1_word, transcription, lang1_class, lang2_word, 0 ");
          sql.append("FROM words ");
          sql.append("ORDER BY random()");
          sql.append("LIMIT 250 ");

          result = database.rawQuery(sql.toString(), null);

          result.moveToFirst();
          while (!result.isAfterLast())
          {
            randomWordsList.add(new Word(result.getString(0), result.getString(1), result.getString(2), result.getString(3), result.getString(4), result.getString(5), result.getInt(6)));
            result.moveToNext();
          }

          result.close();
        }

        database.close();
      }
    }

    displayWord();
  }

  final void displayWord()
  {
    // An empty word list also ends here at once, since current 0 equals size 0.
    if (current == wordsList.size())
    {
      showAlertDialog(DIALOG_FINISH);
    }
    else
    {
      ((ScrollView) layoutContent.findViewById(R.id.layoutScroll)).scrollTo(0, 0);

      // Confirm and play stay dimmed and disabled until a row is chosen in rowClickListener.
      btnConfirm.getBackground().setAlpha(128);
      btnConfirm.setTextColor(Color.parseColor("#88FFFFFF"));
      btnConfirm.setEnabled(false);

      btnPlay.setAlpha(128);
      btnPlay.setEnabled(false);

      if (title != null)
      {
        title.setText(String.format(getString(R.string.title_learn), current + 1, wordsList.size()));
      }
      else
      {
        Bundle data = new Bundle();
        data.putString("action", "title");
        data.putString("title", String.format(getString(R.string.title_learn), (current + 1), wordsList.size()));
        actionListener.OnAction(data);
      }

      word.setText(wordsList.get(current).lang2Word);
      wordClass.setText(wordsList.get(current).lang1Class);

      int rnd;
      answers = new ArrayList<Word>();

      //Populate answers

      Random r = new Random();
      // The correct word goes in first; random picks are then added only if their lang1 text is
      // new, until five distinct texts are shown.
      answers.add(wordsList.get(current));
      ArrayList<String> uniqueWordList = new ArrayList<String>();
      uniqueWordList.add(wordsList.get(current).lang1Word);

      // Example: with uniqueWords exactly 5, the loop keeps drawing random indices until it has
      // hit all four other distinct words.
      if (uniqueWords >= 5)
      {
        while (uniqueWordList.size() < 5)
        {
          rnd = r.nextInt(wordsList.size());

          if(!uniqueWordList.contains(wordsList.get(rnd).lang1Word))
          {
            uniqueWordList.add(wordsList.get(rnd).lang1Word);
            answers.add(wordsList.get(rnd));
          }
        }
      }
      else
      {
        while (uniqueWordList.size() < 5)
        {
          rnd = r.nextInt(randomWordsList.size());

          if(!uniqueWordList.contains(randomWordsList.get(rnd).lang1Word))
          {
            uniqueWordList.add(randomWordsList.get(rnd).lang1Word);
            answers.add(randomWordsList.get(rnd));
          }
        }
      }

      // Shuffling keeps the correct choice from always being first; the tags below are set after
      // the shuffle, so they match the display order.
      Collections.shuffle(answers);

      layoutAnswers.removeAllViews();

      int i = 0;
      for (Word item : answers)
      {
        View view = getActivity().getLayoutInflater().inflate(R.layout.answer_item, null);
        ((TextView) view.findViewById(R.id.text)).setText(item.lang1Word);
        view.setTag(i);
        view.setOnTouchListener(rowTouchListener);
        view.setOnClickListener(rowClickListener);
        layoutAnswers.addView(view);

        i++;
      }
    }
  }

  private void playSound()
  {
    try
    {
      if (tempMp3 != null)
      {
        tempMp3.delete();
        tempMp3 = null;
      }

      // Each play writes to a new temp file in the cache dir after deleting the previous one, so
      // at most one file is kept; onDestroy removes the last one.
      tempMp3 = File.createTempFile("sound", null, getActivity().getCacheDir());
      // Plays the sound of the selected choice, not of the word being asked.
      Util.extractSound(answers.get(currentAnswer).id, tempMp3);

      FileInputStream fis = new FileInputStream(tempMp3);

      player = new MediaPlayer();
      player.setDataSource(fis.getFD());
      // The player releases itself when playback ends.
      player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
      {
        @Override
        public void onCompletion(MediaPlayer mp)
        {
          mp.release();
        }
      });
      player.prepare();
      player.start();
      fis.close();
    }
    catch (IOException ignored)
    {
    }
  }

  public void finish()
  {
    showAlertDialog(DIALOG_FINISH);
  }

  @SuppressWarnings("ConstantConditions")
  private void showAlertDialog(int id)
  {
    // Skips showing a dialog when one with the same id is already attached, so a double tap on
    // finish does not stack two dialogs.
    if (getFragmentManager().findFragmentByTag(String.valueOf(id)) == null)
    {
      AlertDialogFragment.newInstance(id).show(getFragmentManager(), String.valueOf(id));
    }
  }

  // Click Listeners

  private OnClickListener rowClickListener = new OnClickListener()
  {
    public void onClick(View v)
    {
      // Clears every check mark so that only the tapped row shows one.
      for (int i = 0; i < layoutAnswers.getChildCount(); i++)
      {
        layoutAnswers.getChildAt(i).findViewById(R.id.check).setVisibility(View.GONE);
      }

      v.findViewById(R.id.check).setVisibility(View.VISIBLE);

      // The tag was set from the row's position in answers in displayWord.
      currentAnswer = Integer.parseInt(v.getTag().toString());
      answerID = answers.get(currentAnswer).id;

      btnConfirm.getBackground().setAlpha(255);
      btnConfirm.setTextColor(Color.WHITE);
      btnConfirm.setEnabled(true);

      // Choices labelled "user" keep play disabled; all other labels enable it.
      if (answers.get(currentAnswer).label.equals("user"))
      {
        btnPlay.setAlpha(128);
        btnPlay.setEnabled(false);
      }
      else
      {
        btnPlay.setAlpha(255);
        btnPlay.setEnabled(true);
      }
    }
  };

  private View.OnTouchListener rowTouchListener = new View.OnTouchListener()
  {
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
      TextView text = (TextView) v.findViewById(R.id.text);

      // Only changes colours while pressed; returning false lets the click listener still receive
      // the tap.
      if (event.getAction() == MotionEvent.ACTION_DOWN)
      {
        v.setBackgroundColor(getResources().getColor(R.color.row_pressed));
        text.setTextColor(Color.WHITE);
      }

      if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
      {
        text.setTextColor(Color.BLACK);
        v.setBackgroundColor(Color.WHITE);
      }

      return false;
    }
  };

  private OnClickListener confirmClick = new OnClickListener()
  {
    public void onClick(View v)
    {
      // The check compares ids, so a different word that shares the same lang1 text still counts
      // as wrong.
      if (wordsList.get(current).id.equals(answerID))
      {
        if (systemSounds)
        {
          Util.playSound(getActivity(), true);
        }

        totalCorrect++;
        // 1 records a correct answer and 0 a wrong one.
        Stat.updateWordStat(wordsList.get(current), wordbookID, 1);
        current++;

        displayWord();
      }
      else
      {
        if (systemSounds)
        {
          Util.playSound(getActivity(), false);
        }

        Stat.updateWordStat(wordsList.get(current), wordbookID, 0);
        // current is not advanced here; the error dialog's continue button advances it, so the
        // word stays on screen until the dialog is dismissed.
        showAlertDialog(DIALOG_ERROR);
        totalError++;
      }
    }
  };

  // Dialog Alerts

  public static class AlertDialogFragment extends DialogFragment
  {
    /**
     * The id is kept in the arguments so the dialog can rebuild itself after recreation; making it
     * non-cancelable forces the user to press its button.
     */
    public static AlertDialogFragment newInstance(int id)
    {
      AlertDialogFragment frag = new AlertDialogFragment();
      Bundle args = new Bundle();
      args.putInt("id", id);
      frag.setArguments(args);
      frag.setCancelable(false);

      return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
      int id = getArguments().getInt("id");
      AlertDialog dialog = null;

      // Finds the quiz fragment by its TAG, so the dialogs can read and advance its counters and
      // index.
      final LearnTwo fragment = (LearnTwo) getFragmentManager().findFragmentByTag(TAG);

      switch (id)
      {
        case DIALOG_FINISH:
          //noinspection ConstantConditions
          dialog = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.dialog_finish)
            .setMessage(String.format(getString(R.string.dialog_finish_text), fragment.totalCorrect, fragment.totalError))
            .setPositiveButton(R.string.btn_finish, new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int whichButton)
              {
                Bundle data = new Bundle();
                data.putString("action", "update_stat");
                // Asks the host to refresh its stats and then leaves the quiz through the back
                // action.
                fragment.actionListener.OnAction(data);

                getActivity().onBackPressed();
              }
            })
            .create();

          break;

        case DIALOG_ERROR:
          //noinspection ConstantConditions
          dialog = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.dialog_error)
            .setMessage(String.format(getString(R.string.dialog_error_text), fragment.wordsList.get(fragment.current).lang1Word))
            .setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int which)
              {
                // Moves past the missed word; displayWord opens the finish dialog if it was the
                // last one.
                fragment.current++;
                fragment.displayWord();
              }
            })
            .create();

          break;
      }

      return dialog;
    }
  }

  // Container Activity must implement this interface
  public interface OnActionListener
  {
    void OnAction(Bundle data);
  }
}
