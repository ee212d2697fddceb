/*
 * Shows the logged attendee's meeting slots as a multiple-choice list and saves the ticked ones.
 * onCreateView disables saving and asks NetworkingManager for the slots. The answer comes back as
 * a broadcast event on the main thread, which fills availableTimes and the list rows in the same
 * order. Ticking a row updates the matching AvailableTime, and Save sends the whole list through
 * NetworkingCall. The outcome of the save comes back as another event and is shown as a toast.
 */
package com.sollezo.nativenetworking.availability;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.constants.NetworkingConstants;
import com.sollezo.dialogs.DialogUtils;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.nativenetworking.NetworkingBaseFragment;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.NetworkingUtils;
import com.sollezo.retrofit.NetworkingCall;
import com.sollezo.utils.ColorUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The meeting slots of the current event; the logged attendee ticks those in which others may
 * book a meeting with them and saves the choice on the server. The slots come from the server
 * as {"slots": [{"start_time", "end_time", "available"}]}.
 */
public class MeetingsAvailabilityFragment extends NetworkingBaseFragment {

    /**
     * Row i of the list view is availableTimes.get(i). The click listener and the check marks both
     * rely on the two keeping the same order.
     */
    private final ArrayList<AvailableTime> availableTimes = new ArrayList<>();
    private ListView listView;
    private TextView emptyText;
    private Button saveButton;

    public static MeetingsAvailabilityFragment newInstance(Meglink meglink) {
        MeetingsAvailabilityFragment fragment = new MeetingsAvailabilityFragment();
        fragment.setMeglink(meglink);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.nn_availability_fragment, container, false);
        listView = rootView.findViewById(R.id.lstVwAvailability);
        emptyText = rootView.findViewById(R.id.txtVwAvailabilityEmpty);
        saveButton = rootView.findViewById(R.id.btnSaveAvailability);
        emptyText.setText(LocalizationManager.getString("availability_loading"));
        // Until slots arrive the empty view shows the loading text. It is switched to the no-slots
        // text once an answer is parsed.
        listView.setEmptyView(emptyText);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // In CHOICE_MODE_MULTIPLE the list toggles the row before calling this listener, so
        // isItemChecked already holds the new value, which is copied into the model.
        listView.setOnItemClickListener((parent, view, position, id) -> availableTimes.get(position).setAvailable(listView.isItemChecked(position)));
        saveButton.setText(LocalizationManager.getString("save"));
        saveButton.setBackground(NetworkingUtils.getNetworkingButtonSelector(getActivity(), ColorUtils.getPrimaryColor()));
        saveButton.setOnClickListener(this);
        // Saving stays off until slots are loaded, and stays off if none came, so a list that was
        // never loaded cannot be sent.
        saveButton.setEnabled(false);
        showProgressDialog();
        // The answer arrives later through handleBroadcastEvent, which also dismisses the progress
        // dialog.
        NetworkingManager.getInstance(getActivity()).fetchLoggedAttendeeAvailableMeetingTimesFromServer();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(LocalizationManager.getString("screen_title_availability"));
    }

    private void showAvailableTimes(String json) {
        // Cleared first, so a second answer replaces the slots instead of being appended to them.
        availableTimes.clear();
        try {
            JSONArray slots = new JSONObject(json).optJSONArray("slots");
            // A missing "slots" array gives an empty list. On a parse error the slots read before
            // it are kept and the rest are dropped.
            for (int i = 0; slots != null && i < slots.length(); i++) {
                availableTimes.add(AvailableTime.fromJson(slots.getJSONObject(i)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ArrayList<String> labels = new ArrayList<>();
        for (AvailableTime availableTime : availableTimes) {
            // The slot times are in milliseconds, because AvailableTime.fromJson converts them
            // from seconds.
            labels.add(DateUtils.formatDateRange(getActivity(), availableTime.getStartTime(), availableTime.getEndTime(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY));
        }
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, labels));
        // The check marks are set after setAdapter, because setting an adapter clears the list's
        // checked states.
        for (int i = 0; i < availableTimes.size(); i++) {
            listView.setItemChecked(i, availableTimes.get(i).isAvailable());
        }
        emptyText.setText(LocalizationManager.getString("availability_no_slots"));
        saveButton.setEnabled(!availableTimes.isEmpty());
    }

    @Override
    public void onClick(View view) {
        if (view == saveButton) {
            showProgressDialog();
            // The whole list is sent, ticked and unticked slots alike. The progress dialog is
            // dismissed when ATTENDEE_AVAILABLE_TIMES_UPDATE_FINISHED is handled below.
            NetworkingCall.meetingsAvailabilityUpdate(getActivity(), availableTimes);
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBroadcastEvent(BroadcastEvent broadcastEvent) {
        super.handleBroadcastEvent(broadcastEvent);
        // Events can arrive before the view exists or after the fragment is detached. They are
        // ignored then, so listView and emptyText are never used while null.
        if (broadcastEvent == null || broadcastEvent.getBroadcastEventAction() == null || !isAdded() || listView == null) {
            return;
        }
        Bundle bundle = broadcastEvent.getBundle();
        switch (broadcastEvent.getBroadcastEventAction()) {
            case LOGGED_ATTENDEE_AVAILABLE_TIMES_FETCHED_FROM_SERVER:
                dismissProgressDialog();
                if (bundle != null) {
                    // The slots arrive as raw JSON text in BROADCAST_PARAM. With no bundle, the
                    // list stays empty and shows the loading text.
                    showAvailableTimes(bundle.getString("BROADCAST_PARAM"));
                }
                break;
            case LOGGED_ATTENDEE_AVAILABLE_TIMES_NOT_FETCHED_FROM_SERVER_FAILURE:
                dismissProgressDialog();
                // A failed fetch shows the error in the empty view and leaves saving disabled.
                emptyText.setText(LocalizationManager.getString("error_message_request_failed"));
                break;
            case ATTENDEE_AVAILABLE_TIMES_UPDATE_FINISHED:
                dismissProgressDialog();
                // Only a Succeeded result counts as saved; a missing bundle or any other value
                // shows the failure toast. Comparing by reference works because each enum constant
                // is a single instance.
                boolean saved = bundle != null && bundle.getSerializable("BROADCAST_PARAM") == NetworkingConstants.NetworkResult.Succeeded;
                DialogUtils.showToast(getActivity(), LocalizationManager.getString(saved ? "availability_saved" : "error_message_request_failed"),
                        Toast.LENGTH_SHORT);
                break;
            default:
                break;
        }
    }
}
