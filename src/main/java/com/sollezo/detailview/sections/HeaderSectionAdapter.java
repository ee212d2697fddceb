/*
 * Draws a single header row from the cursor. super.getView binds the mapped columns, then getView
 * fills an empty title, overrides lines per entity, and decides whether the image, the placeholder
 * text and the background are visible. Title, image flags and placeholder text are only stored by
 * the setters and take effect on the next draw. Every line is written through setLine, so empty
 * lines collapse instead of leaving a gap.
 */
package com.sollezo.detailview.sections;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Outline;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.adapters.CustomSimpleCursorAdapter;
import com.sollezo.adapters.MegCursorAdapter;
import com.sollezo.adapters.listbottomlabel.ListViewBottomLabelUtils;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.nativenetworking.meeting.Meeting;
import com.sollezo.utils.DateTimeUtils;

/**
 * The top of a detail view: image, title and up to three lines below it. Sessions show their day
 * and time, news their date and a plain-text teaser, meetings their time, place and status; people
 * without an image show a placeholder text such as their initials.
 */
public class HeaderSectionAdapter extends MegCursorAdapter {

    public boolean withRoundedImage;
    public boolean imageEnabled;
    public ProfileImage profileImage;
    public String title;
    public String imagePlaceHolderText;

    public HeaderSectionAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    @Override
    public int getCount() {
        Cursor cursor = getCursor();
        // A header row exists only when the cursor holds at least one row, and only one row is
        // shown even when it holds several.
        return cursor == null || cursor.isClosed() || cursor.getCount() == 0 ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The parent adapter inflates or reuses the view and binds the mapped columns; everything
        // below only corrects what it bound.
        View view = super.getView(position, convertView, parent);
        Cursor cursor = getCursor();

        // The item's own title (bound, else its row top) comes first; the screen title is the fallback.
        TextView titleView = view.findViewById(R.id.title);
        if (TextUtils.isEmpty(titleView.getText())) {
            int rowTopIndex = cursor.getColumnIndex(EntityColumns.ROW_TOP);
            String rowTop = rowTopIndex == -1 ? null : cursor.getString(rowTopIndex);
            // Example: if the bound title is empty and ROW_TOP is "Hall A", the title becomes
            // "Hall A". If ROW_TOP is empty too, the title given to setTitle is used, and if that
            // is also null the line is hidden.
            setLine(view, R.id.title, TextUtils.isEmpty(rowTop) ? title : rowTop);
        }

        if (getEntity() == DatabaseEntityAliases.SESSION) {
            int dayIndex = cursor.getColumnIndex(EntityColumns.START_DAY_EPOCH);
            String day = dayIndex == -1 || cursor.isNull(dayIndex) ? null
                    : DateTimeUtils.getWeekdayAndMediumFormattedDate(context, DateTimeUtils.parseDatabaseTimeToCalendar(cursor.getString(dayIndex)).getTimeInMillis());
            String time = ListViewBottomLabelUtils.getTimeBottomLabelForSession(context, cursor);
            // The line is joined as "<day>, <time>" when both are present. If only one is present
            // it is used alone, and if neither is, setLine hides the line.
            setLine(view, R.id.title_bottom, day == null ? time : (time == null ? day : day + ", " + time));
        } else if (getEntity() == DatabaseEntityAliases.EVENT_NEWS) {
            int dateIndex = cursor.getColumnIndex(EntityColumns.PUB_DATE);
            if (dateIndex != -1 && !cursor.isNull(dateIndex)) {
                setLine(view, R.id.title_bottom, CustomSimpleCursorAdapter.formatPubDate(context, cursor.getString(dateIndex)));
            }
            int descriptionIndex = cursor.getColumnIndex(EntityColumns.DESCRIPTION);
            if (descriptionIndex != -1 && !cursor.isNull(descriptionIndex)) {
                setLine(view, R.id.title_bottom3, Html.fromHtml(cursor.getString(descriptionIndex)).toString().trim());
            }
        } else if (getEntity() == DatabaseEntityAliases.Meeting) {
            Meeting meeting = Meeting.fromCursor(cursor);
            // For meetings the title line is replaced, even if a title was bound or filled above,
            // by the range from start to end with date and time.
            setLine(view, R.id.title, DateUtils.formatDateRange(context, meeting.getStartDate(), meeting.getEndDate(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
            setLine(view, R.id.title_bottom, meeting.getLocationText());
            // The localization key is built from the status string, so a status "accepted" looks
            // up "meeting_status_accepted".
            setLine(view, R.id.title_bottom2, LocalizationManager.getString("meeting_status_" + meeting.getStatusString()));
        }

        ImageView image = view.findViewById(R.id.image);
        TextView placeholder = view.findViewById(R.id.image_placeholder);
        // A non-empty tag on the image view is taken as the sign that an image was bound. With
        // imageEnabled false, both the image and the placeholder stay hidden.
        boolean hasImage = imageEnabled && image.getTag() != null && !TextUtils.isEmpty(image.getTag().toString());
        image.setVisibility(hasImage ? View.VISIBLE : View.GONE);
        // The placeholder only takes the place of a missing image, and only when there is text to
        // show in it.
        boolean showPlaceholder = imageEnabled && !hasImage && !TextUtils.isEmpty(imagePlaceHolderText);
        placeholder.setText(imagePlaceHolderText);
        placeholder.setVisibility(showPlaceholder ? View.VISIBLE : View.GONE);
        if (withRoundedImage) {
            clipToCircle(image);
            clipToCircle(placeholder);
        }

        ImageView background = view.findViewById(R.id.header_background);
        // A resource id of 0 means no drawable, so in that case the background is hidden, just as
        // it is when there is no profile image.
        if (profileImage != null && profileImage.getDrawableResource() != 0) {
            background.setImageResource(profileImage.getDrawableResource());
            background.setVisibility(View.VISIBLE);
        } else {
            background.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Text and visibility are set together so that empty lines take no space; being final,
     * subclasses cannot change this rule.
     */
    public final void setLine(View view, int id, String text) {
        TextView line = view.findViewById(id);
        line.setText(text);
        line.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    public static void clipToCircle(View view) {
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View outlineView, Outline outline) {
                // The oval fills the view's bounds, so a square view gets a circle and an oblong
                // one gets an ellipse.
                outline.setOval(0, 0, outlineView.getWidth(), outlineView.getHeight());
            }
        });
        view.setClipToOutline(true);
    }

    public void setWithRoundedImage(boolean withRoundedImage) {
        this.withRoundedImage = withRoundedImage;
    }

    public void setImageEnabled(boolean imageEnabled) {
        this.imageEnabled = imageEnabled;
    }

    public void setProfileImage(ProfileImage profileImage) {
        this.profileImage = profileImage;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setImagePlaceHolderText(String imagePlaceHolderText) {
        this.imagePlaceHolderText = imagePlaceHolderText;
    }
}
