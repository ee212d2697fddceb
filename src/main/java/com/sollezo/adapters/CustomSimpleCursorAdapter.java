package com.sollezo.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.adapters.listbottomlabel.ListViewBottomLabelUtils;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.favorites.FavoritesFilterItem.FavoritesFilterType;
import com.sollezo.favorites.FavoritesManager;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.DateTimeUtils;
import com.sollezo.utils.Utils;

import java.util.Calendar;
import java.util.Locale;

/**
 * Cursor adapter of the entity lists. Besides the bound columns, each row can show a section header
 * (when the section column changes from the previous row), the favorite star, a document icon and
 * the entity's configured bottom labels.
 */
public class CustomSimpleCursorAdapter extends MegCursorAdapter {

    public boolean displaySection;
    public String sectionColumnName;
    public boolean isDocument;
    public boolean starInListEnabled = true;
    public boolean isLocationListItem;
    public boolean isMoreAdapter;
    public boolean isInDetailView;
    public boolean isSubSession;
    public boolean isFavoritesList;
    public FavoritesFilterType favoriteFilterType;
    public OnViewListener onViewListener;

    /**
     * Lets the adapter's owner finish each row after the adapter has bound it.
     */
    public interface OnViewListener {
        void onView(int position, View view);
    }

    public CustomSimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String sectionHeader = getSectionHeader(position);
        View view = super.getView(position, convertView, parent);
        Cursor cursor = getCursor();

        TextView sectionView = view.findViewById(R.id.section_header);
        if (sectionView != null) {
            sectionView.setText(sectionHeader);
            sectionView.setVisibility(sectionHeader == null ? View.GONE : View.VISIBLE);
        }

        int uuidIndex = cursor.getColumnIndex(EntityColumns.UUID);
        String rowUuid = uuidIndex == -1 ? null : cursor.getString(uuidIndex);

        ImageView star = view.findViewById(R.id.favorite_star);
        if (star != null) {
            boolean showStar = starInListEnabled && !isFavoritesList && !isLocationListItem && !isMoreAdapter
                    && rowUuid != null && FavoritesManager.getInstance(context).isFavorited(rowUuid);
            star.setVisibility(showStar ? View.VISIBLE : View.GONE);
            star.setColorFilter(ColorUtils.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
        }

        ImageView rowIcon = view.findViewById(R.id.row_icon);
        if (rowIcon != null) {
            rowIcon.setVisibility(isDocument ? View.VISIBLE : View.GONE);
            if (isDocument) {
                rowIcon.setImageResource(R.drawable.action_download);
                rowIcon.setColorFilter(ColorUtils.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
            }
        }

        // Sub sessions are indented below their parents.
        View rowContent = view.findViewById(R.id.row_content);
        if (rowContent != null) {
            rowContent.setPaddingRelative(isSubSession ? Utils.dpToPx(16, context) : 0,
                    rowContent.getPaddingTop(), rowContent.getPaddingEnd(), rowContent.getPaddingBottom());
        }

        if (!isLocationListItem && !isMoreAdapter) {
            DatabaseEntityAliases labelEntity = getEntity() != null ? getEntity()
                    : (getQueryProvider() != null ? getQueryProvider().dbEntity : null);
            ListViewBottomLabelUtils.configureRowBottomViewForEntity(context, view, cursor, labelEntity, getQueryProvider());
        }
        if (onViewListener != null) {
            onViewListener.onView(position, view);
        }
        return view;
    }

    /**
     * The header text for a row, or null when the row continues the previous row's section.
     */
    public String getSectionHeader(int position) {
        if (!displaySection || TextUtils.isEmpty(sectionColumnName)) {
            return null;
        }
        String current = getSectionValue(position);
        if (current == null) {
            return null;
        }
        // Rows are compared by their header text, so e.g. news of the same day share one header.
        String header = convertSectionValue(current);
        if (TextUtils.isEmpty(header)) {
            return null;
        }
        String previous = position > 0 ? getSectionValue(position - 1) : null;
        if (previous != null && header.equals(convertSectionValue(previous))) {
            return null;
        }
        return header;
    }

    public String getSectionValue(int position) {
        Cursor cursor = getCursor();
        if (cursor == null || cursor.isClosed() || !cursor.moveToPosition(position)) {
            return null;
        }
        int index = cursor.getColumnIndex(sectionColumnName);
        return index == -1 ? null : cursor.getString(index);
    }

    /**
     * Turns a raw section column value into the header text: times and dates are formatted,
     * recommended and preview flags are named, anything else is shown as it is.
     */
    public String convertSectionValue(String sectionValue) {
        if (TextUtils.isEmpty(sectionValue)) {
            return sectionValue;
        }
        if (favoriteFilterType == FavoritesFilterType.ALPHABETICALLY) {
            return sectionValue.substring(0, 1).toUpperCase(Locale.getDefault());
        }
        if (sectionColumnName.equalsIgnoreCase(EntityColumns.SESSION.START_TIME_EPOCH)) {
            Calendar calendar = DateTimeUtils.parseDatabaseTimeToCalendar(sectionValue);
            String time = DateTimeUtils.getFormattedTime(context, calendar, false);
            // Detail and favorites lists mix days, so their headers carry the date too.
            if (isInDetailView || isFavoritesList) {
                return DateTimeUtils.getWeekdayAndMediumFormattedDate(context, calendar.getTimeInMillis()) + ", " + time;
            }
            return time;
        }
        if (sectionColumnName.equalsIgnoreCase(EntityColumns.START_DAY_EPOCH)) {
            Calendar calendar = DateTimeUtils.parseDatabaseTimeToCalendar(sectionValue);
            return DateTimeUtils.getWeekdayAndMediumFormattedDate(context, calendar.getTimeInMillis());
        }
        if (sectionColumnName.equalsIgnoreCase(EntityColumns.EVENT_NEWS.PUB_DATE)) {
            return formatPubDate(context, sectionValue);
        }
        if (sectionColumnName.equalsIgnoreCase(EntityColumns.RECOMMENDED)) {
            return "1".equals(sectionValue) ? LocalizationManager.getString("recommended") : null;
        }
        if (sectionColumnName.equalsIgnoreCase(EntityColumns.SESSION.PREVIEW_SESSION)) {
            return "1".equals(sectionValue) ? LocalizationManager.getString("session_preview_label") : null;
        }
        return sectionValue;
    }

    /**
     * Formats a news date stored in epoch milliseconds as weekday and date; text in another form is
     * returned as it is.
     */
    public static String formatPubDate(Context context, String pubDate) {
        if (TextUtils.isEmpty(pubDate) || !TextUtils.isDigitsOnly(pubDate)) {
            return pubDate;
        }
        return DateTimeUtils.getWeekdayAndMediumFormattedDate(context, Long.parseLong(pubDate));
    }

    public void setDisplaySection(boolean displaySection, String sectionColumnName) {
        this.displaySection = displaySection;
        this.sectionColumnName = sectionColumnName;
    }

    public void setIsDocument(boolean isDocument) {
        this.isDocument = isDocument;
    }

    public void setStarInListEnabled(boolean starInListEnabled) {
        this.starInListEnabled = starInListEnabled;
    }

    public void setIsLocationListItem(boolean isLocationListItem) {
        this.isLocationListItem = isLocationListItem;
    }

    /**
     * Marks the adapter of the more-tab entries, which are plain links without star or labels.
     */
    public void setIsMoreAdapter(boolean isMoreAdapter) {
        this.isMoreAdapter = isMoreAdapter;
    }

    public void setIsInDetailView() {
        this.isInDetailView = true;
    }

    public void setIsSubSession(boolean isSubSession) {
        this.isSubSession = isSubSession;
    }

    public void setIsFavoritesList() {
        this.isFavoritesList = true;
    }

    public void setOnViewListener(OnViewListener onViewListener) {
        this.onViewListener = onViewListener;
    }

    public void setFavoriteFilterType(FavoritesFilterType favoriteFilterType) {
        this.favoriteFilterType = favoriteFilterType;
    }
}
