/*
 * Static fragment that only inflates the menu hint layout; it holds no state and does nothing
 * beyond creating its view.
 */
package mobi.alleno.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import mobi.alleno.R;

public class MenuHintFragment extends Fragment {

	public static final String TAG = "mobi.alleno.fragments.MenuHintFragment_tag";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_menuhint, container, false);

		return view;
	}
	
}
