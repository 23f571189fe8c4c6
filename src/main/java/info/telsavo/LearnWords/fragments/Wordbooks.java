/*
 * Lists the word collections stored in SQLite: a first entry counting distinct words in the words
 * table, a divider, and then one row per wordbooks record showing its entry count, its share of
 * entries at level 4 and a decoded image. The host activity must implement OnActionListener, and
 * every request to it is a Bundle whose "action" key names what to do. setup can run again to
 * refresh the rows in place. Each row view carries a ViewHolder whose id is the row's list
 * position, and the click listener reads that position.
 */
package info.telsavo.LearnWords.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import info.telsavo.LearnWords.R;
import info.telsavo.LearnWords.util.DatabaseHelper;

import java.util.ArrayList;

public class Wordbooks extends Fragment {

	public static final String TAG = "Wordbooks";

	private OnActionListener actionListener;

	private ListView wordbooksListView;
	private ArrayList<Wordbook> wordbooksList;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// A host that does not implement the interface fails here, with the cast error
			// rethrown carrying a message.
			actionListener = (OnActionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Parent must implement On...SelectedListener");
		}

		// The retained instance keeps wordbooksList across re-creation while onCreateView supplies
		// a new ListView; that view has no adapter, so setup attaches a fresh one bound to the
		// same list.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.wordbooks, container, false);
		wordbooksListView = (ListView) v.findViewById(R.id.wordbooksListView);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState); 

		// update title
		Bundle data = new Bundle();
		data.putString("action", "title");
		data.putString("title", getString(R.string.title_dict));
		actionListener.OnAction(data);

		// setup reads wordbooksListView, so it has to run after onCreateView has assigned it.
		setup();
	}

	public void actionSettings(){
		Bundle data = new Bundle();
		data.putString("action", "settings");
		actionListener.OnAction(data);		
	}

	public void actionWordsEdit(){
		Bundle data = new Bundle();
		data.putString("action", "wordbooks_edit");
		actionListener.OnAction(data);		
	}

	public void setup() {
		// The same list instance is kept because the adapter is bound to it
		if (wordbooksList == null) wordbooksList = new ArrayList<Wordbook>(); else wordbooksList.clear();
		// With no database nothing is loaded and no adapter is attached.
		SQLiteDatabase database = DatabaseHelper.getReadableDatabase();
		if (database != null) {
			String query;
			Cursor result;

			// add first wordbook
			query = "SELECT COUNT(*) AS N FROM (SELECT DISTINCT lang1_word, lang1_class FROM words)";
			result = database.rawQuery(query, null);
			result.moveToFirst();
			wordbooksList.add(new Wordbook("0", getString(R.string.wordbook_first), result.getString(0), null, null));
			result.close();

			// category
			wordbooksList.add(null);

			// add wordbooks
			query = "SELECT _id, name, image FROM wordbooks";
			result = database.rawQuery(query, null);

			result.moveToFirst();
			while (!result.isAfterLast()) {
				// UNION ALL yields two rows: the total entries, then the entries at level 4. A
				// table named wordbook_<_id> must exist for every wordbooks row.
				Cursor result2 = database.rawQuery("SELECT COUNT(*) FROM wordbook_" + result.getString(0) + " UNION ALL SELECT COUNT(*) FROM wordbook_" + result.getString(0) +" WHERE level = 4", null);
				result2.moveToFirst();
				int count    = result2.getInt(0);
				result2.moveToNext();
				int complete = result2.getInt(0);
				result2.close();
				// With 3 of 8 complete, 0.375 * 100 = 37.5 rounds to 38. An empty wordbook gives
				// 0f / 0f = NaN, and Math.round(NaN) returns 0.
				int p =  Math.round(( (float)complete / (float)count )* 100);

				// add info
				byte[] data = result.getBlob(2);
				Bitmap img = null;
				// A blob that is null or cannot be decoded leaves img null, and getView then falls
				// back to a drawable.
				try{
					img = BitmapFactory.decodeByteArray(data, 0, data.length);       
				} catch(Throwable ex) {}				
				wordbooksList.add(new Wordbook(result.getString(0), result.getString(1), String.valueOf(count), String.valueOf(p), img));			
				result.moveToNext();
			}				
			result.close();			
			database.close();

			// Only the first setup call attaches an adapter. Later calls tell it that the list
			// changed.
			if (wordbooksListView.getAdapter() == null) {
				wordbooksListView.setAdapter(new DataAdapter()); 
			} else {
				((DataAdapter) wordbooksListView.getAdapter()).notifyDataSetChanged();
			}
		}
	}

	// ------ list of wordbooks adapter ------
	//
	class DataAdapter extends ArrayAdapter<Wordbook> {		
		DataAdapter() {
			super(getActivity(), R.layout.wordbook_item, wordbooksList);
		}

		/**
		 * The three types are divider (0), first entry (1) and wordbook rows (2); ListView
		 * requires every returned type to fall in 0..2.
		 */
		public int getViewTypeCount() {
			return 3;
		}

		public int getItemViewType(int position) {
			int type = 2;
			if (position == 1)
				type = 0;
			else
				if (position == 0)
					type = 1;

			return type;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			int type = getItemViewType(position);

			// A recycled divider view is returned as is because it has no data to bind.
			if (type == 0) {
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = getActivity().getLayoutInflater().inflate(R.layout.wordbook_item_divider, parent, false);
					convertView.setTag(holder);
				} 
			} else  {
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = getActivity().getLayoutInflater().inflate(R.layout.wordbook_item, parent, false);
					holder.text1 = (TextView) convertView.findViewById(R.id.text1);
					holder.text2 = (TextView) convertView.findViewById(R.id.text2);
					holder.image = (ImageView) convertView.findViewById(R.id.image);
					holder.rowLayout = (LinearLayout) convertView.findViewById(R.id.rowLayout);
					convertView.setTag(holder);
					// Listeners are attached only when a view is inflated; recycled views keep the
					// ones they already have.
					convertView.setOnClickListener(rowClickListener);     
					convertView.setOnTouchListener(rowTouchListener);     
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				Wordbook item = wordbooksList.get(position);		

				// The click listener uses this position to find the row's Wordbook.
				holder.id = position;
				holder.text1.setText(item.name);

				// Position 0 gets the generic icon and the other rows get the user icon; a decoded
				// image takes precedence over both.
				if (item.image != null)
					holder.image.setImageBitmap(item.image);
				else
					if (position == 0)
						holder.image.setImageResource(R.drawable.ic_wordbook);
					else
						holder.image.setImageResource(R.drawable.ic_wordbook_user);

				// The first entry has no completion value, so it shows only the count.
				if (type == 1) {
					holder.text2.setText(String.format(getString(R.string.wordbook_stat_count), item.count));				
				} else {
					holder.text2.setText(String.format(getString(R.string.wordbook_stat_count), item.count) + String.format(getString(R.string.wordbook_stat_complete), item.complete) +"%");				
				}
			}

			return convertView;
		}
	}

	// ------ onClick handlers ------
	//
	private View.OnClickListener rowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ViewHolder holder = (ViewHolder)v.getTag();
			Wordbook item = wordbooksList.get(holder.id);		
			Bundle data = new Bundle();
			data.putString("action", "words");
			data.putString("wordbookID", item.id);
			data.putString("wordbookName", item.name);
			actionListener.OnAction(data);			
		}
	};

	private View.OnTouchListener rowTouchListener = new View.OnTouchListener() {	
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			TextView text1 = (TextView) v.findViewById(R.id.text1);
			TextView text2 = (TextView) v.findViewById(R.id.text2);

			// ACTION_UP and ACTION_CANCEL restore the normal colors.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {				
				v.setBackgroundColor(getResources().getColor(R.color.row_pressed));
				text1.setTextColor(Color.WHITE);
				text2.setTextColor(Color.WHITE);
			}
			
			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				text1.setTextColor(Color.BLACK);
				text2.setTextColor(getResources().getColor(R.color.gray));
				v.setBackgroundColor(Color.WHITE);				
			}

			// Returning false lets the event carry on, so the click listener still fires after the
			// colour change.
			return false;
		}
	};

	// ------ helpers ------
	//
	static class ViewHolder {
		int id;
		TextView text1;
		TextView text2;
		ImageView image;
		LinearLayout rowLayout;
	}

	private class Wordbook  {
		public String id;
		public String name;
		/**
		 * Counts are kept as strings, ready for the String.format templates.
		 */
		public String count;	
		public String complete;		
		public Bitmap image;

		public Wordbook(String id, String name, String count, String complete, Bitmap image) {
			this.id = id;
			this.name    = name;
			this.count   = count;
			this.complete = complete;
			this.image = image;
		}
	}

	// ------ activity interface ------
	//
	public interface OnActionListener {
		public void OnAction(Bundle data);
	}	
}
