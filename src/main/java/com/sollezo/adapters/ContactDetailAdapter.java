/*
 * Shows contact details as a list of items collected from the first row of an entity cursor, not
 * as one row per cursor row: getCount, getItem and getView all work on items.
 * setContactDetailElements decides which kinds may appear, so it has to run before
 * initContactDetails, initSocialNetworks and initAddress, which each append the kinds they cover
 * in a fixed order. Nothing here clears items, so each init call adds to the rows already
 * collected.
 */
package com.sollezo.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollezo.R;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.utils.ColorUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Rows of a contact section (contact details, address or social networks) built from the entity's
 * contact columns. Only the kinds of detail that the entity supports are shown.
 */
public class ContactDetailAdapter extends MegCursorAdapter {

    public enum ContactDetailType {
        WEBSITE, FACEBOOK, EMAIL, PHONE, ADDRESS, TWITTER, LINKEDIN, XING, YOUTUBE, INSTAGRAM
    }

    /**
     * One row: the text shown and opened on tap, and its kind.
     */
    public static class ContactDetailItem {
        public String value;
        public ContactDetailType type;

        public ContactDetailItem(String value, ContactDetailType type) {
            this.value = value;
            this.type = type;
        }
    }

    public List<ContactDetailItem> items = new ArrayList<>();
    /**
     * Every kind is allowed until setContactDetailElements narrows the set.
     */
    public EnumSet<ContactDetailType> contactDetailElements = EnumSet.allOf(ContactDetailType.class);

    public ContactDetailAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    /**
     * People and attendees have no address; products show their exhibitor's details; other
     * entities may show every kind.
     */
    public void setContactDetailElements(DatabaseEntityAliases entity) {
        // Starts from every kind again, so a narrowing for an earlier entity does not carry over;
        // a null entity keeps all kinds.
        contactDetailElements = EnumSet.allOf(ContactDetailType.class);
        if (entity == null) {
            return;
        }
        switch (entity) {
            case PERSON:
            case PEOPLE:
            case SPEAKER:
            case MODERATOR:
            case RELATED_MODERATORS:
            case ATTENDEES:
                contactDetailElements.remove(ContactDetailType.ADDRESS);
                break;
            case MORE_TAB:
                // More-tab entries keep only website, email and phone, so their social networks
                // and address are never added.
                contactDetailElements = EnumSet.of(ContactDetailType.WEBSITE, ContactDetailType.EMAIL, ContactDetailType.PHONE);
                break;
            default:
                break;
        }
    }

    /**
     * Rows follow call order: website, then email, then phone, each skipped when its column is
     * empty or missing.
     */
    public void initContactDetails(Cursor cursor, DatabaseEntityAliases entity) {
        addItem(cursor, ContactDetailType.WEBSITE, "website");
        addItem(cursor, ContactDetailType.EMAIL, "email");
        addItem(cursor, ContactDetailType.PHONE, "phone");
    }

    public void initSocialNetworks(Cursor cursor, DatabaseEntityAliases entity) {
        addItem(cursor, ContactDetailType.FACEBOOK, "facebook");
        addItem(cursor, ContactDetailType.TWITTER, "twitter");
        addItem(cursor, ContactDetailType.LINKEDIN, "linkedin");
        addItem(cursor, ContactDetailType.XING, "xing");
        addItem(cursor, ContactDetailType.YOUTUBE, "youtube");
        addItem(cursor, ContactDetailType.INSTAGRAM, "instagram");
    }

    /**
     * Joins street, zip and city, and country into one row, e.g. "Main St 1, 12345 Berlin, Germany".
     */
    public void initAddress(Cursor cursor, DatabaseEntityAliases entity) {
        if (!contactDetailElements.contains(ContactDetailType.ADDRESS)) {
            return;
        }
        // With zip "12345", city "Berlin" and no street this gives "12345 Berlin", and the address
        // below becomes "12345 Berlin, Germany" when country is "Germany"; all parts empty give ""
        // and no row.
        String zipAndCity = join(" ", readColumn(cursor, "zip"), readColumn(cursor, "city"));
        String address = join(", ", readColumn(cursor, "street"), zipAndCity, readColumn(cursor, "country"));
        if (!TextUtils.isEmpty(address)) {
            items.add(new ContactDetailItem(address, ContactDetailType.ADDRESS));
        }
    }

    public final void addItem(Cursor cursor, ContactDetailType type, String column) {
        if (!contactDetailElements.contains(type)) {
            return;
        }
        // readColumn moves to the first row, so the cursor's current position does not matter.
        String value = readColumn(cursor, column);
        if (!TextUtils.isEmpty(value)) {
            items.add(new ContactDetailItem(value.trim(), type));
        }
    }

    public static String readColumn(Cursor cursor, String column) {
        // A null, closed or empty cursor yields null, which callers treat as an absent detail.
        if (cursor == null || cursor.isClosed() || !cursor.moveToFirst()) {
            return null;
        }
        int index = cursor.getColumnIndex(column);
        // A column the cursor lacks yields null instead of a lookup with index -1.
        return index == -1 ? null : cursor.getString(index);
    }

    public static String join(String separator, String... parts) {
        StringBuilder builder = new StringBuilder();
        // Null and empty parts are skipped and the separator goes only between kept parts, so
        // join(", ", "A", null, "B") gives "A, B".
        for (String part : parts) {
            if (TextUtils.isEmpty(part)) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(part.trim());
        }
        return builder.toString();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Rows are list entries, not cursor rows, so the position serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; only its text, icon and tint are set below.
        View view = convertView != null ? convertView : View.inflate(context, R.layout.detail_view_contact_detail_item, null);
        ContactDetailItem item = items.get(position);

        TextView value = view.findViewById(R.id.value);
        value.setText(item.value);

        ImageView icon = view.findViewById(R.id.image);
        icon.setImageResource(getIcon(item.type));
        icon.setColorFilter(ColorUtils.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
        return view;
    }

    /**
     * Website and every social network fall to the default browser icon; phone shows the
     * send-message icon.
     */
    public static int getIcon(ContactDetailType type) {
        switch (type) {
            case EMAIL:
                return R.drawable.action_email;
            case PHONE:
                return R.drawable.send_message;
            case ADDRESS:
                return R.drawable.action_location;
            default:
                return R.drawable.action_open_in_browser;
        }
    }
}
