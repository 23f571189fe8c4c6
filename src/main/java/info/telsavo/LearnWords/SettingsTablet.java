/*
 * Shows the Settings fragment in its own activity and passes it a "tablet" argument set to true.
 * The fragment is added only on first creation, and the fragment manager restores it after
 * recreation.
 */
package info.telsavo.LearnWords;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import info.telsavo.LearnWords.fragments.Settings;

public class SettingsTablet extends FragmentActivity implements Settings.OnActionListener {

	@Override
	@SuppressLint("NewApi") 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
	    setContentView(R.layout.settings_about);

	    // setFinishOnTouchOutside exists only from Honeycomb on, so older versions skip the call.
	    // On newer ones, touching outside the window does not close the activity.
	    if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.HONEYCOMB){
	    	setFinishOnTouchOutside(false);
	    }
	    
		// After recreation the saved state is non-null and the "Settings" fragment is restored
		// automatically, so adding it again would create a duplicate.
		if (savedInstanceState==null){
			Fragment f = new Settings();
	    	Bundle args = new Bundle();		    
			args.putBoolean("tablet", true);	
			f.setArguments(args);
			FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
			tr.add(R.id.fragmentContainer1, f, "Settings");
			tr.commit();	
	    }
	}
		
	@Override
	protected void onSaveInstanceState(Bundle saveState) {
		super.onSaveInstanceState(saveState);
		saveState.putBoolean("rotate", true);
	}
	
	/**
	 * Actions reported by the Settings fragment are ignored by this activity.
	 */
	@Override
	public void OnAction(Bundle data) {		
	}
}
