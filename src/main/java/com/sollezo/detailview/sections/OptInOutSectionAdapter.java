/*
 * Shows a single networking opt-in/opt-out switch bound to an Attendee and turns user toggles into
 * requests to a listener. getView inflates the row, styles the switch label with the app font
 * style and size, and sets the switch from the attendee's opted-out flag. onCheckedChanged reports
 * an opt-in at once; an opt-out first shows a confirmation dialog, whose Yes reports it and whose
 * Cancel or dismissal resets the switch. The shared canUpdate flag keeps those resets from
 * re-entering onCheckedChanged. setAttendee must be called before getView, or the row is returned
 * without a wired switch.
 */
package com.sollezo.detailview.sections;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.sollezo.ApplicationManager;
import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.adapters.MegCursorAdapter;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.StylesAndThemesUtils;
import com.sollezo.utils.Utils;
import com.sollezo.widget.TypefaceSpan;

public class OptInOutSectionAdapter extends MegCursorAdapter implements CompoundButton.OnCheckedChangeListener {

    /**
     * Holds the switch of the most recently built row. customizeSwitch and revertSwitch act on it,
     * so it stays null until getView runs with an attendee set.
     */
    public Switch switchOptInOut;
    /**
     * When false, getView makes the switch unclickable.
     */
    public boolean isConnected;
    public Attendee mAttendee;
    public OnNetworkingOptInOutListener mNetworkingOptInOutListener;
    /**
     * Gate for onCheckedChanged. revertSwitch clears it around its own setChecked call so the
     * reset is not handled as a user toggle.
     */
    public boolean canUpdate = true;
    public Context context;
    public int layout;

    public OptInOutSectionAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.context = context;
        this.layout = layout;
    }

    /**
     * Tints thumb and track with MULTIPLY filters. Opted in gives a primary-coloured thumb on a
     * dark grey track; opted out gives a light grey thumb on a primary-coloured track. Does
     * nothing until a switch exists.
     */
    public void customizeSwitch(boolean isOptIn) {
        if (switchOptInOut == null) {
            return;
        }

        if (switchOptInOut.getThumbDrawable() != null) {
            switchOptInOut.getThumbDrawable().setColorFilter(isOptIn ? ColorUtils.getPrimaryColor() : Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
        }

        if (switchOptInOut.getTrackDrawable() != null) {
            switchOptInOut.getTrackDrawable().setColorFilter(isOptIn ? Color.DKGRAY : ColorUtils.getPrimaryColor(), PorterDuff.Mode.MULTIPLY);
        }
    }

    @Override
    public int getCount() {
        // Reports one row when the cursor is open and has at least one record, and zero otherwise;
        // a cursor with 5 records still yields a count of 1.
        Cursor cursor = getCursor();

        if (cursor == null || cursor.isClosed() || cursor.getCount() <= 0) {
            return 0;
        }

        return 1;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    public Switch getSwtOptInOut() {
        return switchOptInOut;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // A fresh row is inflated on every call and the recycled view is ignored, so
        // switchOptInOut always refers to the newest row.
        view  = View.inflate(context, layout, null);

        if (mAttendee == null) {
            return view;
        }

        switchOptInOut = view.findViewById(R.id.swtOptInOut);
        SpannableString message = new SpannableString(LocalizationManager.getString("opt_in_opt_out_message"));

        String fontStyle = ApplicationManager.getInstance(context).getFontStyle();

        // Any font style other than Default, compared case-insensitively, applies an asset font
        // across the whole message; for a style Bold the path becomes fonts/normalBold.ttf.
        if (!fontStyle.equalsIgnoreCase("Default")) {
            String fontName = "normal" + fontStyle + ".ttf";
            message.setSpan(new TypefaceSpan(context, "fonts/" + fontName), 0, message.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Text size comes from an integer resource whose name is xlarge followed by the same font
        // style string.
        int fontSize = context.getResources().getInteger(Utils.getResourcesInteger("xlarge" + ApplicationManager.getInstance(context).getFontStyle()));

        switchOptInOut.setTextSize(fontSize);
        switchOptInOut.setTextColor(context.getResources().getColor(R.color.secondary_foreground_color));
        switchOptInOut.setText(message);
        // Checked means not opted out. The listener is attached only after setChecked, so this
        // initial state does not fire onCheckedChanged.
        switchOptInOut.setChecked(!mAttendee.isOptedOut());
        customizeSwitch(!mAttendee.isOptedOut());
        switchOptInOut.setClickable(isConnected);
        switchOptInOut.setOnCheckedChangeListener(this);
        return view;
    }

    /**
     * Forwards only when a listener is registered; otherwise a toggle changes nothing beyond the
     * local attendee flag.
     */
    public final void notifyOptInOutRequest(Attendee attendee, boolean optOut) {
        if (mNetworkingOptInOutListener != null) {
            mNetworkingOptInOutListener.onOptInOutRequest(attendee, optOut);
        }
    }

    /**
     * Yes confirms the opt-out, while Cancel and back-button dismissal both go to revertSwitch
     * with the given isOptIn. Nothing is shown for a null or finishing activity, or if the dialog
     * is already showing.
     */
    public final void showOptOutAlert(Activity activity, final Attendee attendee, final boolean isOptIn) {
        if (activity == null) {
            return;
        }

        AlertDialog myQuittingDialogBox = new AlertDialog.Builder(StylesAndThemesUtils.getAlertDialogTheme(context))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(LocalizationManager.getString("opt_out_alert_message"))
                .setPositiveButton(LocalizationManager.getString("yes"), (dialog, which) -> confirmOptOut(attendee, dialog, which))
                .setNegativeButton(LocalizationManager.getString("cancel"), (dialog, which) -> revertSwitch(isOptIn, dialog, which))
                .setOnCancelListener(dialog -> revertSwitch(isOptIn, dialog, DialogInterface.BUTTON_NEGATIVE))
                .create();

        if (myQuittingDialogBox == null || myQuittingDialogBox.isShowing() || activity.isFinishing()) {
            return;
        }

        myQuittingDialogBox.show();
    }

    private void confirmOptOut(Attendee attendee, DialogInterface dialog, int which) {
        notifyOptInOutRequest(attendee, true);
    }

    private void revertSwitch(boolean isOptIn, DialogInterface dialog, int which) {
        // With isOptIn false, as passed from onCheckedChanged, this stores opted-out false and
        // re-checks the switch. The canUpdate false/true bracket stops that setChecked from
        // raising another alert.
        mAttendee.setOptedOut(isOptIn);
        setCanUpdate(false);
        switchOptInOut.setChecked(!isOptIn);
        setCanUpdate(true);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

        // Skips changes made by revertSwitch.
        if (!canUpdate) {
            return;
        }

        // The attendee's flag changes before the outcome is known: unchecked means opted out.
        mAttendee.setOptedOut(!isChecked);

        // Opt In
        if (isChecked) {
            notifyOptInOutRequest(mAttendee, false);
        } else {
            // The context is cast to Activity, so opting out needs an adapter built from an
            // Activity.
            showOptOutAlert((Activity)context, mAttendee, false);
        }
    }

    @Override
    public void setAttendee(Attendee attendee) {
        mAttendee = attendee;
    }

    public void setCanUpdate(boolean update) {
        canUpdate = update;
    }

    public void setIsConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }

    public void setNetworkingOptInOutListener(OnNetworkingOptInOutListener networkingOptInOutListener) {
        this.mNetworkingOptInOutListener = networkingOptInOutListener;
    }

    /**
     * optedOut is false for an opt-in and true once an opt-out is confirmed.
     */
    public interface OnNetworkingOptInOutListener {
        void onOptInOutRequest(Attendee attendee, boolean optedOut);
    }
}
