/*
 * Shows the start screen for one wordbook, or for all words when the ID is "0", where the user
 * picks an exercise or the learn mode and sees how many words sit at each level. Each pick is
 * passed to the host activity as a Bundle whose "action" key names the view's tag. Exercise 3 is
 * forwarded only if matching words exist. Learn mode first checks the database schema version and
 * then offers an alphabetical or random order through a context menu. Confirmation and error
 * messages are shown in DialogFragments that find this fragment again by TAG, so it must be added
 * under that tag.
 */
package info.telsavo.LearnWords.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import info.telsavo.LearnWords.LearnWords;
import info.telsavo.LearnWords.R;
import info.telsavo.LearnWords.util.DatabaseHelper;
import info.telsavo.LearnWords.util.Stat;

public class LearnSelect extends Fragment {
	public static final String TAG = "LearnSelect";
	
	/**
	 * Dialog IDs double as the fragment-manager tags in showAlertDialog, so each must stay
	 * distinct.
	 */
	private static final int DIALOG_RESET = 0;
	private static final int DIALOG_NO_WORDS = 1;
	private static final int DIALOG_DB_OLD = 2;
	
	/**
	 * Set in onAttach and used for every request to the activity: title, learn1 and exercise
	 * actions.
	 */
	private OnActionListener actionListener;
	private View layoutContent;
	
	private String wordbookName;
	/**
	 * Package-visible so the reset dialog can pass it to Stat.resetStat; "0" selects the combined
	 * view over all words.
	 */
	String wordbookID;
	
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
		
		// Retaining the instance keeps wordbookID and wordbookName across configuration changes,
		// and lets the dialogs find this same object by TAG.
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		wordbookID = getArguments().getString("wordbookID");
		wordbookName = getArguments().getString("wordbookName");
		
		View v = inflater.inflate(R.layout.learn_select, container, false);
		layoutContent = v;
		
		// With "0", the description switches to the all-words text; setup also hides the level
		// counters for this case.
		if(wordbookID.equals("0")) ((TextView)v.findViewById(R.id.textDescription)).setText(R.string.descriptionAll);
		
		// обработка кликов
		v.findViewById(R.id.exercise_1_text).setOnClickListener(rowClickListener);
		// Each row gets both listeners: the touch listener only recolours the text and returns
		// false, so the click still reaches rowClickListener.
		v.findViewById(R.id.exercise_1_text).setOnTouchListener(rowTouchListener);
		v.findViewById(R.id.exercise_2_text).setOnClickListener(rowClickListener);
		v.findViewById(R.id.exercise_2_text).setOnTouchListener(rowTouchListener);
		v.findViewById(R.id.exercise_3_text).setOnClickListener(rowClickListener);
		v.findViewById(R.id.exercise_3_text).setOnTouchListener(rowTouchListener);
		v.findViewById(R.id.exercise_4_text).setOnClickListener(rowClickListener);
		v.findViewById(R.id.exercise_4_text).setOnTouchListener(rowTouchListener);
		
		v.findViewById(R.id.learn_1_text).setOnClickListener(rowClickListener);
		v.findViewById(R.id.learn_1_text).setOnTouchListener(rowTouchListener);
		
		// The reset button is shown only on tablets; it opens the same confirmation dialog as
		// actionResetStat.
		if(LearnWords.isTablet) {
			v.findViewById(R.id.btnReset).setVisibility(View.VISIBLE);
			
			// обработка кноки сброса статистики
			v.findViewById(R.id.btnReset).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					actionResetStat();
				}
			});
		}
		
		// registerForContextMenu makes the view long-clickable, so setLongClickable(false) must
		// come after it; the menu then opens only through the tap in rowClickListener, which
		// checks the database version first.
		registerForContextMenu(v.findViewById(R.id.learn_1_text));
		v.findViewById(R.id.learn_1_text).setLongClickable(false);
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The activity receives the wordbook name as a "title" action before the counters are
		// drawn.
		Bundle data = new Bundle();
		data.putString("action", "title");
		data.putString("title", wordbookName);
		actionListener.OnAction(data);
		
		// отображение статистики словаря
		setup();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getActivity().getMenuInflater().inflate(R.menu.menu_av_learn, menu);
	}
	
	/**
	 * Both menu items send the same learn1 Bundle and differ only in "sort" ("abc" or "rand"). Any
	 * other item goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		
		switch (item.getItemId()) {
		case R.id.item_abc:
			Bundle data = new Bundle();
			data.putString("action", "learn1");
			data.putString("wordbookID", wordbookID);
			data.putString("wordbookName", wordbookName);
			data.putString("sort", "abc");
			
			// вызываем обаботчик в Activity
			actionListener.OnAction(data);
			break;
		case R.id.item_rand:
			data = new Bundle();
			data.putString("action", "learn1");
			data.putString("wordbookID", wordbookID);
			data.putString("wordbookName", wordbookName);
			data.putString("sort", "rand");
			
			// вызываем обаботчик в Activity
			actionListener.OnAction(data);
			break;
		default:
			result = super.onContextItemSelected(item);
			break;
		}
		return result;
	}
	
	// обработчик клика на строке
	private View.OnClickListener rowClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Tags come from the layout and are forwarded unchanged as the action name; for
			// example, a tag "exercise2" becomes action "exercise2" together with the wordbookID.
			String tag = v.getTag().toString();
			  
			// learn1 - context menu
			if(tag.equals("learn1")) {
				// Version 3 or newer is required for learn mode; older databases get the
				// DIALOG_DB_OLD message instead.
				if(getDbVersion() >= 3) {
					getActivity().openContextMenu(v);
				}
				else {
					showAlertDialog(DIALOG_DB_OLD);
				}
			}
			else {
				// Exercise 3 - проверяем наличие слов в справочнике
				if(tag.equals("exercise3") && !exercise3hasWords()) {
					showAlertDialog(DIALOG_NO_WORDS);
				}
				else {
					Bundle data = new Bundle();
					data.putString("action", tag);
					data.putString("wordbookID", wordbookID);
					
					// вызываем обаботчик в Activity
					actionListener.OnAction(data);
				}
			}
		}
	};
	
	// обработчик подсветки строки
	private View.OnTouchListener rowTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				((TextView)v).setTextColor(Color.LTGRAY);
			}
			// ACTION_CANCEL is handled too, so a drag off the row restores the normal colour.
			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				((TextView)v).setTextColor(getResources().getColor(R.color.gray));
			}
            return false;
       }
	};
	
	// обработчик сброса статистики словаря
	public void actionResetStat() {
		showAlertDialog(DIALOG_RESET);
	}
	
	public String getWordbookName() {
		return wordbookName;
	}
	
	/**
	 * Also called by the reset dialog to redraw the counters after statistics are cleared.
	 */
	public void setup() {
		// отображает статистику
		if(wordbookID.equals("0")) {
			layoutContent.findViewById(R.id.labelAchievements).setVisibility(View.GONE);
			layoutContent.findViewById(R.id.layoutAchievements).setVisibility(View.GONE);
		}
		else {
			((TextView)layoutContent.findViewById(R.id.achievement1)).setText("0");
			((TextView)layoutContent.findViewById(R.id.achievement2)).setText("0");
			((TextView)layoutContent.findViewById(R.id.achievement3)).setText("0");
			((TextView)layoutContent.findViewById(R.id.achievement4)).setText("0");
			((TextView)layoutContent.findViewById(R.id.achievement5)).setText("0");
		
			SQLiteDatabase database = DatabaseHelper.getReadableDatabase();
			if(database != null) {
				Cursor result;
				// Returns one row per level present; levels with no words produce no row, so their
				// counters keep the "0" set above. Example: rows (0,12) and (2,5) give
				// achievement1=12, achievement3=5 and zero elsewhere.
				String sql = "SELECT level, COUNT(*) AS N FROM wordbook_"+wordbookID+" GROUP BY level";
				result = database.rawQuery(sql, null);
				
				result.moveToFirst();
				while(result.isAfterLast() == false) {
					if(result.getString(0).equals("0")) ((TextView)layoutContent.findViewById(R.id.achievement1)).setText(result.getString(1));
					else if(result.getString(0).equals("1")) ((TextView)layoutContent.findViewById(R.id.achievement2)).setText(result.getString(1));
					else if(result.getString(0).equals("2")) ((TextView)layoutContent.findViewById(R.id.achievement3)).setText(result.getString(1));
					else if(result.getString(0).equals("3")) ((TextView)layoutContent.findViewById(R.id.achievement4)).setText(result.getString(1));
					// Levels 0 to 4 map to achievement1 to achievement5; any other level value
					// leaves every counter unchanged.
					if(result.getString(0).equals("4")) ((TextView)layoutContent.findViewById(R.id.achievement5)).setText(result.getString(1));
					result.moveToNext();
				}
				result.close();
				
				database.close();
			}
		}
	}
	
	/**
	 * Counts the words whose label is not 'user', either across the whole words table or only
	 * those joined to this wordbook. Returns false when no database is available or the count is
	 * 0.
	 */
	private boolean exercise3hasWords() {
		boolean res = false;
		
		SQLiteDatabase database = DatabaseHelper.getReadableDatabase();
		if(database != null) {
			StringBuilder sql = new StringBuilder();
			
			if (wordbookID.equals("0")) {
				sql.append("SELECT COUNT(*) ");
				sql.append("FROM words ");
				sql.append("WHERE label <> 'user'");
			}
			else {
				sql.append("SELECT COUNT(*) ");
				sql.append("FROM words t1 JOIN wordbook_").append(wordbookID);
				sql.append(" t2 ON t1._id = t2.word_id ");
				sql.append("WHERE t1.label <> 'user'");
			}
			
			Cursor result = database.rawQuery(sql.toString(), null);
			
			result.moveToFirst();
			if(result.getInt(0) > 0) res = true;
			
			result.close();
			database.close();
		}
		
		return res;
	}
	
	// ****
	// методы для работы с диалоговыми окнами
	
	// отображает диалоговое окно
	private void showAlertDialog(int id) {
		// If a dialog with this ID is already in the fragment manager, repeated taps do not stack
		// a second copy.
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
		    return frag;
		}
	
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
		    int id = getArguments().getInt("id");
		    
		    // Looks up the host by TAG rather than holding a reference, so a recreated dialog
		    // still reaches the retained fragment.
		    final LearnSelect fragment = (LearnSelect)getFragmentManager().findFragmentByTag(TAG);
		    
		    AlertDialog dialog = null;
		    
		    switch (id) {
		    // диалог сброса статистики
			case DIALOG_RESET:
				dialog = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.dialog_reset)
					.setMessage(R.string.dialog_reset_text)
					.setPositiveButton(R.string.btn_yes,
					    new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int whichButton) {
					        	// сброс статистики
					        	Stat.resetStat(fragment.wordbookID);
								
								// обновление
					        	fragment.setup();
					        }
					    }
					)
					.setNegativeButton(R.string.btn_no, null)
					.create();
		    	break;
		    // диалог c сообщением об отсутствии слов
			case DIALOG_NO_WORDS:
				dialog = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.dialog_attention)
					.setMessage(R.string.dialog_no_words)
					.setPositiveButton(R.string.btn_close, null)
					.create();
		    	break;
		    // диалог c сообщением об устаревшем формате БД
			case DIALOG_DB_OLD:
				dialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_err)
				.setMessage(R.string.dialog_error_text_av)
				.setPositiveButton(R.string.btn_close, null)
				.create();
		    	break;
		    }
		    
		    return dialog;
		}
	}
	
	// получение версии БД
	private int getDbVersion() {
		// Yields 0 when no database is available or the dbversion table exists but has no rows.
		int version = 0;
		
		SQLiteDatabase database = DatabaseHelper.getReadableDatabase();
		if(database != null) {
			Cursor result = database.rawQuery("PRAGMA table_info(dbversion)", null);
		    
			if(result.moveToFirst()) {
				Cursor result2 = database.rawQuery("SELECT version FROM dbversion", null);
				
				if (result2.moveToFirst()) version = result2.getInt(0);
				
				result2.close();
				
			}
			else version = 1;
		    
			result.close();
			database.close();
		}
		
		return version;
	}
}
