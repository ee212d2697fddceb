/*
 * Always shows exactly one row, whether a note exists or not. The note is looked up by the
 * meglink's uuid on every getItem and getView call instead of being kept, so a redraw is enough to
 * show a newly saved body. The tap is forwarded to onClickListenersManager, when one is set.
 */
package com.sollezo.detailview.sections;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.adapters.MegCursorAdapter;
import com.sollezo.favorites.Note;
import com.sollezo.user_database.NotesQueries;

/**
 * One row with the user's note on the entity, or a hint to add one; tapping it opens the note
 * editor.
 */
public class NoteSectionAdapter extends MegCursorAdapter {

    public NoteSectionAdapter(Context context) {
        super(context, R.layout.detail_view_note_section, null, new String[0], new int[0], 0);
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public Object getItem(int position) {
        return getNoteBody();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public String getNoteBody() {
        // Without a meglink there is no uuid to look up, so the row shows the add-note hint.
        if (getMeglink() == null) {
            return null;
        }
        Note note = NotesQueries.getInstance(context).getNoteFromUuid(getMeglink().getUuid());
        return note == null ? null : note.getBody();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : View.inflate(context, layout, null);
        TextView noteText = view.findViewById(R.id.txtDescription);
        String body = getNoteBody();
        noteText.setText(TextUtils.isEmpty(body) ? LocalizationManager.getString("add_note") : body);
        view.setOnClickListener(v -> {
            if (onClickListenersManager != null) {
                onClickListenersManager.onNotesClickListener();
            }
        });
        return view;
    }
}
