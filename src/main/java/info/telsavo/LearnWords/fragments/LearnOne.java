/*
 * A multiple-choice vocabulary quiz screen. It loads a wordbook's words from the SQLite database,
 * or every word when the wordbook ID is "0", shows one word at a time and offers five
 * translations: the right one and four with different translations, drawn from the same list or,
 * for small wordbooks, from a pool of random database words. Choosing a row enables Confirm, and
 * confirming records a per-word statistic through Stat. A right answer then advances, while a
 * wrong one opens an error dialog whose Continue button advances. The index `current`, the word
 * lists, the shown answers and the chosen answer ID are shared by these steps, and the retained
 * instance keeps them across recreation; when the index reaches the end of the list, a finish
 * dialog shows the totals and asks the host to update statistics.
 */
package info.telsavo.LearnWords.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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

public class LearnOne extends Fragment implements ILearn {
    /**
     * Host activity, assigned in onAttach; it receives the title on non-tablet layouts and the
     * "update_stat" request from the finish dialog.
     */
    OnActionListener actionListener;

    /**
     * Each Bundle carries an "action" key, either "title" with a "title" extra or "update_stat"
     * with no extras.
     */
    public interface OnActionListener {
        void OnAction(Bundle data);
    }

    /**
     * The dialogs find this fragment by this tag, so the host has to add it under "LearnOne" for
     * them to work.
     */
    public final static String TAG = "LearnOne";
    /**
     * Dialog IDs also serve as fragment-manager tags through String.valueOf, so the finish dialog
     * is tagged "0" and the error dialog "1".
     */
    private final static int DIALOG_FINISH = 0;
    private final static int DIALOG_ERROR = 1;

    private View layoutContent;
    private TextView title;
    private LinearLayout layoutAnswers;
    private TextView word;
    private TextView wordClass;
    private ImageButton btnPlay;
    private Button btnConfirm;

    /**
     * Cache file holding the sound extracted for the last Play; it is replaced on each play and
     * deleted in onDestroy.
     */
    private File tempMp3;
    private MediaPlayer player;

    private String wordbookID;
    /**
     * Quiz words after duplicate removal, in query order; `current` indexes into it.
     */
    private ArrayList<Word> wordsList;
    /**
     * Extra pool for building answer rows, filled only when the wordbook has fewer than five
     * distinct translations.
     */
    private ArrayList<Word> randomWordsList;
    /**
     * The five words shown as answer rows, in shuffled order; a row's tag is its index here.
     */
    private ArrayList<Word> answers;

    /**
     * Number of distinct lang2Word values in wordsList; five are needed for five different
     * answers, so this picks the source list for the other rows.
     */
    private int uniqueWords;
    /**
     * ID of the Word behind the selected row, compared with the current word's ID when Confirm is
     * pressed.
     */
    private String answerID;
    private boolean systemSounds;
    /**
     * Package-private so AlertDialogFragment can advance it after the error dialog.
     */
    int current;
    private int totalCorrect;
    private int totalError;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement OnActionListener fails here with a ClassCastException
            // instead of later, when an action is sent.
            actionListener = (OnActionListener)activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException("Parent must implement On...SelectedListener");
        }
        // Retaining the instance keeps wordsList, current and both totals across configuration
        // changes, which is why setup only queries when wordsList is null.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must contain "wordbookID"; the value "0" selects every word instead of one
        // wordbook table.
        wordbookID = getArguments().getString("wordbookID");
        View v = inflater.inflate(R.layout.learn_one, container, false);
        // Setting even a null click listener makes the page clickable, so touches on empty parts
        // of it do not reach views underneath.
        v.findViewById(R.id.page).setOnClickListener(null);
        layoutContent = v;
        layoutAnswers = v.findViewById(R.id.layoutAnswers);
        word = v.findViewById(R.id.word);
        wordClass = v.findViewById(R.id.wordClass);
        btnConfirm = v.findViewById(R.id.btnConfirm);
        btnConfirm.setOnTouchListener(Util.btnTouchListener);
        btnConfirm.setOnClickListener(confirmClick);
        v.findViewById(R.id.btnSkip).setOnTouchListener(Util.btnTouchListener);
        // Skip moves on without recording a statistic or counting an error; skipping the last word
        // leads to the finish dialog.
        v.findViewById(R.id.btnSkip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current++;
                displayWord();
            }
        });
        btnPlay = v.findViewById(R.id.btnPlay);
        btnPlay.setOnTouchListener(Util.playTouchListener);
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playSound();
            }
        });

        // Tablets show the title and a Finish button inside the fragment; on other layouts title
        // stays null and displayWord sends the title to the host.
        if (LearnWords.isTablet) {
            title = v.findViewById(R.id.title);
            title.setVisibility(View.VISIBLE);
            v.findViewById(R.id.btnLearnFinish).setVisibility(View.VISIBLE);
            v.findViewById(R.id.btnLearnFinish).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actionFinishLearn();
                }
            });
        }

        // Reads the app's default preferences file; feedback sounds are on unless the
        // "systemSounds" preference is false.
        systemSounds = getActivity().getSharedPreferences(getActivity().getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getBoolean("systemSounds", true);
        // setup runs on every view creation, but after the first load it only redraws the current
        // word into the new views.
        setup();
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //delete temporary sound files
        if (tempMp3 != null) {
            tempMp3.delete();
            tempMp3 = null;
        }
    }

    @Override
    public void actionFinishLearn() {
        showAlertDialog(DIALOG_FINISH);
    }

    public void setup() {
        // wordsList is non-null after the first load, so a recreated view reuses the words, order
        // and progress already in memory.
        if (wordsList == null) {
            wordsList = new ArrayList<>();
            randomWordsList = new ArrayList<>();
            SQLiteDatabase database = DatabaseHelper.getReadableDatabase();
            if (database != null) {
                StringBuilder sql = new StringBuilder();
                // For all words the level column is a literal 0 and order is fully random; for a
                // wordbook, rows come from its own wordbook_<id> table, lowest level first and
                // shuffled within each level.
                if (wordbookID.equals("0")) {
                    sql.append("SELECT _id, label, lang1_word, transcription, lang1_class, lang2_word, 0 ");
                    sql.append("FROM words ");
                    sql.append("ORDER BY random()");
                }
                else {
                    sql.append("SELECT t1._id, t1.label, t1.lang1_word, t1.transcription, t1.lang1_class, t1.lang2_word, t2.level ");
                    sql.append("FROM words t1 JOIN wordbook_").append(wordbookID);
                    sql.append(" t2 ON t1._id = t2.word_id ");
                    sql.append("ORDER BY level, random()");
                }
                ArrayList<Word> data = new ArrayList<>();

                Cursor result = database.rawQuery(sql.toString(), null);
                for (result.moveToFirst(); !result.isAfterLast(); result.moveToNext()) {
                    // Columns map to the Word constructor in order: id, label, first-language
                    // word, transcription, word class, translation and level.
                    data.add(new Word(result.getString(0), result.getString(1), result.getString(2),
                            result.getString(3), result.getString(4), result.getString(5), result.getInt(6)));
                }
                result.close();
                //removing duplicates
                SparseIntArray hashList = new SparseIntArray();
                ArrayList<String> uniqueWordList = new ArrayList<>();
                for (Word item : data) {
                    // Only the first row with a given Word.hash is kept, so rows hashed 7, 9, 7
                    // give two quiz words; distinct translations are counted over kept rows only.
                    if (hashList.indexOfKey(item.hash) < 0) {
                        wordsList.add(item);
                        hashList.put(item.hash, 0);
                        if (!uniqueWordList.contains(item.lang2Word)) {
                            uniqueWordList.add(item.lang2Word);
                        }
                    }
                }
                uniqueWords = uniqueWordList.size();
                //in case of a small wordbook - populate it with random words
                if (uniqueWords < 5) {
                    sql = new StringBuilder();
                    sql.append("SELECT _id, label, lang1_word, transcription, lang1_class, lang2_word, 0 ");
                    sql.append("FROM words ");
                    sql.append("ORDER BY random()");
                    sql.append("LIMIT 250 ");
                    result = database.rawQuery(sql.toString(), null);
                    for (result.moveToFirst(); !result.isAfterLast(); result.moveToNext()) {
                        randomWordsList.add(new Word(result.getString(0), result.getString(1), result.getString(2),
                                result.getString(3), result.getString(4), result.getString(5), result.getInt(6)));
                    }
                    result.close();
                }
                // The database is closed after both queries; no cursor is used after this point.
                database.close();
            }
        }
        // Runs on both the first load and later calls, so the screen always shows the word at
        // `current`.
        displayWord();
    }

    final void displayWord() {
        // An index equal to the list size means all words are done; an empty result shows the
        // finish dialog at once.
        if (current == wordsList.size())
            showAlertDialog(DIALOG_FINISH);
        else {
            ((ScrollView)layoutContent.findViewById(R.id.layoutScroll)).scrollTo(0, 0);
            // Confirm stays dimmed and disabled until a row is chosen, so the previous word's
            // answerID cannot be confirmed for a new word.
            btnConfirm.getBackground().setAlpha(128);
            btnConfirm.setTextColor(Color.parseColor("#88FFFFFF"));
            btnConfirm.setEnabled(false);
            // Play is dimmed and disabled for words labelled "user" and fully enabled for any
            // other label.
            if (wordsList.get(current).label.equals("user")) {
                btnPlay.setAlpha(128);
                btnPlay.setEnabled(false);
            }
            else {
                btnPlay.setAlpha(255);
                btnPlay.setEnabled(true);
            }
            //title
            if (title != null)
                title.setText(String.format(getString(R.string.title_learn), current+1, wordsList.size()));
            else {
                // For the third of twenty words, the title format receives 3 and 20, because
                // current is zero-based.
                Bundle data = new Bundle();
                data.putString("action", "title");
                data.putString("title", String.format(getString(R.string.title_learn), current+1, wordsList.size()));
                actionListener.OnAction(data);
            }
            //word
            word.setText(wordsList.get(current).lang1Word);
            wordClass.setText(wordsList.get(current).lang1Class);
            //random answers
            Random r = new Random();
            answers = new ArrayList<>();
            // The current word is always one of the answers; words whose translation is already
            // present are skipped, so all five rows show different translations.
            answers.add(wordsList.get(current));
            ArrayList<String> uniqueWordList = new ArrayList<>();
            uniqueWordList.add(wordsList.get(current).lang2Word);
            if (uniqueWords >= 5) {
                while (uniqueWordList.size() < 5) {
                    int n = r.nextInt(wordsList.size());
                    if (!uniqueWordList.contains(wordsList.get(n).lang2Word)) {
                        uniqueWordList.add(wordsList.get(n).lang2Word);
                        answers.add(wordsList.get(n));
                    }
                }
            }
            else {
                while (uniqueWordList.size() < 5) {
                    int n = r.nextInt(randomWordsList.size());
                    if (!uniqueWordList.contains(randomWordsList.get(n).lang2Word)) {
                        uniqueWordList.add(randomWordsList.get(n).lang2Word);
                        answers.add(randomWordsList.get(n));
                    }
                }
            }
            //mix answers
            Collections.shuffle(answers);

            // Rows are rebuilt for each word, and each tag is the row's position in the shuffled
            // answers list, which rowClickListener uses to find the chosen Word.
            layoutAnswers.removeAllViews();
            int n = 0;
            for (Word item : answers) {
                View view = getActivity().getLayoutInflater().inflate(R.layout.answer_item, null);
                ((TextView)view.findViewById(R.id.text)).setText(item.lang2Word);
                view.setTag(n++);
                view.setOnTouchListener(rowTouchListener);
                view.setOnClickListener(rowClickListener);
                layoutAnswers.addView(view);
            }
        }
    }

    /**
     * Extracts the current word's sound by its ID into a fresh cache file, deleting the previous
     * one first, then plays it through a new MediaPlayer that releases itself on completion; an
     * IOException skips playback and leaves the screen unchanged.
     */
    private void playSound() {
        try {
            //delete sound file used previously
            if (tempMp3 != null) {
                tempMp3.delete();
                tempMp3 = null;
            }
            //extract to temp file
            tempMp3 = File.createTempFile("sound", null, getActivity().getCacheDir());
            Util.extractSound(wordsList.get(current).id, tempMp3);
            FileInputStream fis = new FileInputStream(tempMp3);

            player = new MediaPlayer();
            // The player reads from the open file descriptor, so the stream stays open until
            // prepare and start have run.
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
        }
        catch (IOException e) {}
    }

    /**
     * Same action as actionFinishLearn, for callers outside this fragment.
     */
    public void finish() {
        showAlertDialog(DIALOG_FINISH);
    }

    //*****************************************************************************************************//
    //************************************************* listeners *****************************************//
    //*****************************************************************************************************//
    private View.OnClickListener rowClickListener = new View.OnClickListener() {
        // Hides every check mark, shows the one on the tapped row, stores that row's Word ID and
        // enables Confirm; tapping another row simply moves the selection.
        @Override
        public void onClick(View v) {
            //clear answer selection
            for (int i = 0; i < layoutAnswers.getChildCount(); i++)
                layoutAnswers.getChildAt(i).findViewById(R.id.check).setVisibility(View.GONE);
            //mark selected answer
            v.findViewById(R.id.check).setVisibility(View.VISIBLE);
            // The tag holds the row's index in answers, set when the rows were built.
            int n = Integer.parseInt(v.getTag().toString());
            answerID = answers.get(n).id;
            //enable 'Confirm' button
            btnConfirm.getBackground().setAlpha(255);
            btnConfirm.setTextColor(Color.WHITE);
            btnConfirm.setEnabled(true);
        }
    };

    /**
     * Highlights a row while it is pressed and restores it on release or cancel; returning false
     * lets the click listener still fire.
     */
    private View.OnTouchListener rowTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            TextView text = v.findViewById(R.id.text);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundColor(getResources().getColor(R.color.row_pressed));
                text.setTextColor(Color.WHITE);
            }
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                text.setTextColor(Color.BLACK);
                v.setBackgroundColor(Color.WHITE);
            }
            return false;
        }
    };

    /**
     * A right answer records 1, adds to the correct total and advances at once; a wrong one
     * records 0, adds to the error total and waits for the error dialog's Continue before
     * advancing.
     */
    private View.OnClickListener confirmClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (wordsList.get(current).id.equals(answerID)) {
                if (systemSounds)
                    Util.playSound(getActivity(), true);
                totalCorrect++;
                Stat.updateWordStat(wordsList.get(current), wordbookID, 1);
                current++;
                displayWord();
            }
            else {
                if (systemSounds)
                    Util.playSound(getActivity(), false);
                Stat.updateWordStat(wordsList.get(current), wordbookID,0);
                showAlertDialog(DIALOG_ERROR);
                totalError++;
            }
        }
    };

    //*****************************************************************************************************//
    //*********************************************** Dialog fragments ************************************//
    //*****************************************************************************************************//
    private void showAlertDialog(int id) {
        // A dialog already showing under the same tag is not shown again, so repeated taps on
        // Finish produce one dialog.
        if (getFragmentManager().findFragmentByTag(String.valueOf(id)) == null)
            AlertDialogFragment.newInstance(id).show(getFragmentManager(), String.valueOf(id));
    }

    /**
     * Static so the framework can recreate it from its arguments; it reaches the quiz through the
     * fragment manager by LearnOne.TAG to read the totals, the word list and current.
     */
    public static class AlertDialogFragment extends DialogFragment {

        public static AlertDialogFragment newInstance(int id) {
            AlertDialogFragment frag = new AlertDialogFragment();
            Bundle args = new Bundle();
            args.putInt("id", id);
            frag.setArguments(args);
            // Not cancelable, so the dialog closes only through its button and the quiz never
            // stays on a wrong answer without the Continue step.
            frag.setCancelable(false);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog dialog = null;
            final int id = getArguments().getInt("id");
            // Found by tag each time the dialog is created, so it picks up the retained quiz
            // instance after recreation.
            final LearnOne fragment = (LearnOne) getFragmentManager().findFragmentByTag(LearnOne.TAG);

            switch (id) {
                case DIALOG_FINISH:
                    dialog = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.dialog_finish)
                            .setMessage(String.format(getString(R.string.dialog_finish_text), fragment.totalCorrect, fragment.totalError))
                            .setPositiveButton(R.string.btn_finish, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    //update stat
                                    Bundle data = new Bundle();
                                    // The host handles "update_stat" before onBackPressed leaves
                                    // the quiz.
                                    data.putString("action", "update_stat");
                                    fragment.actionListener.OnAction(data);
                                    getActivity().onBackPressed();
                                }
                            })
                            .create();
                    break;

                case DIALOG_ERROR:
                    // The message shows the correct translation of the current word; Continue then
                    // advances, which opens the finish dialog after the last word.
                    dialog = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.dialog_error)
                            .setMessage(String.format(getString(R.string.dialog_error_text), fragment.wordsList.get(fragment.current).lang2Word))
                            .setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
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
}
