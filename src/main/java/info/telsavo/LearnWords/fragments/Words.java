/*
 * Shows the words of one wordbook as a list, with a search box, a per-word play button and a Learn
 * button. onAttach takes the host activity as the OnActionListener, and onCreateView reads the
 * wordbook arguments and wires the views. onActivityCreated then sends the title and calls setup,
 * which reads the words from SQLite, drops duplicate hashes and fills wordsList. DataAdapter reads
 * wordsList directly, so setup refills that same list instead of replacing it. Every request to
 * the host is a Bundle whose "action" key is "title", "learn_select" or "words_edit".
 */
package info.telsavo.LearnWords.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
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
import java.util.Locale;

public class Words extends Fragment
{
    public static final String TAG = "Words";

    // Контейнер активности
    private OnActionListener actionListener;

    /**
     * A new MediaPlayer is created for each play request, and onDestroy releases the one held
     * here.
     */
    private MediaPlayer player;
    /**
     * Temporary file in the cache dir holding the extracted sound of the last played word; it is
     * deleted before the next extraction and in onDestroy.
     */
    private File tempMp3;

    // Список слов
    private ListView wordsListView;
    /**
     * Holds the deduplicated words in query order, and its positions are the list row positions
     * that both scrollList and DataAdapter index by.
     */
    private ArrayList<Word> wordsList;

    /**
     * setup makes exactly one of layoutContent and layoutEmpty visible, depending on whether
     * wordsList is empty.
     */
    private View layoutContent;
    private View layoutEmpty;

    // Искомое слово
    private EditText search;

    // Кнопка "Учить"
    private Button btnLearn;

    // Данные вордбука
    private String wordbookID;
    private String wordbookName;

    /**
     * Labels indexed by a word's level, and getView uses item.level directly as the array index.
     */
    private String[] achievements;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Получение контейнера-активности для генерации событий
        try
        {
            // When the activity does not implement OnActionListener, the cast fails and the
            // exception is rethrown with a message naming the requirement.
            actionListener = (OnActionListener)activity;
        }
        catch (final ClassCastException e)
        {
            throw new ClassCastException("Parent must implement On...SelectedListener");
        }

        // Чтобы не пересоздавался этот view (как следствие list-view) при смене "ориентации"
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The arguments must carry wordbookID, which setup uses to choose the query and
        // isCanShowMenu and the learn and edit actions also use.
        wordbookID = getArguments().getString("wordbookID");
        wordbookName = getArguments().getString("wordbookName");
        achievements = getResources().getStringArray(R.array.achievements);

        View v = inflater.inflate(R.layout.words, container, false);

        layoutContent = v.findViewById(R.id.layoutContent);
        layoutEmpty   = v.findViewById(R.id.layoutEmpty);

        wordsListView = (ListView)v.findViewById(R.id.wordsListView);

        search = (EditText)v.findViewById(R.id.search);
        search.setOnEditorActionListener(searchActionListener);
        search.addTextChangedListener(searchWatcher);

        btnLearn = (Button)v.findViewById(R.id.btnLearn);
        btnLearn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Sends learn_select with both id and name, so the host can start learning this
                // wordbook.
                Bundle data = new Bundle();
                data.putString("action", "learn_select");
                data.putString("wordbookID", wordbookID);
                data.putString("wordbookName", wordbookName);
                actionListener.OnAction(data);
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Фиксация заголовка для вью
        Bundle data = new Bundle();
        data.putString("action", "title");
        data.putString("title", wordbookName);
        // The host sets the screen title from wordbookName.
        actionListener.OnAction(data);

        // setup toggles the views and binds the adapter, so it must run after onCreateView has
        // inflated and found them.
        setup();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Удалить медиа файл
        if (tempMp3 != null)
        {
            tempMp3.delete();
            tempMp3 = null;
        }
        // A sound still playing stops with the screen
        if (player != null) player.release();
    }

    /**
     * Called from outside the fragment; sends words_edit with only the wordbook id.
     */
    public void actionWordsEdit()
    {
        Bundle data = new Bundle();
        data.putString("action", "words_edit");
        data.putString("wordbookID", wordbookID);
        actionListener.OnAction(data);
    }

    // Участвует в формировании главного меню, только для пользовательских вордбуков
    public boolean isCanShowMenu()
    {
        int id;
        // A non-numeric id falls back to 0 and so yields false; for example "31" returns true,
        // while "30" or "abc" return false.
        try { id = Integer.parseInt(wordbookID); } catch (NumberFormatException e) { id = 0; }

        if (id > 30) return true;

        return false;
    }

    // Загрузка слов в listview
    public void setup()
    {
        // The same list instance is kept because the adapter is bound to it
        if (wordsList == null) wordsList = new ArrayList<>(); else wordsList.clear();

        SQLiteDatabase database = DatabaseHelper.getReadableDatabase();

        if ( database != null )
        {
            StringBuilder sql = new StringBuilder();

            // Wordbook "0" lists every row of words with the level fixed at 0. Any other id joins
            // words with the table wordbook_<id> to get each word's level, so id "12" reads
            // wordbook_12.
            if (wordbookID.equals("0"))
            {
                sql.append("SELECT _id, label, lang1_word, transcription, lang1_class, lang2_word, 0 FROM words ");
            } else {
                sql.append("SELECT t1._id, t1.label, t1.lang1_word, t1.transcription, t1.lang1_class, t1.lang2_word, t2.level ");
                sql.append("FROM words t1 JOIN wordbook_").append(wordbookID).append(" t2 ON t1._id = t2.word_id ");
            }
            // Sorted case-insensitively by the first-language word, so scrollList's first prefix
            // match is also the alphabetically earliest one.
            sql.append("ORDER BY lang1_word COLLATE NOCASE ");

            // Rows go into a temporary list first, so duplicates can be dropped before wordsList
            // is filled.
            ArrayList<Word> data = new ArrayList<>();

            Cursor result = database.rawQuery(sql.toString(), null);

            // Column order matches the Word constructor arguments, with column 6 being the level
            // (or 0).
            for (result.moveToFirst(); !result.isAfterLast(); result.moveToNext())
                data.add(new Word(
                        result.getString(0),
                        result.getString(1),
                        result.getString(2),
                        result.getString(3),
                        result.getString(4),
                        result.getString(5),
                        result.getInt(6) // Уровень освоен или не освоено
                ));

            result.close();
            // The database is closed after each load, and every setup call opens a fresh readable
            // one.
            database.close();

            // Only the presence of a key matters here, and the stored 0 is never read. The first
            // word with a given hash wins, so among duplicates the earliest in sort order is
            // shown.
            SparseIntArray hashList = new SparseIntArray();

            // Пробуем добавить хеш в массив, если не получилось, значит такой хеш уже был используется
            for (Word item : data)
            {
                if (hashList.indexOfKey(item.hash) < 0)
                {
                    wordsList.add(item);
                    hashList.put(item.hash, 0);
                }
            }

            // With no words, the empty layout shows and Learn is hidden, since there is nothing to
            // learn.
            if (wordsList.size() == 0)
            {
                layoutContent.setVisibility(View.GONE);
                layoutEmpty.setVisibility(View.VISIBLE);
                btnLearn.setVisibility(View.GONE);
            }
            else
            {
                layoutContent.setVisibility(View.VISIBLE);
                layoutEmpty.setVisibility(View.GONE);
                btnLearn.setVisibility(View.VISIBLE);

                // The first load creates the adapter over wordsList, and later calls only notify
                // it; this works because wordsList stays the same instance.
                if (wordsListView.getAdapter() == null)
                {
                    wordsListView.setAdapter(new DataAdapter());
                } else {
                    ((DataAdapter) wordsListView.getAdapter()).notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Selects the first row whose lowercased lang1Word starts with the lowercased search text; if
     * none matches, the selection stays where it was. For example, typing "Ap" with "apple" at
     * position 5 as the first match selects row 5.
     */
    private void scrollList() {
        String text = search.getEditableText().toString().toLowerCase(Locale.getDefault());

        int n = 0;
        for (Word item : wordsList)
        {
            if (item.lang1Word.toLowerCase(Locale.getDefault()).startsWith(text))
            {
                wordsListView.setSelection(n);
                break;
            }
            n++;
        }
    }

    /**
     * Extracts the sound for the given word id into a new temp file and plays it through a new
     * MediaPlayer. Any IOException is caught and ignored, so a failed extraction or playback
     * simply produces no sound.
     */
    private void playSound(String id) {
        try {
            if (tempMp3 != null) {
                tempMp3.delete();
                tempMp3 = null;
            }
            tempMp3 = File.createTempFile("sound", null, getActivity().getCacheDir());
            Util.extractSound(id, tempMp3);

            FileInputStream fis = new FileInputStream(tempMp3);

            player = new MediaPlayer();
            // The player reads the sound through the file's descriptor rather than a path.
            player.setDataSource(fis.getFD());
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Releases the player as soon as playback finishes.
                    mediaPlayer.release();
                }
            });

            player.prepare();
            player.start();

            fis.close();
        } catch (IOException ex) {}
    }

    private TextView.OnEditorActionListener searchActionListener = new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            boolean handled = false;

            // Only an Enter key event hides the soft keyboard and consumes the action, while
            // editor actions that arrive with a null event are left unhandled.
            if ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
            {
                final InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(search.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                handled = true;
            }

            return handled;
        }
    };

    private TextWatcher searchWatcher = new TextWatcher()
    {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {
            // Every edit that leaves text in the box rescrolls the list, and clearing the box
            // leaves the list where it is.
            if (s.toString().length() > 0) scrollList();
        }
    };

    private View.OnClickListener rowClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The tag is the word id that getView set on the play icon.
            String tag = v.getTag().toString();
            playSound(tag);
        }
    };

    private View.OnTouchListener rowTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Dims the icon while pressed and restores it on release or cancel.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                ((ImageView) v).setAlpha(70);
            }
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                ((ImageView) v).setAlpha(255);
            }

            // Returning false lets the click listener still receive the tap and play the sound.
            return false;
        }
    };

    /**
     * Caches a row's views in its tag; text2, text3 and play are filled only for type 0 rows,
     * because the custom layout is not searched for them.
     */
    static class ViewHolder
    {
        int    id;
        TextView level;
        TextView text1;
        TextView text2;
        TextView text3;
        TextView text4;
        ImageView play;
    }

    // Адаптер
    class DataAdapter extends ArrayAdapter<Word>
    {
        @Override
        public int getViewTypeCount()
        {
            // Two row layouts exist, so ListView recycles rows only within the same type.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Words labelled "user" use the custom layout, which has no transcription, word class
            // or play icon.
            return (wordsList.get(position).label.equals("user")) ? 1 : 0;
        }

        DataAdapter() {
            // wordsList is passed as the adapter's backing list, so notifyDataSetChanged picks up
            // setup's refill.
            super(getActivity(), R.layout.word_item, wordsList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View  row    = convertView;
            int   type   = getItemViewType(position);

            ViewHolder holder;

            // A recycled row always comes from the same view type, so its holder already has the
            // fields this type needs.
            if (row == null) {
                holder = new ViewHolder();

                if (type == 0) {
                    row = getActivity().getLayoutInflater().inflate(R.layout.word_item, parent, false);
                    holder.text2 = (TextView)row.findViewById(R.id.text2);
                    holder.text3 = (TextView)row.findViewById(R.id.text3);

                    holder.play  = (ImageView)row.findViewById(R.id.play);
                    holder.play.setOnClickListener(rowClickListener);
                    holder.play.setOnTouchListener(rowTouchListener);
                } else {
                    row = getActivity().getLayoutInflater().inflate(R.layout.word_item_custom, parent, false);
                }

                holder.level = (TextView) row.findViewById(R.id.level);
                holder.text1 = (TextView) row.findViewById(R.id.text1);
                holder.text4 = (TextView) row.findViewById(R.id.text4);

                row.setTag(holder);
            } else {
                holder = (ViewHolder)row.getTag();
            }

            Word item = wordsList.get(position);

            holder.id = position;

            // The level label is looked up by the word's level, and the first query always yields
            // level 0.
            holder.level.setText( achievements[item.level] );
            holder.text1.setText(item.lang1Word);

            // Изучаемое слово
            if (type == 0)
            {
                // Транскрипция использует специальный шрифт
                holder.text2.setTypeface(LearnWords.FONT);
                holder.text2.setText(item.transcription);
                holder.text3.setText(item.lang1Class);
                // Stores the word id on the icon so rowClickListener knows which sound to play.
                holder.play.setTag(item.id);
            }

            // Перевод слова
            holder.text4.setText(item.lang2Word);
            return row;
        }
    }

    // Чтобы передать действие вызывающему классу
    public interface OnActionListener {
        /**
         * The data always carries an "action" key, and the other keys depend on that action.
         */
        void OnAction(Bundle data);
    }
}
