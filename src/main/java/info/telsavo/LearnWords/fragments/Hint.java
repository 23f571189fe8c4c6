package info.telsavo.LearnWords.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import info.telsavo.LearnWords.R;

/**
 * Tablet's right pane while no wordbook is open: a hint whose string id comes in the "hint"
 * argument.
 */
public class Hint extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.hint, container, false);
		Bundle args = getArguments();
		((TextView) v.findViewById(R.id.textHint)).setText(args != null ? args.getInt("hint") : R.string.hint_select);
		return v;
	}
}
