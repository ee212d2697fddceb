package com.sollezo.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.detailview.DetailViewActionListenerManager;
import com.sollezo.listview.ListQueryProvider;
import com.sollezo.meglinks.Meglink;
import com.sollezo.nativenetworking.database.Attendee;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

/**
 * Base cursor adapter of lists and detail view sections. It binds the from columns to the to views
 * by name, skipping columns the cursor lacks, and carries the section, entity and query context
 * that click handlers read back.
 */
public class MegCursorAdapter extends SimpleCursorAdapter {

    public Context context;
    public int layout;
    public String[] fromColumns;
    public int[] toViews;
    public String detailSectionTitle;
    public String section;
    public Meglink meglink;
    public DatabaseEntityAliases entity;
    public String uuid;
    public Attendee attendee;
    public DetailViewActionListenerManager onClickListenersManager;
    public ListQueryProvider queryProvider;

    public MegCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        // The columns are bound here rather than by SimpleCursorAdapter, which throws on a column
        // the cursor does not hold.
        super(context, layout, c, new String[0], new int[0], flags);
        this.context = context;
        this.layout = layout;
        this.fromColumns = from != null ? from : new String[0];
        this.toViews = to != null ? to : new int[0];
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        for (int i = 0; i < fromColumns.length && i < toViews.length; i++) {
            View target = view.findViewById(toViews[i]);
            if (target == null) {
                continue;
            }
            int columnIndex = cursor.getColumnIndex(fromColumns[i]);
            String value = columnIndex == -1 ? null : cursor.getString(columnIndex);
            if (target instanceof TextView) {
                ((TextView) target).setText(value == null ? "" : value);
                target.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
            } else if (target instanceof ImageView) {
                bindImage((ImageView) target, value);
            }
        }
    }

    /**
     * Shows an image from a local file or a web address; the view is hidden when there is none. A
     * web image is fetched off the main thread and set only if the view still waits for it.
     */
    public void bindImage(final ImageView imageView, final String value) {
        imageView.setTag(value);
        if (TextUtils.isEmpty(value)) {
            imageView.setImageDrawable(null);
            imageView.setVisibility(View.GONE);
            return;
        }
        imageView.setVisibility(View.VISIBLE);
        if (!value.startsWith("http")) {
            File file = new File(value);
            imageView.setImageURI(file.exists() ? Uri.fromFile(file) : Uri.parse(value));
            return;
        }
        imageView.setImageDrawable(null);
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Bitmap bitmap = null;
            try (InputStream stream = new URL(value).openStream()) {
                bitmap = BitmapFactory.decodeStream(stream);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            final Bitmap loaded = bitmap;
            handler.post(() -> {
                if (loaded != null && value.equals(imageView.getTag())) {
                    imageView.setImageBitmap(loaded);
                }
            });
        }).start();
    }

    public String getDetailSectionTitle() {
        return detailSectionTitle;
    }

    public void setDetailSectionTitle(String detailSectionTitle) {
        this.detailSectionTitle = detailSectionTitle;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public Meglink getMeglink() {
        return meglink;
    }

    public void setMeglink(Meglink meglink) {
        this.meglink = meglink;
    }

    public DatabaseEntityAliases getEntity() {
        return entity;
    }

    public void setEntity(DatabaseEntityAliases entity) {
        this.entity = entity;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setAttendee(Attendee attendee) {
        this.attendee = attendee;
    }

    public void setOnClickListenersManager(DetailViewActionListenerManager onClickListenersManager) {
        this.onClickListenersManager = onClickListenersManager;
    }

    /**
     * Returns the live provider, so callers may change its fields in place.
     */
    public ListQueryProvider getQueryProvider() {
        return queryProvider;
    }

    public void setQueryProvider(ListQueryProvider queryProvider) {
        this.queryProvider = queryProvider;
    }
}
