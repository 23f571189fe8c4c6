/*
 * Lists every word in the words table and marks which ones belong to one wordbook; tapping a row
 * adds or removes it. setup() runs a left join against wordbook_<id>, turning the presence of a
 * link row into a selected flag of 1 or 0, and then rebuilds the list and its adapter. Typing in
 * the search field only scrolls to the first word that starts with the text; it does not filter.
 * Each tap writes the insert or delete at once, flips the in-memory flag and the check icon, and
 * sends the host activity an "update_words" bundle.
 */
package info.telsavo.LearnWords.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import info.telsavo.LearnWords.LearnWords;
import info.telsavo.LearnWords.R;
import info.telsavo.LearnWords.classes.Word;
import info.telsavo.LearnWords.util.DatabaseHelper;

import java.util.ArrayList;
import java.util.Locale;

public class WordsSelect extends Fragment {

    /**
     * Host activity, enforced in onAttach; it receives the "title" and "update_words" action
     * bundles.
     */
    private OnActionListener actionListener;
    private String wordbookID;
    private EditText search;
    private ListView wordsListView;
    private ArrayList<Word> wordsList;

    public final static String TAG = "WordsSelect";

    public interface OnActionListener {
        public void OnAction(Bundle data);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            actionListener = (OnActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    "Parent must implement On...SelectedListener");
        }

        // The fragment and its wordsList survive configuration changes; views are rebuilt in
        // onCreateView.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Concatenated into the table name wordbook_<id> for the join and for every toggle write.
        wordbookID = getArguments().getString("wordbookID");

        View v =  inflater.inflate(R.layout.words_select, container, false);

        wordsListView = (ListView)v.findViewById(R.id.wordsListView);

        search = (EditText)v.findViewById(R.id.search);
        search.setOnEditorActionListener(searchActionListener);
        search.addTextChangedListener(searchWatcher);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle data = new Bundle();
        data.putString("action", "title");
        data.putString("title", getString(R.string.wordbook_first));
        actionListener.OnAction(data);

        setup();
    }


    /**
     * Leaving is plain back navigation, since each toggle has already been written to the
     * database.
     */
    public void actionFinishSelect() {
        getActivity().onBackPressed();
    }

    /**
     * Unlike WordsEdit, each call builds a new list and, further down, a new adapter, so no
     * adapter ever holds a stale list.
     */
    public void setup() {
        SQLiteDatabase database = DatabaseHelper.getReadableDatabase();
        wordsList = new ArrayList<Word>();

        if (database != null) {
            StringBuilder sql = new StringBuilder();
            // The constant 0 fills the level slot, column 6, which this screen does not show;
            // column 7 is the selected flag.
            sql.append("SELECT t1._id, t1.label, t1.lang1_word, t1.transcription, t1.lang1_class, t1.lang2_word, 0, ");
            // t2._id is NULL only when the left join found no link row, giving 0 for unselected
            // and 1 for selected.
            sql.append("CASE WHEN t2._id IS NULL THEN 0 ELSE 1 END AS selected ");
            // The left join keeps every word, whether or not it belongs to the wordbook.
            sql.append("FROM words t1 LEFT JOIN wordbook_").append(wordbookID).append(" t2 ON t1._id = t2.word_id ");
            sql.append("ORDER BY t1.lang1_word COLLATE NOCASE ");
            Cursor c = database.rawQuery(sql.toString(), null);

            //Работаем с коллекцией после считывания ее в цикле
            c.moveToFirst();
            // An empty words table leaves the cursor after the last row at once, so the list stays
            // empty.
            while (!c.isAfterLast()) {
                wordsList.add(new Word(c.getString(0),
                        c.getString(1),
                        c.getString(2),
                        c.getString(3),
                        c.getString(4),
                        c.getString(5),
                        c.getInt(6),
                        c.getInt(7)
                        ));
                c.moveToNext();
            }
            c.close();
            database.close();
            DataAdapter adapter = new DataAdapter();
            // A new adapter is set on every load, bound to the newly built wordsList.
            wordsListView.setAdapter(adapter);
        }
    }

    private TextView.OnEditorActionListener searchActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            // Only Enter key events hide the keyboard and are consumed; IME actions with a null
            // event are not handled.
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)  {
                // скрыть клавиатуру
                InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                in.hideSoftInputFromWindow(search.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                handled = true;
            }
            return handled;
        }
    };

    private TextWatcher searchWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void afterTextChanged(Editable s) {
            // One character is not enough to scroll: "c" does nothing, while "ca" scrolls.
            if (s.toString().length() > 1) {
                scrollList();
            }
        }
    };

    // прокрутить список до заданного слова
    private void scrollList() {
        // Both sides are lowercased with the default locale, matching the case-insensitive sort
        // order. For example, "Ca" becomes "ca" and matches "Cat".
        String filter = search.getEditableText().toString().toLowerCase(Locale.getDefault());
        int n = 0;

        // A linear scan that selects the first match, which is the first in sort order. With no
        // match the list does not move.
        for (Word w : wordsList) {
            if (w.lang1Word.toLowerCase(Locale.getDefault()).startsWith(filter)) {
                wordsListView.setSelection(n);
                break;
            }
            n++;
        }
    }

    class DataAdapter extends ArrayAdapter<Word> {

        DataAdapter() {
            // Binds to the wordsList built by the most recent setup() call.
            super(getActivity(), R.layout.word_select_item, wordsList);
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            Word w = wordsList.get(position);
            // Type 1 uses the custom layout for words labelled "user"; type 0 uses the layout with
            // transcription and word class.
            return w.label.equals("user") ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder;
            int type = getItemViewType(position);

            if (row == null) {
                holder = new ViewHolder();
                if (type == 0) {
                    row = getActivity().getLayoutInflater().inflate(R.layout.word_select_item, parent, false);
                    holder.text2 = (TextView)row.findViewById(R.id.text2);
                    holder.text3 = (TextView)row.findViewById(R.id.text3);
                } else { // user (custom) word
                    row = getActivity().getLayoutInflater().inflate(R.layout.word_select_item_custom, parent, false);
                }
                holder.check = (ImageView)row.findViewById(R.id.check);
                holder.text1 = (TextView)row.findViewById(R.id.text1);
                holder.text4 = (TextView)row.findViewById(R.id.text4);
                row.setTag(holder);
                // Listeners are attached once, when the row is inflated. Recycled rows keep them
                // and only their holder.id changes.
                row.setOnClickListener(rowClickListener);
                row.setOnTouchListener(rowTouchListener);
            } else {
                holder = (ViewHolder)row.getTag();
            }

            Word w = wordsList.get(position);

            // Rewritten on every bind so rowClickListener toggles the word now shown in this row.
            holder.id = position;
            holder.text1.setText(w.lang1Word);
            if (type == 0) {
                holder.text2.setTypeface(LearnWords.FONT);
                holder.text2.setText(w.transcription);
                holder.text3.setText(w.lang1Class);
            }
            holder.text4.setText(w.lang2Word);
            // Selected 0 shows the off icon; any other value shows the on icon.
            holder.check.setImageResource(w.selected == 0 ? R.drawable.check_off : R.drawable.check_on);

            return row;
        }
    }

    private View.OnClickListener rowClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The row's own tag is the holder; holder.id is the position of the word it shows.
            ViewHolder holder = (ViewHolder)v.getTag();
            SQLiteDatabase database = DatabaseHelper.getWritableDatabase();

            if (database != null) {
                // Flips both the in-memory flag and the link table, so the icon stays correct
                // without reloading the list.
                if (wordsList.get(holder.id).selected == 1) {
                    wordsList.get(holder.id).selected = 0;
                    holder.check.setImageResource(R.drawable.check_off);
                    database.delete("wordbook_" + wordbookID, "word_id = ?", new String[] {wordsList.get(holder.id).id});
                } else {
                    wordsList.get(holder.id).selected = 1;
                    holder.check.setImageResource(R.drawable.check_on);
                    ContentValues cv = new ContentValues();
                    // Links the word by its id; the tap toggles membership in this wordbook only.
                    cv.put("word_id", wordsList.get(holder.id).id);
                    database.insert("wordbook_" + wordbookID, null, cv);
                }
                database.close();

                // обновить список слов
                Bundle data = new Bundle();
                data.putString("action", "update_words");
                // The host is told after every single toggle, not once when the screen closes.
                actionListener.OnAction(data);
            }
        }
    };

    private View.OnTouchListener rowTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // text2 is checked for null before use, for rows whose layout lacks it; text3 is then
            // used alongside text2.
            TextView text1 = (TextView)v.findViewById(R.id.text1);
            TextView text2 = (TextView)v.findViewById(R.id.text2);
            TextView text3 = (TextView)v.findViewById(R.id.text3);
            TextView text4 = (TextView)v.findViewById(R.id.text4);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundColor(getResources().getColor(R.color.row_pressed));
                text1.setTextColor(Color.WHITE);
                text4.setTextColor(Color.WHITE);
                if (text2 != null) {
                    text2.setTextColor(Color.WHITE);
                    text3.setTextColor(Color.WHITE);
                }
            }
            // Colors are restored on ACTION_UP or ACTION_CANCEL, so a touch that scrolls away does
            // not leave the row highlighted.
            if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
                text1.setTextColor(Color.BLACK);
                text4.setTextColor(Color.BLACK);
                if (text2 != null) {
                    text2.setTextColor(Color.BLACK);
                    text3.setTextColor(getResources().getColor(R.color.gray));
                }
                v.setBackgroundColor(Color.WHITE);
            }
            // Returning false leaves the event unconsumed, so the click listener still receives
            // the tap.
            return false;
        }
    };

    /**
     * text2 and text3 stay unset for custom-word rows; check is set for both row types.
     */
    static class ViewHolder {
        int id;
        TextView text1; // word
        TextView text2; // transcription
        TextView text3; // speech part label
        TextView text4; // translation
        ImageView check;
    }
}
