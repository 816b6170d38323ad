/*
 * Login screen that switches between an introduction pager with a page indicator and a spinning
 * progress wheel with a status line. setLoadingState and setProgressText update the views and also
 * record their values in instanceBundle. onSaveInstanceState saves that bundle and onCreate reads
 * it back, so the mode, message and finished flag survive recreation. onCreateView replays the
 * saved loading state. The options menu shows a sign-in action that opens AuthActivity unless
 * loading is active.
 */
package mobi.alleno.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import mobi.alleno.AuthActivity;
import mobi.alleno.R;
import mobi.alleno.adapters.LoginPagerAdapter;
import mobi.alleno.ui.CirclePageIndicator;
import mobi.alleno.ui.ProgressWheel;

public class LoginFragment extends Fragment {

	private static final String KEY_INSTANCE_BUNDLE = "mobi.alleno.fragments.LoginFragment_key.instance.bundle";
	private static final String KEY_FINISHED = "mobi.alleno.fragments.LoginFragment_key.finished";
	private static final String KEY_LOADING_STATE = "mobi.alleno.fragments.LoginFragment_key.loading.state";
	private static final String KEY_LOADING_STRING = "mobi.alleno.fragments.LoginFragment_key.loading.string";

	public static final String TAG = "mobi.alleno.fragments.LoginFragment_tag";
	
	private ViewPager pager;
	private CirclePageIndicator pageIndicator;
	private ProgressWheel progressWheel;
	private TextView progressText;

	/**
	 * Mirror of the saved state, written by each setter; it is the only thing put into the
	 * outgoing state bundle.
	 */
	private Bundle instanceBundle = new Bundle();

	private boolean finished = false;
    private boolean loadingState = false;
    private String loadingString = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// On recreation the three values are read back from the nested bundle that
		// onSaveInstanceState stored.
		if (savedInstanceState != null) {
			instanceBundle = savedInstanceState.getBundle(KEY_INSTANCE_BUNDLE);
			if (instanceBundle != null) {
				finished = instanceBundle.getBoolean(KEY_FINISHED);
                loadingState = instanceBundle.getBoolean(KEY_LOADING_STATE);
                loadingString = instanceBundle.getString(KEY_LOADING_STRING);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_login, container, false);

		pager = (ViewPager) view.findViewById(R.id.fragment_login_pager);
		pageIndicator = (CirclePageIndicator) view.findViewById(R.id.fragment_login_pageindicator);
		progressWheel = (ProgressWheel) view.findViewById(R.id.fragment_login_progresswheel);
		progressText = (TextView) view.findViewById(R.id.fragment_login_progresstext);
		
		// Applied after the views are found, since setLoadingState touches all four of them. This
		// restores the loading or pager mode after recreation.
		setLoadingState(loadingState);

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBundle(KEY_INSTANCE_BUNDLE, instanceBundle);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_login_actions, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
        int id = item.getItemId();
        if (id == R.id.fragment_login_actions_signin) {
            Intent auth = new Intent(getActivity(), AuthActivity.class);
            startActivity(auth);
        } else {
            result = super.onOptionsItemSelected(item);
        }
		return result;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Hides the sign-in action while loading. setLoadingState invalidates the menu, so this
		// check runs again on every mode change.
		if (loadingState)
			menu.findItem(R.id.fragment_login_actions_signin).setVisible(false);

		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Loading mode detaches the pager adapter and shows the wheel with the stored loadingString.
	 * Leaving it installs a new LoginPagerAdapter, reattaches the indicator and clears the text.
	 * It uses the views directly, so it must not be called before onCreateView.
	 */
	public void setLoadingState(boolean state) {
		if (state) {
            pager.setAdapter(null);
            progressWheel.spin();
            setProgressText(loadingString);
			pager.setVisibility(ViewPager.GONE);
			pageIndicator.setVisibility(CirclePageIndicator.GONE);
			progressWheel.setVisibility(ProgressWheel.VISIBLE);
            progressText.setVisibility(ProgressWheel.VISIBLE);
		} else {
			pager.setAdapter(new LoginPagerAdapter(getResources(),
							getFragmentManager()));
			pageIndicator.setViewPager(pager);
            progressWheel.stopSpinning();
            setProgressText(null);
			pager.setVisibility(ViewPager.VISIBLE);
			pageIndicator.setVisibility(CirclePageIndicator.VISIBLE);
			progressWheel.setVisibility(ProgressWheel.GONE);
            progressText.setVisibility(ProgressWheel.GONE);
		}
		loadingState = state;
		instanceBundle.putBoolean(KEY_LOADING_STATE, state);
		// getActivity is null while the fragment is detached; the menu refresh is then skipped,
		// though the state is still recorded.
		if (getActivity() != null)
			getActivity().supportInvalidateOptionsMenu();
	}

	/**
	 * Null shows an empty line but is stored as null, so a later setLoadingState(true) also shows
	 * an empty line.
	 */
	public void setProgressText(String text) {
        if (text != null)
            progressText.setText(text);
		else
			progressText.setText("");
        loadingString = text;
        instanceBundle.putString(KEY_LOADING_STRING, text);
	}

	/**
	 * Only records the flag for callers that read it through isFinished; nothing in this fragment
	 * acts on it.
	 */
	public void setFinished(boolean finished) {
		this.finished = finished;
		instanceBundle.putBoolean(KEY_FINISHED, finished);
	}

	public boolean isFinished() {
		return finished;
	}

}
