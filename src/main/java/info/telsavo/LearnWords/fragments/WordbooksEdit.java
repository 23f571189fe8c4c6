/*
 * Lists the wordbooks with _id above 30 and lets the user rename, add or delete them through
 * dialogs. Tapping a row's edit or delete button stores that wordbook's id and name in fields, and
 * then shows an AlertDialogFragment. The dialog finds this fragment through the fragment manager
 * by TAG and calls saveWordbook or deleteWordbook, which write to SQLite, reload the list and send
 * "update_wordbooks" to the host. Each wordbook has its own table, wordbook_<id>, which is created
 * on insert and dropped on delete.
 */
package info.telsavo.LearnWords.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import info.telsavo.LearnWords.R;
import info.telsavo.LearnWords.util.DatabaseHelper;
import info.telsavo.LearnWords.util.Util;

import java.util.ArrayList;

public class WordbooksEdit extends Fragment {

	public static final int DIALOG_EDIT             = 0;
	public static final int DIALOG_DELETE           = 1;

	public static final String TAG = "WordbooksEdit";

	private OnActionListener actionListener;

	private ListView wordbooksListView;
	private ArrayList<Wordbook> wordbooksList;
	/**
	 * "0" marks a new wordbook, and saveWordbook inserts instead of updating.
	 */
	private String wordbookID;
	/**
	 * It is static so the static AlertDialogFragment can read it when building the edit dialog;
	 * every instance shares it.
	 */
	private static String wordbookName;	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			actionListener = (OnActionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Parent must implement On...SelectedListener");
		}

		// The retained instance keeps wordbookID between the button tap and the dialog's callback
		// across re-creation.
		setRetainInstance(true);		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.wordbooks_edit, container, false);
		wordbooksListView = (ListView) v.findViewById(R.id.wordbooksListView);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState); 

		// update title
		Bundle data = new Bundle();
		data.putString("action", "title");
		data.putString("title", getString(R.string.title_dict_edit));
		actionListener.OnAction(data);

		setup();
	}

	public void actionAddDict() {
		wordbookID = "0";
		wordbookName =  "";
		showAlertDialog(DIALOG_EDIT);
	}

	private void setup() {
		wordbooksList = new ArrayList<Wordbook>();
		SQLiteDatabase database = DatabaseHelper.getReadableDatabase();
		if (database != null) {
			String query;
			Cursor result;

			// add user wordbooks
			query = "SELECT _id, name FROM wordbooks WHERE _id > 30";
			result = database.rawQuery(query, null);
			result.moveToFirst();
			while (!result.isAfterLast()) {
				// As in Wordbooks: the entry count, then the entries at level 4.
				Cursor result2 = database.rawQuery("SELECT COUNT(*) FROM wordbook_" + result.getString(0) + " UNION ALL SELECT COUNT(*) FROM wordbook_" + result.getString(0) +" WHERE level = 4", null);
				result2.moveToFirst();
				int count = result2.getInt(0);
				result2.moveToNext();
				// Uses the same rounding as the main list, so an empty wordbook gives NaN, which
				// rounds to 0.
				int p = Math.round(((float) result2.getInt(0) / (float) count) * 100);
				wordbooksList.add(new Wordbook(result.getString(0), result.getString(1), String.valueOf(count), String.valueOf(p)));
				result2.close();
				result.moveToNext();
			}
			result.close();						
			database.close();
			// Each call builds a new list and binds a new adapter to it.
			wordbooksListView.setAdapter(new DataAdapter()); 
		}
	}

	/**
	 * An empty name does nothing. For id "0", the row id returned by insert names the new table,
	 * whose level column defaults to 0 to match the level = 4 count. An update renames the
	 * wordbook and leaves its table alone. Either way the list reloads and the host is told to
	 * refresh.
	 */
	final void saveWordbook(String newName) {
		if (newName.length() != 0) {	
			SQLiteDatabase database = DatabaseHelper.getWritableDatabase();
			if (database != null) {
				ContentValues values = new ContentValues();
				values.put("name", newName);	
				if (wordbookID.equals("0")) {
					long row = database.insert("wordbooks", null, values);
					database.execSQL("CREATE TABLE wordbook_" + row +" (_id INTEGER PRIMARY KEY, word_id INTEGER, level INTEGER DEFAULT 0)");
				} else {
					database.update("wordbooks", values, "_id = ?", new String[] { wordbookID });
				}
				database.close();
				setup();

				Bundle data = new Bundle();
				data.putString("action", "update_wordbooks");
				actionListener.OnAction(data);
			}						
		}
	}

	/**
	 * Deletes the wordbook row and drops its table; wordbookID must already hold the id stored by
	 * the delete button's click.
	 */
	final void deleteWordbook() {
		SQLiteDatabase database = DatabaseHelper.getWritableDatabase();
		if (database != null) {
			database.delete("wordbooks", "_id = ?", new String[] { wordbookID });			
			database.execSQL("DROP TABLE IF EXISTS wordbook_" + wordbookID);
			database.close();
			setup();	

			Bundle data = new Bundle();
			data.putString("action", "update_wordbooks");
			actionListener.OnAction(data);
		}				
	}

	private void showAlertDialog(int id) {		
		// The tag is the dialog id as a string, so a second tap while the same dialog is open does
		// not stack another one.
		if (getFragmentManager().findFragmentByTag(String.valueOf(id)) == null)
			AlertDialogFragment.newInstance(id).show(getFragmentManager(), String.valueOf(id));									
	}

	// ------ list of wordbooks adapter ------
	//
	class DataAdapter extends ArrayAdapter<Wordbook> {

		DataAdapter() {
			super(getActivity(), R.layout.wordbook_edit_item, wordbooksList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getActivity().getLayoutInflater().inflate(R.layout.wordbook_edit_item, parent, false);
				holder.text1 = (TextView) convertView.findViewById(R.id.text1);
				holder.text2 = (TextView) convertView.findViewById(R.id.text2);
				holder.btnEdit   = (ImageButton) convertView.findViewById(R.id.btnEdit);
				holder.btnDelete = (ImageButton) convertView.findViewById(R.id.btnDelete);
				convertView.setTag(holder);
				holder.btnEdit.setOnClickListener(clickListener);     
				holder.btnDelete.setOnClickListener(clickListener);     
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Wordbook item = wordbooksList.get(position);		

			holder.id = position;
			holder.text1.setText(item.name);
			holder.text2.setText(String.format(getString(R.string.wordbook_stat_count), item.count) + String.format(getString(R.string.wordbook_stat_complete), item.complete) +"%");

			return convertView;
		}
	}

	// ------ onClick handlers ------
	//	
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Each button's parent must be the row root that holds the ViewHolder set in getView.
			ViewHolder holder = (ViewHolder)((LinearLayout) v.getParent()).getTag();
			int pos = holder.id;

			Wordbook item = wordbooksList.get(pos);		

			// The selection is stored before the dialog opens, because the dialog and its
			// callbacks read these fields.
			wordbookID = item.id;
			wordbookName =  item.name;

			// The button's tag string picks the dialog; any other value does nothing.
			String tag = (String)v.getTag();
			if (tag.equals("edit"))
				showAlertDialog(DIALOG_EDIT);
			else
				if (tag.equals("delete"))
					showAlertDialog(DIALOG_DELETE);
		}
	};

	// ------ helpers ------
	//
	private class Wordbook  {
		public String id;
		public String name;
		public String count;
		public String complete;

		public Wordbook(String id, String name, String count, String complete) {
			this.id = id;
			this.name    = name;
			this.count   = count;
			this.complete = complete;			
		}
	}

	static class ViewHolder {
		int id;
		TextView text1;
		TextView text2;
		ImageButton btnEdit;
		ImageButton btnDelete;
	}

	// ------ activity interface ------
	//
	public interface OnActionListener {
		public void OnAction(Bundle data);
	}	

	// ------ alerts ---------
	//	
	public static class AlertDialogFragment extends DialogFragment {

		/**
		 * Keeping the id in the arguments lets the dialog be rebuilt with the same type after
		 * re-creation.
		 */
		public static AlertDialogFragment newInstance(int id) {
			AlertDialogFragment frag = new AlertDialogFragment();
			Bundle args = new Bundle();
			args.putInt("id", id);
			frag.setArguments(args);
			return frag;
		}		

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog dialog = null;

			int id = getArguments().getInt("id");			
			switch (id)
			{
			case DIALOG_EDIT:			
			{
				LayoutInflater factory = LayoutInflater.from(getActivity());
				final View textEntryView = factory.inflate(R.layout.dialog_wordbook_edit, null);
				final EditText editName = (EditText) textEntryView.findViewById(R.id.name);
				// The field is prefilled with the stored name, which actionAddDict sets to an
				// empty string.
				editName.setText(wordbookName);
				if (Util.isTablet(getActivity()))
				{
					dialog = new AlertDialog.Builder(getActivity())
					.setView(textEntryView)
					.setPositiveButton(R.string.btn_ok, 
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							((WordbooksEdit)getFragmentManager().findFragmentByTag(TAG)).saveWordbook(editName.getEditableText().toString());
						}
					}
							)
							.setNegativeButton(R.string.btn_cancel, null)
							.create();	 
				}
				else
				{
					dialog = new AlertDialog.Builder(getActivity())
					.setView(textEntryView)
					.setPositiveButton(R.string.btn_ok, 
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							((WordbooksEdit)getFragmentManager().findFragmentByTag(TAG)).saveWordbook(editName.getEditableText().toString());
						}
					}
							)
							.setNegativeButton(R.string.btn_cancel, null)
							.create();
				}
			} break;

			case DIALOG_DELETE:			
			{
				dialog = new AlertDialog.Builder(getActivity()) 
				.setTitle(R.string.dialog_delete).setMessage(R.string.dialog_delete_text)
				.setPositiveButton(R.string.btn_delete,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						((WordbooksEdit)getFragmentManager().findFragmentByTag(TAG)).deleteWordbook();
					}
				}
						)
						.setNegativeButton(R.string.btn_cancel, null)
						.create();				
			} break;
			}

			// An id matching neither case returns null.
			return dialog;
		}
	}

}
