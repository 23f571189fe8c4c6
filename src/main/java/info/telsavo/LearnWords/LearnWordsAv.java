/*
 * Shows the LearnAv fragment alone in the first container, using this activity's intent extras as
 * the fragment's arguments; LearnWords starts it for the "learn1" action with the wordbook bundle.
 * It builds the same custom title bar as the main screen, without the title-bar buttons, and
 * handles only the "title" action.
 */
package info.telsavo.LearnWords;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import info.telsavo.LearnWords.fragments.LearnAv;

public class LearnWordsAv extends FragmentActivity implements LearnAv.OnActionListener {
	public static Typeface FONT;
	private TextView actionBarView;
	
	@SuppressLint({ "InlinedApi", "NewApi" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Requested before setContentView: custom title up to Honeycomb, action bar on later
		// versions.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2)
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		else
			requestWindowFeature(Window.FEATURE_ACTION_BAR);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// ActionBar initialize
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			LayoutInflater inflator = (LayoutInflater) 
			     this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View abView = inflator.inflate(R.layout.action_bar, null);
			actionBarView = (TextView) abView.findViewById(R.id.title);
			
			ActionBar ab = getActionBar();
			if(ab != null) {
				ab.setDisplayShowCustomEnabled(true);
				ab.setDisplayShowTitleEnabled(false);
				try {
					ab.setIcon(R.drawable.ic_launcher);
				} catch (NoSuchMethodError e) {}
				ab.setDisplayShowCustomEnabled(true);
				ab.setCustomView(abView, new ActionBar.LayoutParams(Gravity.CENTER));
			}
		} else {
			// On old platforms only the title text is bound; this screen has no title-bar buttons.
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.action_bar_old);
			actionBarView = (TextView) findViewById(R.id.title);
			
        }
		
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Only on a fresh start, so a restored LearnAv is not added a second time.
		if (savedInstanceState == null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

			Fragment fragment = new LearnAv();
			// The extras LearnWords put on the intent reach the fragment unchanged.
			fragment.setArguments(getIntent().getExtras());
			transaction.replace(R.id.fragmentContainer1, fragment, "LearnAv");
			transaction.commit();
        }
	}

	@SuppressLint("NewApi")
	private void setAbTitle(String title) {
		actionBarView.setText(title);
	}

	@SuppressLint("NewApi")
	@Override
	public void OnAction(Bundle data) {
		String action = data.getString("action");
		// Any action other than "title" is ignored here.
		if (action.equals("title")) {
			setAbTitle(data.getString("title"));
		}
    }
}
