/*
 * Dialog fragment with a title-less window whose layout has a single OK view that dismisses it.
 */
package mobi.alleno.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import mobi.alleno.R;

public class NoInternetDialog extends DialogFragment {
	public static final String TAG = "mobi.alleno.ui.NoInternetDialog_tag";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_nointernet, container, false);
		TextView ok = (TextView) view.findViewById(R.id.dialog_nointernet_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing through the fragment lets the fragment manager remove the fragment
				// along with its dialog.
				NoInternetDialog.this.dismiss();
			}
		});
		return view;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The title feature must be requested before the window gets its content, which
		// DialogFragment sets after this method returns.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}
}
