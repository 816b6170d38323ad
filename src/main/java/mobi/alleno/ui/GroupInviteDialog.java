/*
 * Shows an invitation to join a group. The positive button sends an execute.groupJoin request
 * without waiting for its result and closes; the negative button only closes. Closing, when a VK
 * session exists, records in default SharedPreferences that this account has handled the invite
 * and removes the run counter, then dismisses.
 */
package mobi.alleno.ui;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApiConst;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;

import mobi.alleno.R;
import mobi.alleno.components.MyVkSettings;

public class GroupInviteDialog extends DialogFragment {
    public static final String TAG = "mobi.alleno.ui.GroupInviteDialog_tag";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_groupinvite, container, false);

        final TextView positive = (TextView) view.findViewById(R.id.dialog_groupinvite_button_positive);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calls a server-side execute procedure with a fixed API version; the dialog
                // closes at once, without waiting for any reply.
                VKRequest request = new VKRequest("execute.groupJoin",
                        VKParameters.from(VKApiConst.VERSION, "4.9"));
                // A null listener means neither success nor failure of the join is observed.
                request.executeWithListener(null);
                closeDialog();
            }
        });

        final TextView negative = (TextView) view.findViewById(R.id.dialog_groupinvite_button_negative);
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDialog();
            }
        });

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    private void closeDialog() {
        // The login check is needed because the preference key is built from the token's user id;
        // without a session nothing is saved and the dialog only dismisses.
        if(VKSdk.isLoggedIn()) {
            final SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            prefsEditor.putBoolean(MyVkSettings.getGroupInviteKey(VKSdk.getAccessToken().userId), true);
            prefsEditor.remove(MyVkSettings.PREFERENCE_RUN_COUNTER);
            // commit writes synchronously; its boolean result is not checked.
            prefsEditor.commit();
        }
        dismiss();
    }
}
