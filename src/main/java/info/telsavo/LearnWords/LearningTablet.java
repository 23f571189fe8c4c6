/*
 * Hosts the word-learning screens as fragments in a single container, starting with LearnSelect.
 * onCreate first builds the database file path on external storage and hands it to DatabaseHelper,
 * then adds the start fragment. Each hosted fragment reports back through OnAction with a Bundle
 * whose "action" string chooses what to open or refresh. Exercise screens are pushed with a
 * back-stack name equal to their tag, and onKeyDown relies on that match to route the back key to
 * the visible exercise's finish method.
 */
package info.telsavo.LearnWords;

import android.annotation.SuppressLint;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import info.telsavo.LearnWords.fragments.LearnAv;
import info.telsavo.LearnWords.fragments.LearnFour;
import info.telsavo.LearnWords.fragments.LearnOne;
import info.telsavo.LearnWords.fragments.LearnSelect;
import info.telsavo.LearnWords.fragments.LearnThree;
import info.telsavo.LearnWords.fragments.LearnTwo;
import info.telsavo.LearnWords.util.DatabaseHelper;

/**
 * Implementing every fragment's listener lets all of them call the one OnAction method below.
 */
public class LearningTablet extends FragmentActivity implements LearnSelect.OnActionListener,
		LearnAv.OnActionListener, LearnOne.OnActionListener, LearnTwo.OnActionListener,
		LearnThree.OnActionListener, LearnFour.OnActionListener {

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.learning);

		// setFinishOnTouchOutside exists only from Honeycomb on, hence the version check and the
		// lint suppression; it stops a touch outside the window from closing the activity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setFinishOnTouchOutside(false);
		}

		// path to database file
		String path = Environment.getExternalStorageDirectory() + "/"
				+ getString(R.string.sd_path) + "/database.db";


        // The path is set before the first fragment is added below.
        DatabaseHelper.setPath(path);
		// Volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// add fragment "start"
		if (savedInstanceState == null) {
			// Only on a fresh start; after recreation the fragment manager restores LearnSelect
			// itself, and adding it again would stack a duplicate in the container.
			Fragment fragment = new LearnSelect();
			fragment.setArguments(getIntent().getExtras());
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			transaction.add(R.id.fragmentContainer1, fragment, "LearnSelect");
			transaction.commit();
		}
	}

	// orientation changed
	@Override
	protected void onSaveInstanceState(Bundle saveState) {
		super.onSaveInstanceState(saveState);
		// This also guarantees a non-null bundle on recreation, which makes onCreate skip adding
		// the start fragment.
		saveState.putBoolean("rotate", true);
	}

	@Override
	public void OnAction(Bundle data) {

		// Every callback bundle must carry an "action" string; a missing one throws on the first
		// equals call.
		String action = data.getString("action");

		// add fragment "one"
		if (action.equals("exercise1")) {

			// Exercises are added on top of LearnSelect rather than replacing it, and the
			// back-stack name matches the tag so onKeyDown can find the fragment by that name.
			Fragment fragment = new LearnOne();
			fragment.setArguments(data);
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			transaction.add(R.id.fragmentContainer1, fragment, "LearnOne");
			transaction.addToBackStack("LearnOne");
			transaction.commit();
			
			// add fragment "two"
		} else if (action.equals("exercise2")) {

			Fragment fragment = new LearnTwo();
			fragment.setArguments(data);
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			transaction.add(R.id.fragmentContainer1, fragment, "LearnTwo");
			transaction.addToBackStack("LearnTwo");
			transaction.commit();
			
			// add fragment "three"
		} else if (action.equals("exercise3")) {

			Fragment fragment = new LearnThree();
			fragment.setArguments(data);
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			transaction.add(R.id.fragmentContainer1, fragment, "LearnThree");
			transaction.addToBackStack("LearnThree");
			transaction.commit();
			
		// add fragment "four"
		} else if (action.equals("exercise4")) {

			Fragment fragment = new LearnFour();
			fragment.setArguments(data);
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			transaction.add(R.id.fragmentContainer1, fragment, "LearnFour");
			transaction.addToBackStack("LearnFour");
			transaction.commit();

		} else if (action.equals("update_stat")) {

			// Refreshes the start screen in place without a transaction; nothing happens if
			// LearnSelect is not in the manager.
			LearnSelect startFrag = (LearnSelect) getSupportFragmentManager()
					.findFragmentByTag("LearnSelect");
			if (startFrag != null) {
				startFrag.setup();
			}

		} else if (action.equals("learn1")) {

			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			LearnSelect startFrag = (LearnSelect) getSupportFragmentManager()
					.findFragmentByTag("LearnSelect");
			// The wordbook name chosen in LearnSelect travels to LearnAv inside the same bundle
			// the caller sent.
			data.putString("wordbookName", startFrag.getWordbookName());
			Fragment fragment = new LearnAv();
			fragment.setArguments(data);
			// Unlike the exercises this replaces the container's content, so LearnSelect's view is
			// removed until the back stack entry is popped.
			transaction.replace(R.id.fragmentContainer1, fragment, "LearnAv");
			transaction.addToBackStack("LearnAv");
			transaction.commit();
			
		}
	}

	// Handle "back" button
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// name of the last back stack entry
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			// The top entry is the latest committed transaction; after "exercise2" it is
			// "LearnTwo".
			String sharedBackStackName = getSupportFragmentManager()
					.getBackStackEntryAt(
							getSupportFragmentManager()
									.getBackStackEntryCount() - 1).getName();
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				
				// on back from LearnOne
				if (sharedBackStackName.equals("LearnOne")) {

					LearnOne frag = (LearnOne) getSupportFragmentManager()
							.findFragmentByTag("LearnOne");
					// Back is handed to the fragment's own finish and consumed by returning true,
					// instead of letting the default handling pop the stack.
					frag.finish();
					return true;
					
					// on back from LearnTwo
				} else if (sharedBackStackName.equals("LearnTwo")) {

					LearnTwo frag = (LearnTwo) getSupportFragmentManager()
							.findFragmentByTag("LearnTwo");
					frag.finish();
					return true;
					
					// on back from LearnThree
				} else if (sharedBackStackName.equals("LearnThree")) {

					LearnThree frag = (LearnThree) getSupportFragmentManager()
							.findFragmentByTag("LearnThree");
					frag.finish();
					return true;
					
					// on back from LearnFour
				} else if (sharedBackStackName.equals("LearnFour")) {

					LearnFour frag = (LearnFour) getSupportFragmentManager()
							.findFragmentByTag("LearnFour");
					frag.finish();
					return true;
					
				}
			}

		}
		// Other keys, an empty back stack, or a top entry such as "LearnAv" get the default
		// handling.
		return super.onKeyDown(keyCode, event);
	}

}
