/*
 * Edits the single note attached to an entity, identified by the uuid and lower-cased entity alias
 * that newNotesEditor puts in the arguments. onCreateView reads them, loads any stored note and
 * fills the text field; focusing the field or tapping edit switches the buttons to edit mode. Save
 * and delete, from either buttons or the menu, go through showDialog, whose confirm handlers write
 * or remove the note through NotesManager and then leave with a back press. A note that starts
 * empty gets focus and the keyboard in onStart.
 */
package com.sollezo.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.favorites.Note;
import com.sollezo.favorites.NotesManager;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.main.BaseFragment;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.user_database.NotesQueries;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.ImageUtils;
import com.sollezo.utils.StylesAndThemesUtils;
import com.sollezo.widget.MegEditText;

import java.util.Locale;

public class NoteFragment extends BaseFragment implements View.OnFocusChangeListener {

	public String body;
	public String noteUuid;
	public DatabaseEntityHelper.DatabaseEntityAliases entityType;
	
	
	/**
	 * The alias is stored by its lower-cased enum name, for example MORE_TAB as more_tab, and
	 * onCreateView turns it back with resolveToDatabaseEntity.
	 */
	public static BaseFragment newNotesEditor(String uuidEntity, DatabaseEntityHelper.DatabaseEntityAliases entityType) {
		
		Bundle args = new Bundle();
		args.putString("uuid", uuidEntity);
		args.putString("entity", entityType.name().toLowerCase(Locale.getDefault()));
		BaseFragment fragment = new NoteFragment();
		fragment.setArguments(args);
		
		return fragment;
	}

	public static void doNothing(DialogInterface dialog, int id) {}

	/**
	 * Saving must come first: saveNote reads the text from the view and returns without saving
	 * once the view is gone.
	 */
	private void onSaveConfirmed(DialogInterface dialog, int id) {
		saveNote();
		getActivity().onBackPressed();
	}

	/**
	 * Leaves without saving, so the stored note keeps whatever it held before.
	 */
	private void onDiscardConfirmed(DialogInterface dialog, int id) {
		if(getView() != null) {
			hideKeyBoard(getView().getWindowToken());
		}
		getActivity().onBackPressed();
	}

	/**
	 * Logs the deletion with the note's detail meglink, removes the note and leaves. When the
	 * screen has no meglink of its own, null is logged in its place.
	 */
	private void onDeleteConfirmed(DialogInterface dialog, int id) {
		
		if (getView() != null) {
			hideKeyBoard(getView().getWindowToken());
		}
		String detailViewMeglink = MeglinkUtils.getDetailViewMeglink(entityType, noteUuid);
		LoggingUtils.logEvent(getActivity(), getMegLink() != null ? getMegLink().getLink() : null, "my_plan", "delete_note", detailViewMeglink);
		NotesManager.getInstance(getActivity()).removeNote(noteUuid, true);
		getActivity().onBackPressed();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The arguments are read before the stored note is looked up, because the lookup needs the
		// uuid.
		View rootView = View.inflate(getActivity(), R.layout.notes_fragment, null);

		setHasOptionsMenu(true);

		if (getArguments() != null) {
			noteUuid = getArguments().getString("uuid");
			entityType = DatabaseEntityHelper.resolveToDatabaseEntity(getArguments().getString("entity"));
		}
		Note note = NotesQueries.getInstance(getActivity()).getNoteFromUuid(noteUuid);

		// A body already held in the field wins over the stored note, so text kept by this
		// instance is not replaced when the view is rebuilt.
		if(TextUtils.isEmpty(body) && note != null) {
			body = note.getBody();
		}

        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(getActivity().getResources().getColor(R.color.note_background_color));
        drawable.setShape(GradientDrawable.RECTANGLE);
        // This local variable shadows the body field, so the text shown comes from this.body.
        MegEditText body = (MegEditText) rootView.findViewById(R.id.edt_note_body);
        body.clearFocus();
		body.setText(this.body);
		body.setOnKeyListener(this);
        body.setBackground(drawable);
		body.setOnFocusChangeListener(this);
		rootView.findViewById(R.id.edit).setOnClickListener(this);
		rootView.findViewById(R.id.delete).setOnClickListener(this);
		rootView.findViewById(R.id.save).setOnClickListener(this);

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
        // The save action uses the edit_query id, which onOptionsItemSelected maps to the
        // save-before-exit dialog.
        menu.add(Menu.NONE, R.id.edit_query, Menu.NONE, LocalizationManager.getString("save"))
                .setIcon(ImageUtils.getVectorDrawableWithColor(getResources(), R.drawable.action_done, ColorUtils.getPrimaryForegroundColor()))
                .setTitle(LocalizationManager.getString("save"))
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		// Delete is offered only when the body field is non-empty, that is when text was loaded or
		// preset at creation; typing does not update the field.
		if (!TextUtils.isEmpty(body)) {
            menu.add(Menu.FIRST, R.id.delete, 1, LocalizationManager.getString("settings_delete_button"))
                    .setIcon(ImageUtils.getVectorDrawableWithColor(getResources(), R.drawable.action_delete, ColorUtils.getPrimaryForegroundColor()))
                    .setTitle(LocalizationManager.getString("settings_delete_button"))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
	}
	
	public final void focusNoteBody() {
		if (getView() == null) {
			return;
		}
		EditText etvNoteBody = (EditText) getView().findViewById(R.id.edt_note_body);
		etvNoteBody.requestFocus();
		showKeyBoard(etvNoteBody);
	}

	/**
	 * The event is logged before the view check, so it is logged even when nothing is saved.
	 * Non-empty text adds the note with the current time, while empty text removes it, so clearing
	 * the text and saving deletes the note.
	 */
	public final void saveNote() {

		String detailViewMeglink = MeglinkUtils.getDetailViewMeglink(entityType, noteUuid);
		LoggingUtils.logEvent(getActivity(), getMegLink() != null ? getMegLink().getLink() : null, "my_plan", "save_note", detailViewMeglink);
		if (getView() == null) {
			return;
		}
		EditText etvNoteBody = (EditText) getView().findViewById(R.id.edt_note_body);
		hideKeyBoard(etvNoteBody.getWindowToken());

		String body = etvNoteBody.getText().toString();
		if(body.length() > 0) {
			NotesManager.getInstance(getActivity()).addNote(entityType, noteUuid, null, body,System.currentTimeMillis(),true);
		} else {
			NotesManager.getInstance(getActivity()).removeNote(noteUuid, true);
		}

	}


	public final void showSaveBeforeExitDialog() {

		if (getView() != null) {
			hideKeyBoard(getView().getWindowToken());
		}
		showDialog(1);
	}


	// 1 = save before exit, 2 = confirm delete
	public final void showDialog(int id) {

		if (getActivity() == null) {
			return;
		}
		AlertDialog alertDialog = null;
		// Ids other than 1 and 2 build no dialog and show nothing.
		switch (id) {
			case 1:
				alertDialog = new AlertDialog.Builder(StylesAndThemesUtils.getAlertDialogTheme(getActivity()))
						.setMessage(LocalizationManager.getString("save_before_exit"))
						.setPositiveButton(LocalizationManager.getString("save"), (dialog, which) -> NoteFragment.this.onSaveConfirmed(dialog, which))
						.setNegativeButton(LocalizationManager.getString("discard"), (dialog, which) -> NoteFragment.this.onDiscardConfirmed(dialog, which))
						.create();
				break;
			case 2:
				alertDialog = new AlertDialog.Builder(StylesAndThemesUtils.getAlertDialogTheme(getActivity()))
						.setMessage(LocalizationManager.getString("settings_delete_mynotes_alert_title"))
						.setPositiveButton(LocalizationManager.getString("yes"), (dialog, which) -> NoteFragment.this.onDeleteConfirmed(dialog, which))
						.setNegativeButton(LocalizationManager.getString("no"), (dialog, which) -> doNothing(dialog, which))
						.create();
				break;
		}
		// Skips showing a dialog on an activity that is already finishing.
		if (alertDialog != null && !alertDialog.isShowing() && getActivity() != null && !getActivity().isFinishing()) {
			alertDialog.show();
		}
	}
	
	/**
	 * Edit mode hides edit and delete and shows only save; nothing in this class switches back.
	 */
	public final void switchToEditMode() {
		if (getView() == null) {
			return;
		}
		(getView().findViewById(R.id.edit)).setVisibility(View.GONE);
		(getView().findViewById(R.id.delete)).setVisibility(View.GONE);
		(getView().findViewById(R.id.save)).setVisibility(View.VISIBLE);		
	}

	/**
	 * The save button does not save directly; like the menu action, it opens the confirmation
	 * dialog.
	 */
	@Override
	public void onClick(View v) {
		int buttonId = v.getId();
		if (buttonId == R.id.delete) {
			confirmDelete();
		} else if (buttonId == R.id.edit) {
			switchToEditMode();
			focusNoteBody();		
		} else if (buttonId == R.id.save) {
			showSaveBeforeExitDialog();
		}
	}

	public final void confirmDelete() {
		if (getView() != null) {
			hideKeyBoard(getView().getWindowToken());
		}
		showDialog(2);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Gaining focus, by touch or through focusNoteBody, enters edit mode; losing focus does
		// nothing.
		if( hasFocus ) {
			switchToEditMode();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		if (item.getItemId() == R.id.edit_query) {
			showSaveBeforeExitDialog();
		} else if (item.getItemId() == R.id.delete) {
			confirmDelete();
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}


	/**
	 * Back release only hides the keyboard; the key still goes to the base handler, so the usual
	 * back handling follows.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if (getView() != null) {
					hideKeyBoard(getView().getWindowToken());
				}
			}
		}

		return super.onKey(v, keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(LocalizationManager.getString("note"));
		// The drawer indicator is hidden while a note is open.
		configureDrawerIndicatorVisibility(false);
	}

	@Override
	public void onStart() {
		super.onStart();

		// An empty note opens ready for typing; onStart runs after onCreateView, so the text field
		// already exists.
		if( TextUtils.isEmpty(body) ) {
			focusNoteBody();
		}
	}
	
}
