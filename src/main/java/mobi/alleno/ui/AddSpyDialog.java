/*
 * Walks the user through adding a VK user to the watched list as a small state machine keyed by
 * uiMode. Each button press reads uiMode and calls setDialogUiMode, which switches which views
 * show, sets their texts and stores the new mode in the argument Bundle; the picked user is stored
 * in the same Bundle, so onCreate restores both when the fragment is recreated. From the choice
 * screen the user either types an id, which checkProvidedVkId looks up through users.get, or picks
 * from an AddSpyAdapter list; either way ends on a confirmation screen. Confirming runs
 * AddSpyTask, which writes to the database off the main thread, asks TabsActivity to refresh and
 * dismisses the dialog.
 */
package mobi.alleno.ui;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKApiConst;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;

import mobi.alleno.R;
import mobi.alleno.TabsActivity;
import mobi.alleno.adapters.AddSpyAdapter;
import mobi.alleno.components.SpyLogItem;
import mobi.alleno.components.UserItem;
import mobi.alleno.database.DatabaseManager;

import org.json.JSONArray;
import org.json.JSONException;

public class AddSpyDialog extends DialogFragment {
    public static final String TAG = "mobi.alleno.ui.AddSpyDialog_tag";

    private static final String KEY_UI_MODE = "mobi.alleno.ui.AddSpyDialog_key.ui.mode";
    private static final String KEY_USER = "mobi.alleno.ui.AddSpyDialog_key.user";

    /**
     * Screen modes; uiMode holds one of these and every click handler switches on it.
     */
    private static final int MODE_INPUT = 1;
    private static final int MODE_LOADING = 2;
    private static final int MODE_CONFIRMATION = 3;
    private static final int MODE_ERROR_REACHLIMIT = 4;
    private static final int MODE_ERROR_WRONGID = 5;
    private static final int MODE_ERROR_UNKNOWN = 6;
    private static final int MODE_LIST = 7;
    private static final int MODE_CHOICE = 8;

    private TextView title;
    private EditText vkid;
    private TextView info;
    private ImageView photo;
    private TextView name;
    private RadioGroup choice;
    private TextView description;
    private ProgressWheel progress;
    private ListView list;
    private TextView negative;
    private TextView positive;

    /**
     * Zero matches no mode; onCreate replaces it with the mode from the arguments before any view
     * is built.
     */
    private int uiMode = 0;
    /**
     * Person to be added; set from a list pick or a successful lookup and read by the confirmation
     * screen and the positive button.
     */
    private UserItem user = null;

    public static AddSpyDialog newInstance(int spySize) {
        final AddSpyDialog dialog = new AddSpyDialog();
        final Bundle args = new Bundle();

        // With 24 entries the dialog opens on the choice screen; at 25 or more it opens on the
        // limit screen, whose only button dismisses.
        if (spySize < 25) {
            args.putInt(KEY_UI_MODE, AddSpyDialog.MODE_CHOICE);
        } else {
            args.putInt(KEY_UI_MODE, AddSpyDialog.MODE_ERROR_REACHLIMIT);
        }

        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both values come from the arguments rather than savedInstanceState, because
        // setDialogUiMode and setDialogUserData write back into this Bundle, so a recreated dialog
        // resumes the last mode and user.
        uiMode = getArguments().getInt(KEY_UI_MODE);
        user = getArguments().getParcelable(KEY_USER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_addspy, container, false);

        title = (TextView) view.findViewById(R.id.dialog_addspy_title);
        vkid = (EditText) view.findViewById(R.id.dialog_addspy_vkid);
        info = (TextView) view.findViewById(R.id.dialog_addspy_info);
        photo = (ImageView) view.findViewById(R.id.dialog_addspy_photo);
        name = (TextView) view.findViewById(R.id.dialog_addspy_name);
        progress = (ProgressWheel) view.findViewById(R.id.dialog_addspy_progresswheel);
        description = (TextView) view.findViewById(R.id.dialog_addspy_description);
        choice = (RadioGroup) view.findViewById(R.id.dialog_addspy_choice);
        list = (ListView) view.findViewById(R.id.dialog_addspy_list);
        negative = (TextView) view.findViewById(R.id.dialog_addspy_button_negative);
        positive = (TextView) view.findViewById(R.id.dialog_addspy_button_positive);

        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (uiMode) {
                    case MODE_CONFIRMATION:
                        // Without a user nothing happens and the confirmation screen stays.
                        if (user != null) {
                            final AddSpyTask addSpyTask = new AddSpyTask();
                            addSpyTask.execute(user);
                            // Both buttons stay disabled until the task dismisses the dialog, so a
                            // second tap cannot start another insert.
                            negative.setEnabled(false);
                            positive.setEnabled(false);
                        }
                        break;
                    case MODE_INPUT:
                    case MODE_ERROR_WRONGID:
                    case MODE_ERROR_UNKNOWN:
                        final String vkidValue = vkid.getText().toString();
                        // An empty field is ignored and the mode is unchanged.
                        if (!vkidValue.isEmpty()) {
                            // Loading mode disables both buttons, so no second lookup can start
                            // until the response switches to confirmation or an error mode.
                            setDialogUiMode(MODE_LOADING);
                            checkProvidedVkId(vkidValue);
                        }
                        break;
                    case MODE_ERROR_REACHLIMIT:
                        dismiss();
                        break;
                    case MODE_CHOICE:
                        // If neither radio button is checked the press does nothing.
                        if (choice.getCheckedRadioButtonId() == R.id.dialog_addspy_choice_anyone) {
                            setDialogUiMode(MODE_INPUT);
                        } else if (choice.getCheckedRadioButtonId() == R.id.dialog_addspy_choice_friend) {
                            setDialogUiMode(MODE_LIST);
                        }
                        break;
                }
            }
        });

        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (uiMode) {
                    case MODE_CONFIRMATION:
                        // Back from confirmation returns to whichever source the radio group still
                        // shows, the typed id or the friend list.
                        if (choice.getCheckedRadioButtonId() == R.id.dialog_addspy_choice_anyone) {
                            setDialogUiMode(MODE_INPUT);
                        } else if (choice.getCheckedRadioButtonId() == R.id.dialog_addspy_choice_friend) {
                            setDialogUiMode(MODE_LIST);
                        }
                        break;
                    case MODE_INPUT:
                    case MODE_ERROR_WRONGID:
                    case MODE_ERROR_UNKNOWN:
                        setDialogUiMode(MODE_CHOICE);
                        break;
                    case MODE_LIST:
                        // The old adapter is dropped because entering list mode again builds a
                        // fresh AddSpyAdapter.
                        list.setAdapter(null);
                        setDialogUiMode(MODE_CHOICE);
                        break;
                    case MODE_CHOICE:
                        dismiss();
                        break;
                }
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The tapped row's item is stored as the user and persisted in the arguments
                // before the confirmation screen reads it.
                setDialogUserData((UserItem) list.getItemAtPosition(position));
                setDialogUiMode(AddSpyDialog.MODE_CONFIRMATION);
            }
        });

        // Applies the mode read in onCreate now that the views exist; since the field already
        // holds it, the arguments are not rewritten.
        setDialogUiMode(uiMode);

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title bar is removed here because a window feature must be requested before the
        // dialog's content is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * The parameter shadows the field; the field is only updated at the end. Only loading disables
     * the buttons, and only confirmation and the two id-error modes enable them again.
     */
    private void setDialogUiMode(int uiMode) {
        switch (uiMode) {
            case MODE_INPUT:
                title.setVisibility(View.VISIBLE);
                vkid.setVisibility(View.VISIBLE);
                info.setVisibility(View.VISIBLE);
                photo.setVisibility(View.GONE);
                name.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                description.setVisibility(View.GONE);
                choice.setVisibility(View.GONE);
                list.setVisibility(View.GONE);
                negative.setVisibility(View.VISIBLE);
                positive.setVisibility(View.VISIBLE);

                title.setText(R.string.dialog_addspy_title_vkdomain);
                info.setText(R.string.dialog_addspy_info_input);
                info.setTextColor(getResources().getColor(R.color.app_color_text_secondary));
                negative.setText(R.string.dialog_addspy_button_negative_input);
                positive.setText(R.string.dialog_addspy_button_positive_input);

                break;
            case MODE_LOADING:
                // INVISIBLE rather than GONE keeps these views' space, so the dialog does not
                // shrink while the progress wheel shows.
                title.setVisibility(View.INVISIBLE);
                vkid.setVisibility(View.INVISIBLE);
                info.setVisibility(View.INVISIBLE);
                photo.setVisibility(View.GONE);
                name.setVisibility(View.GONE);
                description.setVisibility(View.GONE);
                choice.setVisibility(View.GONE);
                list.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                negative.setEnabled(false);
                positive.setEnabled(false);
                negative.setText(R.string.dialog_addspy_button_negative_input);
                positive.setText(R.string.dialog_addspy_button_positive_input);

                break;
            case MODE_CONFIRMATION:
                title.setVisibility(View.INVISIBLE);
                vkid.setVisibility(View.INVISIBLE);
                info.setVisibility(View.VISIBLE);
                photo.setVisibility(View.VISIBLE);
                name.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
                description.setVisibility(View.GONE);
                choice.setVisibility(View.GONE);
                list.setVisibility(View.GONE);
                negative.setVisibility(View.VISIBLE);
                positive.setVisibility(View.VISIBLE);

                info.setText(R.string.dialog_addspy_info_confirmation);
                info.setTextColor(getResources().getColor(R.color.app_color_text_secondary));

                // With no user set, the name and photo keep whatever they showed before.
                if (user != null) {
                    name.setText(user.getFullName());
                    // The placeholder shows until the photo loads, and the circle transform crops
                    // it round.
                    Picasso.with(getActivity()).load(user.getPhoto100())
                            .placeholder(R.drawable.photo_placeholder_circle)
                            .transform(new PicassoCircleTransform()).into(photo);
                }

                negative.setEnabled(true);
                positive.setEnabled(true);
                negative.setText(R.string.dialog_addspy_button_negative_confirmation);
                positive.setText(R.string.dialog_addspy_button_positive_confirmation);

                break;
            // The limit screen shows only the positive button, which dismisses the dialog.
            case MODE_ERROR_REACHLIMIT:
                title.setVisibility(View.VISIBLE);
                vkid.setVisibility(View.GONE);
                info.setVisibility(View.VISIBLE);
                photo.setVisibility(View.GONE);
                name.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                description.setVisibility(View.GONE);
                choice.setVisibility(View.GONE);
                list.setVisibility(View.GONE);
                negative.setVisibility(View.GONE);
                positive.setVisibility(View.VISIBLE);

                title.setText(R.string.dialog_addspy_title_error_reachlimit);
                info.setText(R.string.dialog_addspy_info_error_reachlimit);
                info.setTextColor(getResources().getColor(R.color.app_color_text_secondary));
                positive.setText(R.string.dialog_addspy_button_positive_error_reachlimit);

                break;
            case MODE_ERROR_WRONGID:
                title.setVisibility(View.VISIBLE);
                vkid.setVisibility(View.VISIBLE);
                info.setVisibility(View.VISIBLE);
                photo.setVisibility(View.GONE);
                name.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                description.setVisibility(View.GONE);
                choice.setVisibility(View.GONE);
                list.setVisibility(View.GONE);
                negative.setVisibility(View.VISIBLE);
                positive.setVisibility(View.VISIBLE);

                title.setText(R.string.dialog_addspy_title_vkdomain);
                info.setText(R.string.dialog_addspy_info_error_wrongid);
                // The error text uses the error color; the two error modes differ from input mode
                // only in this message and color.
                info.setTextColor(getResources().getColor(R.color.app_color_text_error));
                negative.setEnabled(true);
                positive.setEnabled(true);
                negative.setText(R.string.dialog_addspy_button_negative_input);
                positive.setText(R.string.dialog_addspy_button_positive_input);

                break;
            case MODE_ERROR_UNKNOWN:
                title.setVisibility(View.VISIBLE);
                vkid.setVisibility(View.VISIBLE);
                info.setVisibility(View.VISIBLE);
                photo.setVisibility(View.GONE);
                name.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                description.setVisibility(View.GONE);
                choice.setVisibility(View.GONE);
                list.setVisibility(View.GONE);
                negative.setVisibility(View.VISIBLE);
                positive.setVisibility(View.VISIBLE);

                title.setText(R.string.dialog_addspy_title_vkdomain);
                info.setText(R.string.dialog_addspy_info_error_unknown);
                info.setTextColor(getResources().getColor(R.color.app_color_text_error));
                negative.setEnabled(true);
                positive.setEnabled(true);
                negative.setText(R.string.dialog_addspy_button_negative_input);
                positive.setText(R.string.dialog_addspy_button_positive_input);

                break;
            case MODE_LIST:
                title.setVisibility(View.GONE);
                vkid.setVisibility(View.GONE);
                info.setVisibility(View.GONE);
                photo.setVisibility(View.GONE);
                name.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                description.setVisibility(View.VISIBLE);
                choice.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
                negative.setVisibility(View.VISIBLE);
                // Positive is hidden, so tapping a row is the only way forward from the list.
                positive.setVisibility(View.GONE);

                description.setText(R.string.dialog_addspy_description_list);
                negative.setText(R.string.dialog_addspy_button_negative_list);
                // A new adapter is made on each entry into list mode.
                list.setAdapter(new AddSpyAdapter(getActivity()));

                break;
            case MODE_CHOICE:
                title.setVisibility(View.GONE);
                vkid.setVisibility(View.GONE);
                info.setVisibility(View.GONE);
                photo.setVisibility(View.GONE);
                name.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                description.setVisibility(View.VISIBLE);
                choice.setVisibility(View.VISIBLE);
                list.setVisibility(View.GONE);
                negative.setVisibility(View.VISIBLE);
                positive.setVisibility(View.VISIBLE);

                description.setText(R.string.dialog_addspy_description_choice);
                negative.setText(R.string.dialog_addspy_button_negative_choice);
                positive.setText(R.string.dialog_addspy_button_positive_choice);

                break;
        }
        // The mode is saved into the arguments only when it changes, so onCreate can restore it
        // after recreation.
        if (this.uiMode != uiMode) {
            this.uiMode = uiMode;
            getArguments().putInt(KEY_UI_MODE, uiMode);
        }
    }

    private void setDialogUserData(UserItem user) {
        this.user = user;
        // Kept in the arguments too, so the confirmation screen still has its user after the
        // fragment is recreated.
        getArguments().putParcelable(KEY_USER, user);
    }

    private void checkProvidedVkId(String id) {
        // The typed text goes unchanged as the user_ids parameter, with extra profile fields that
        // UserItem can read.
        VKParameters parameters = VKParameters.from(VKApiConst.USER_IDS, id, VKApiConst.FIELDS,
                "sex,bdate,photo_100,photo_200,photo_max_orig");
        VKRequest request = VKApi.users().get(parameters);

        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse resp) {
                // A dialog closed while the lookup was in flight has nothing left to show it in.
                if (!isAdded()) return;
                try {
                    // Only the first element is used; a missing or empty response array counts as
                    // an unknown error.
                    final JSONArray jsonArr = resp.json.optJSONArray("response");
                    if (jsonArr != null && jsonArr.length() > 0) {
                        setDialogUserData(new UserItem(jsonArr.getJSONObject(0)));
                        setDialogUiMode(MODE_CONFIRMATION);
                    } else {
                        setDialogUiMode(MODE_ERROR_UNKNOWN);
                    }
                } catch (JSONException exp) {
                    // Unparsable JSON is treated like an empty response.
                    exp.printStackTrace();
                    setDialogUiMode(MODE_ERROR_UNKNOWN);
                }
            }

            @Override
            public void onError(VKError error) {
                // Skips UI work once the fragment is detached, since its views and arguments would
                // no longer be shown.
                if (!isAdded()) return;
                // API error code 113 selects the wrong-id message; a null error or any other code
                // selects the unknown error.
                if (error != null && error.apiError != null && error.apiError.errorCode == 113) {
                    setDialogUiMode(MODE_ERROR_WRONGID);
                } else {
                    setDialogUiMode(MODE_ERROR_UNKNOWN);
                }
            }
        });
    }

    /**
     * Runs the database writes off the main thread, then refreshes the hosting screen and
     * dismisses on the main thread.
     */
    private class AddSpyTask extends AsyncTask<UserItem, Void, Void> {
        @Override
        protected Void doInBackground(UserItem... users) {
            if (users != null && users.length > 0) {
                final DatabaseManager db = new DatabaseManager(getActivity());
                // The account id comes from the access token as a decimal string and is set on the
                // manager before open.
                final int uid = Integer.parseInt(VKSdk.getAccessToken().userId);

                db.setUser(uid);
                db.open();

                final ArrayList<Integer> ids = db.getSpyActiveIds();

                // A user who is already active is skipped entirely, so no duplicate spy row, log
                // entry or users row is written.
                if (!ids.contains(users[0].getId())) {
                    db.insertIntoSpy(users[0].getId());
                    // The start event is stamped in whole seconds: 1700000000123 ms becomes
                    // 1700000000.
                    db.insertIntoSpyLog(new SpyLogItem(
                            users[0].getId(),
                            SpyLogItem.EVENT_ON,
                            System.currentTimeMillis() / 1000L
                    ));
                    db.insertIntoUsers(users[0]);
                }

                db.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The cast fails if the host is not a TabsActivity; the exception is caught so that
            // dismiss still runs.
            try {
                ((TabsActivity)getActivity()).refreshCurrentFragment();
            } catch (Exception exp) {
                exp.printStackTrace();
            }
            dismiss();
        }
    }
}
