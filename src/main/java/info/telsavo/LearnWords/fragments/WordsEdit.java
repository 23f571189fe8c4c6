/*
 * Shows the words linked to one wordbook, filters them by prefix, and lets the user add, edit and
 * unlink them. setup() is the single reload path: it joins the words table with the per-wordbook
 * table wordbook_<id>, refills wordsList in place, and either shows the empty layout or refreshes
 * the list adapter. The static editableWord carries the word being worked on from a row button or
 * the context menu into the edit dialog, and then into saveWord() or deleteWord(). The dialog
 * finds this fragment again through the fragment manager by TAG. After each write, the host
 * activity gets an "update_words" action bundle through OnActionListener.
 */
package info.telsavo.LearnWords.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import info.telsavo.LearnWords.LearnWords;
import info.telsavo.LearnWords.R;
import info.telsavo.LearnWords.classes.Word;
import info.telsavo.LearnWords.util.DatabaseHelper;
import info.telsavo.LearnWords.util.Util;

import java.util.ArrayList;

public class WordsEdit extends Fragment {

    /**
     * Host activity, set in onAttach; it receives bundles whose "action" key is "title",
     * "words_select" or "update_words".
     */
    private OnActionListener actionListener;
    /**
     * Taken from the fragment arguments and concatenated into the table name wordbook_<id>, so it
     * picks which link table every query and write uses.
     */
    private String wordbookID;
    /**
     * Indexed directly by Word.level in getView, so each stored level must be a valid index into
     * this array.
     */
    private String[] achievements;
    private Button btnAdd;
    private EditText search;
    private View layoutEmpty;
    private LinearLayout layoutContent;
    private ListView wordsListView;
    /**
     * The adapter holds this same instance, so setup() clears and refills it rather than replacing
     * it; a new list would leave the adapter showing the old one.
     */
    private ArrayList<Word> wordsList;

    /**
     * Static so the static AlertDialogFragment can read and write it. A fresh word has a null id,
     * which is how saveWord() chooses insert over update.
     */
    static Word editableWord; // объект для временной (текущей) замены-дополнения

    /**
     * The dialog uses this tag to look up this fragment, so the fragment must be added under it.
     */
    public final static String TAG = "WordsEdit";
    /**
     * Passed to AlertDialogFragment as its id, and also used as the string "0" for the dialog's
     * fragment tag.
     */
    public static final int DIALOG_EDIT = 0;

    public interface OnActionListener {
        public void OnAction(Bundle data);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement OnActionListener; otherwise attaching fails at once with a
        // ClassCastException.
        try {
            actionListener = (OnActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    "Parent must implement On...SelectedListener");
        }

        // The fragment instance and its fields, including wordsList, survive configuration
        // changes; only the views are rebuilt in onCreateView.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The "wordbookID" argument is required; it is read on every view creation.
        wordbookID = getArguments().getString("wordbookID");
        achievements = getResources().getStringArray(R.array.achievements);

        View v =  inflater.inflate(R.layout.words_edit, container, false);

        wordsListView = (ListView)v.findViewById(R.id.wordsListView);

        layoutContent = (LinearLayout)v.findViewById(R.id.layoutContent);
        layoutEmpty = v.findViewById(R.id.layoutEmpty);

        search = (EditText)v.findViewById(R.id.search);
        search.setOnEditorActionListener(searchActionListener);
        search.addTextChangedListener(searchWatcher);

        btnAdd = (Button)v.findViewById(R.id.btnAdd);
        // Lets both a long press on the button and actionAddWord()'s openContextMenu call open the
        // menu built in onCreateContextMenu.
        registerForContextMenu(btnAdd);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle data = new Bundle();
        data.putString("action", "title");
        data.putString("title", getString(R.string.title_words_edit));
        actionListener.OnAction(data);

        // Loading runs here, after onCreateView, because setup() reads the search field and
        // toggles the layouts created there.
        setup();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.menu_new_word);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_my:
                // An empty Word with a null id, so confirming the dialog inserts a new user word.
                editableWord = new Word(null, "", "", "", "", "", 0);
                showAlertDialog(DIALOG_EDIT);
                return true;
            case R.id.item_from:
                // Choosing existing words is left to the host, which gets the wordbook id to work
                // with.
                Bundle data = new Bundle();
                data.putString("action", "words_select");
                data.putString("wordbookID", wordbookID);
                actionListener.OnAction(data);
                return true;
        }
        return super.onContextItemSelected(item);
    }


    /**
     * Resets editableWord and then opens the add menu; the menu item chosen decides what happens
     * next.
     */
    public void actionAddWord() {
        editableWord = new Word(null, "", "", "", "", "", 0);
        getActivity().openContextMenu(btnAdd);
    }

    public void setup() {
        // The list is cleared rather than recreated, keeping the adapter bound to the same
        // instance.
        if (wordsList == null) {
            wordsList = new ArrayList<Word>();
        } else {
            wordsList.clear();
        }

        SQLiteDatabase database = DatabaseHelper.getReadableDatabase();

        if (database != null) {
            StringBuilder sql = new StringBuilder();
            String[] params = null;
            // Column order matches the Word constructor: id, label, word, transcription, class,
            // translation, level. The level comes from the wordbook table.
            sql.append("SELECT t1._id, t1.label, t1.lang1_word, t1.transcription, t1.lang1_class, t1.lang2_word, t2.level ");
            // The inner join keeps only words that have a link row in this wordbook's table.
            sql.append("FROM words t1 JOIN wordbook_");
            sql.append(wordbookID);
            sql.append(" t2 ON t1._id = t2.word_id ");
            // The filter is added to the inner join condition, which drops non-matching rows just
            // as WHERE would. It is a prefix match: "ca" becomes LIKE 'ca%'. A single character
            // filters nothing yet.
            String filter = search.getEditableText().toString();
            if (filter != null && filter.length() > 1) {
                sql.append("AND lang1_word LIKE ? ");
                params = new String[1];
                params[0] = filter + "%";
            }
            // Appended after the optional filter so the ORDER BY always ends the statement. NOCASE
            // makes "apple" and "Apple" sort together.
            sql.append("ORDER BY t1.lang1_word COLLATE NOCASE ");
            Cursor c = database.rawQuery(sql.toString(), params);

            //Работаем с коллекцией после считывания ее в цикле
            c.moveToFirst();
            // On an empty result, moveToFirst leaves the cursor after the last row, so the loop
            // body never runs.
            while (!c.isAfterLast()) {
                wordsList.add(new Word(c.getString(0),
                        c.getString(1),
                        c.getString(2),
                        c.getString(3),
                        c.getString(4),
                        c.getString(5),
                        c.getInt(6)
                        ));

                c.moveToNext();
            }
            c.close();
            database.close();

            // An empty result, including a filter that matches nothing, hides the list and shows
            // the empty layout.
            if (wordsList.size() == 0) {
                layoutContent.setVisibility(View.GONE);
                layoutEmpty.setVisibility(View.VISIBLE);
            } else {
                layoutContent.setVisibility(View.VISIBLE);
                layoutEmpty.setVisibility(View.GONE);
                // The first non-empty load creates the adapter; later loads only notify it,
                // because it already reads from the same wordsList.
                if (wordsListView.getAdapter() == null) {
                    DataAdapter adapter = new DataAdapter();
                    wordsListView.setAdapter( adapter );
                } else {
                    ArrayAdapter<Word> adapter = (ArrayAdapter<Word>) wordsListView.getAdapter(); // update adapter
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private TextView.OnEditorActionListener searchActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            // Only key events carrying Enter are handled. IME actions with a null event are left
            // to the default handling.
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)  {
                // скрыть клавиатуру
                InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard; returning true consumes the Enter press.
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
            // Reloads on every change, so shortening or clearing the text widens the list again.
            setup();
        }
    };

    // обработчик щелчка по кнопкам
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The button's parent must be the RelativeLayout row whose tag is the ViewHolder;
            // holder.id is the position it was last bound to.
            ViewHolder holder = (ViewHolder)((RelativeLayout)v.getParent()).getTag();
            int n = holder.id; // the row #

            editableWord = wordsList.get(n);

            // The button's tag string decides the action. A tag other than "edit" or "delete" only
            // updates editableWord.
            String tag = (String)v.getTag();

            if (tag.equals("edit")) {
                showAlertDialog(DIALOG_EDIT);
            } else if (tag.equals("delete")) {
                deleteWord();
            }
        }
    };

    // обработчик элементов списка
    class DataAdapter extends ArrayAdapter<Word> {

        /**
         * Binds to wordsList by reference, which is why notifyDataSetChanged is enough after
         * setup() refills it.
         */
        DataAdapter() {
            super(getActivity(), R.layout.word_edit_item, wordsList);
        }

        @Override
        public int getViewTypeCount() {
            // Type 0 is a built-in word row with transcription and word class; type 1 is a user
            // word row with an edit button.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            Word w = wordsList.get(position);
            // The "user" label is what saveWord() writes on insert, so words added here get the
            // custom layout.
            return w.label.equals("user") ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder;
            int type = getItemViewType(position);

            // A recycled row already has its holder. The ListView only reuses rows of the same
            // view type, so the type-specific fields are present.
            if (row == null) {
                holder = new ViewHolder();
                if (type == 0) {
                    row = getActivity().getLayoutInflater().inflate(R.layout.word_edit_item, parent, false);
                    holder.text2 = (TextView)row.findViewById(R.id.text2);
                    holder.text3 = (TextView)row.findViewById(R.id.text3);
                } else { // user (custom) word
                    row = getActivity().getLayoutInflater().inflate(R.layout.word_edit_item_custom, parent, false);
                }
                holder.level = (TextView)row.findViewById(R.id.level);
                holder.text1 = (TextView)row.findViewById(R.id.text1);
                holder.text4 = (TextView)row.findViewById(R.id.text4);
                // Only user words are editable here, while both row types can be deleted.
                if (type == 1) {
                    holder.btnEdit = (ImageButton)row.findViewById(R.id.btnEdit);
                    holder.btnEdit.setOnClickListener(clickListener);
                }
                holder.btnDelete = (ImageButton)row.findViewById(R.id.btnDelete);
                holder.btnDelete.setOnClickListener(clickListener);
                row.setTag(holder);
            } else {
                holder = (ViewHolder)row.getTag();
            }

            Word w = wordsList.get(position);

            // Rewritten on every bind because recycled rows move between positions; clickListener
            // reads it to find the word.
            holder.id = position;
            holder.level.setText(achievements[w.level]);
            holder.text1.setText(w.lang1Word);
            if (type == 0) {
                holder.text2.setTypeface(LearnWords.FONT);
                holder.text2.setText(w.transcription);
                holder.text3.setText(w.lang1Class);
            }
            holder.text4.setText(w.lang2Word);

            return row;
        }
    }

    /**
     * For type 1 rows text2 and text3 stay null; for type 0 rows btnEdit stays null.
     */
    static class ViewHolder {
        int id;
        TextView level; // level
        TextView text1; // word
        TextView text2; // transcription
        TextView text3; // speech part label
        TextView text4; // translation
        ImageButton btnEdit;
        ImageButton btnDelete;
    }

    /**
     * Called from the dialog's OK button after the dialog has copied the edited texts into
     * editableWord.
     */
    final void saveWord() {
        // Both texts are required. If either is empty, nothing is saved and the dialog has already
        // closed; the list is reloaded, since the dialog has already copied the texts into the word.
        if (editableWord.lang1Word.length() == 0) { setup(); return; }
        if (editableWord.lang2Word.length() == 0) { setup(); return; }

        SQLiteDatabase database = DatabaseHelper.getWritableDatabase();
        if (database != null) {

            ContentValues cv = new ContentValues();
            cv.put("lang1_word", editableWord.lang1Word);
            cv.put("lang2_word", editableWord.lang2Word);

            // A non-null id means the row already exists, so only its two texts are overwritten.
            if (editableWord.id != null) { // update existed word
                database.update("words", cv, "_id = ?", new String[] {editableWord.id});
            } else { // new word
                // A new word gets a row in words and then a link row in this wordbook's table,
                // using the id returned by the first insert.
                cv.put("label", "user"); // users custom word
                long newWordID = database.insert("words", null, cv);
                // Cleared so the link insert carries only word_id and not the word's text columns.
                cv.clear();
                cv.put("word_id", newWordID);
                database.insert("wordbook_" + wordbookID, null, cv);
            }

            database.close();

            // Reload first, then tell the host, so this list is current before other screens
            // react.
            setup();

            Bundle data = new Bundle();
            data.putString("action", "update_words");
            actionListener.OnAction(data);
        }

    }

    private void deleteWord() {
        SQLiteDatabase database = DatabaseHelper.getWritableDatabase();

        if (database != null) {
            // Only the link row in this wordbook's table is removed; the word itself stays in the
            // words table.
            database.delete("wordbook_" + wordbookID, "word_id = ?", new String[]{editableWord.id});
            database.close();
            setup();

            Bundle data = new Bundle();
            data.putString("action", "update_words");
            actionListener.OnAction(data);
        }
    }

    private void showAlertDialog(int dialogId) {
        // If a dialog with tag "0" is already showing, no second one is opened, for example on a
        // quick double tap.
        Fragment prev = getFragmentManager().findFragmentByTag(String.valueOf(dialogId));
        if (prev == null) {
            DialogFragment dialog = AlertDialogFragment.newInstance(dialogId);
            dialog.show(getFragmentManager(), String.valueOf(dialogId));
        }
    }

    /**
     * Static, with its id stored in arguments, so the system can recreate it; it works on the
     * fragment's static editableWord.
     */
    public static class AlertDialogFragment extends DialogFragment {

        public static AlertDialogFragment newInstance(int id) {
            AlertDialogFragment frag = new AlertDialogFragment();
            Bundle args = new Bundle();
            args.putInt("id", id);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog alert = null;

            // An id other than DIALOG_EDIT leaves alert null, and null is returned.
            int id = getArguments().getInt("id");

            switch (id) {

                // dialog window for editing user word
                case DIALOG_EDIT:
                    LayoutInflater factory = LayoutInflater.from(getActivity());
                    View dialogContent = factory.inflate(R.layout.dialog_word_edit, null);
                    final EditText editWord = (EditText)dialogContent.findViewById(R.id.word);
                    final EditText editTranslation = (EditText)dialogContent.findViewById(R.id.translation);

                    // Prefills the fields from editableWord; both are empty for a new word.
                    editWord.setText(editableWord.lang1Word);
                    editTranslation.setText(editableWord.lang2Word);

                    // The two builders differ only in the title, which tablets omit.
                    if (Util.isTablet(getActivity())) { // для планшетов не создавать заголовок
                        alert = new AlertDialog.Builder(getActivity())
                            .setView(dialogContent)
                            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The texts are written into editableWord before saveWord()
                                    // runs, even if they are empty.
                                    editableWord.lang1Word = editWord.getEditableText().toString();
                                    editableWord.lang2Word = editTranslation.getEditableText().toString();
                                    ((WordsEdit)getFragmentManager().findFragmentByTag(TAG)).saveWord();
                                }
                            })
                            .setNegativeButton(R.string.btn_cancel, null)
                            .create();
                    } else {
                        alert = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.title_word)
                            .setView(dialogContent)
                            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Same copy-then-save step as the tablet branch.
                                    editableWord.lang1Word = editWord.getEditableText().toString();
                                    editableWord.lang2Word = editTranslation.getEditableText().toString();
                                    ((WordsEdit)getFragmentManager().findFragmentByTag(TAG)).saveWord();
                                }
                            })
                            .setNegativeButton(R.string.btn_cancel, null)
                            .create();
                    }
                    break;
            }
            return alert;
        }
    }

}
