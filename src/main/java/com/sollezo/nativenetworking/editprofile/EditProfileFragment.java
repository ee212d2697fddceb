/*
 * Shows a form prefilled from the logged attendee held by NetworkingManager, checks the first and
 * last name, copies the trimmed entries into that attendee and hands it to the inherited update
 * call. The outcome arrives as an ATTENDEE_DETAILS_UPDATE_FINISHED broadcast event: on success the
 * form shows a toast, requests the profile again with MeRequest and removes itself from the back
 * stack, and on failure it shows an error toast and stays open. The save button follows the
 * network state, so it is disabled while offline. The header background button opens a separate
 * screen with the same redirect link.
 */
package com.sollezo.nativenetworking.editprofile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.constants.NetworkingConstants;
import com.sollezo.dialogs.DialogUtils;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.nativenetworking.NetworkStateManager;
import com.sollezo.nativenetworking.NetworkingBaseFragment;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.NetworkingUtils;
import com.sollezo.nativenetworking.communication.MeRequest;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.nativenetworking.profile.EditProfileHeaderBackgroundFragment;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.FragmentUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The logged attendee's profile form: names, title, company, position and the two "about"
 * texts; the header background is chosen on its own screen. Saving sends the profile to the
 * server and, once accepted, fetches it again and closes the form.
 */
public class EditProfileFragment extends NetworkingBaseFragment {

    private EditText firstNameField;
    private EditText lastNameField;
    private EditText titleField;
    private EditText companyField;
    private EditText positionField;
    private EditText aboutMeField;
    private EditText aboutMyCompanyField;
    private Button saveButton;
    private Button headerBackgroundButton;

    /**
     * The redirect link is also passed on to the header background screen this form opens.
     */
    public static EditProfileFragment newInstance(Meglink redirectMeglink) {
        EditProfileFragment fragment = new EditProfileFragment();
        fragment.setRedirectMeglink(redirectMeglink);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.nn_edit_profile_fragment, container, false);
        // Each field gets its localized hint; the layout ids and hint keys must match the layout
        // and localization data.
        firstNameField = setupField(rootView, R.id.edtTxtFirstName, "input_field_hint_first_name");
        lastNameField = setupField(rootView, R.id.edtTxtLastName, "input_field_hint_last_name");
        titleField = setupField(rootView, R.id.edtTxtTitle, "input_field_hint_title");
        companyField = setupField(rootView, R.id.edtTxtCompany, "input_field_hint_company");
        positionField = setupField(rootView, R.id.edtTxtPosition, "input_field_hint_position");
        aboutMeField = setupField(rootView, R.id.edtTxtAboutMe, "input_field_hint_about_me");
        aboutMyCompanyField = setupField(rootView, R.id.edtTxtAboutMyCompany, "input_field_hint_about_my_company");
        saveButton = rootView.findViewById(R.id.btnSaveProfile);
        headerBackgroundButton = rootView.findViewById(R.id.btnHeaderBackground);
        saveButton.setText(LocalizationManager.getString("save"));
        headerBackgroundButton.setText(LocalizationManager.getString("edit_profile_header_background"));
        saveButton.setBackground(NetworkingUtils.getNetworkingButtonSelector(getActivity(), ColorUtils.getPrimaryColor()));
        saveButton.setOnClickListener(this);
        headerBackgroundButton.setOnClickListener(this);
        // Without a logged attendee the fields stay empty and only show their hints.
        showAttendee(NetworkingManager.getInstance(getActivity()).getLoggedAttendee());
        return rootView;
    }

    private EditText setupField(View rootView, int id, String hintKey) {
        EditText field = rootView.findViewById(id);
        field.setHint(LocalizationManager.getString(hintKey));
        return field;
    }

    private void showAttendee(Attendee attendee) {
        // Returns early when there is no attendee or the views do not exist yet.
        if (attendee == null || firstNameField == null) {
            return;
        }
        firstNameField.setText(attendee.getFirstName());
        lastNameField.setText(attendee.getLastName());
        titleField.setText(attendee.getTitle());
        companyField.setText(attendee.getCompany());
        positionField.setText(attendee.getPosition());
        aboutMeField.setText(attendee.getAboutMe());
        aboutMyCompanyField.setText(attendee.getAboutMyCompany());
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(LocalizationManager.getString("screen_title_edit_profile"));
        // Any network state other than Offline enables saving.
        saveButton.setEnabled(NetworkStateManager.getInstance().getCurrentNetworkState() != NetworkStateManager.NetworkState.Offline);
    }

    @Override
    public void handleNetworkStateChange(boolean wasOnline, boolean isOnline) {
        super.handleNetworkStateChange(wasOnline, isOnline);
        // Keeps the button in step with the network while the form is shown.
        saveButton.setEnabled(isOnline);
    }

    @Override
    public void onClick(View view) {
        if (view == saveButton) {
            saveProfile();
        } else if (view == headerBackgroundButton) {
            // The header background has its own screen, pushed onto the back stack over this form.
            FragmentUtils.pushFragmentToBackStack(getActivity(), EditProfileHeaderBackgroundFragment.newInstance(getActivity(), getRedirectMeglink()), getRedirectMeglink(), true);
        }
    }

    private void saveProfile() {
        Attendee attendee = NetworkingManager.getInstance(getActivity()).getLoggedAttendee();
        // Without a logged attendee nothing is validated or sent.
        if (attendee == null) {
            return;
        }
        // Names are checked in order and the first invalid one stops the save with an error on its
        // field; validation sees the text before trimming.
        if (!NetworkingUtils.isFirstNameValid(firstNameField.getText().toString())) {
            firstNameField.setError(LocalizationManager.getString("validation_message_invalid_first_name"));
            return;
        }
        if (!NetworkingUtils.isLastNameValid(lastNameField.getText().toString())) {
            lastNameField.setError(LocalizationManager.getString("validation_message_invalid_last_name"));
            return;
        }
        // The keyboard is hidden only once both names have passed validation.
        hideKeyBoard(saveButton.getWindowToken());
        attendee.setFirstName(firstNameField.getText().toString().trim());
        attendee.setLastName(lastNameField.getText().toString().trim());
        // The full name is rebuilt from the trimmed parts, e.g. "Ana" and "Lee" give "Ana Lee".
        attendee.setFullName(attendee.getFirstName() + " " + attendee.getLastName());
        attendee.setTitle(titleField.getText().toString().trim());
        attendee.setCompany(companyField.getText().toString().trim());
        attendee.setPosition(positionField.getText().toString().trim());
        attendee.setAboutMe(aboutMeField.getText().toString().trim());
        attendee.setAboutMyCompany(aboutMyCompanyField.getText().toString().trim());
        // The update's result is handled in handleBroadcastEvent below, not through a callback.
        sendAttendeeDetailsUpdateToServer(attendee, null, false, false);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBroadcastEvent(BroadcastEvent broadcastEvent) {
        super.handleBroadcastEvent(broadcastEvent);
        // Other events, events without a bundle, and events arriving after the fragment is
        // detached are ignored, since the handling below needs the activity.
        if (broadcastEvent == null || broadcastEvent.getBroadcastEventAction() != BroadcastEvent.BroadcastEventAction.ATTENDEE_DETAILS_UPDATE_FINISHED
                || broadcastEvent.getBundle() == null || !isAdded()) {
            return;
        }
        Object result = broadcastEvent.getBundle().getSerializable("BROADCAST_PARAM");
        if (result == NetworkingConstants.NetworkResult.Succeeded) {
            DialogUtils.showToast(getActivity(), LocalizationManager.getString("edit_profile_status_message_saved"), Toast.LENGTH_SHORT);
            // On success the profile is requested again through MeRequest, handled by this
            // fragment's inherited listeners, and the form closes.
            getVolleyNetworkQueue().sendJSONRequest(MeRequest.newRequest(getActivity(), false, this::onResponse, this::onErrorResponse));
            FragmentUtils.removeLastFragmentFromStack(getActivity());
        } else if (result == NetworkingConstants.NetworkResult.RequestFailed) {
            // On failure the form stays open with the user's entries; any other result value is
            // ignored.
            DialogUtils.showToast(getActivity(), LocalizationManager.getString("error_message_request_failed"), Toast.LENGTH_SHORT);
        }
    }
}
