/*
 * Drives the contextual action mode of the scan list, in which the user checks rows and then
 * deletes, exports or recategorizes them. The adapter holds the selection; this listener mirrors
 * list check events into it and keeps the mode title showing the count. choiceMode must be set
 * before the mode starts, because onCreateActionMode reads it to pick the menu. Each action opens
 * a dialog whose confirming choice changes the selected scans through the adapter and then
 * finishes the mode. onDestroyActionMode then clears the selection and notifies the edit listener.
 */
package com.sollezo.scan.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.interfaces.EditScanListener;
import com.sollezo.main.BaseFragment;
import com.sollezo.scan.ScansExportManager;
import com.sollezo.scan.list.ScanCategory.CategoryType;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.utils.StylesAndThemesUtils;

import java.util.Arrays;
import java.util.List;

public class ScanMultiChoiceModeListener implements AbsListView.MultiChoiceModeListener {

    public ScansAdapter adapter;
    public Context context;
    public ActionMode actionMode;
    public BaseFragment fragment;
    public ScanMultiChoiceMode choiceMode;
    public EditScanListener editScanListener;
    /**
     * Remembers what the select-all button last did; it is reset to false whenever a new mode is
     * created.
     */
    public boolean allSelected = false;
    /**
     * Category key chosen in the edit dialog; reset to new_contact each time that dialog opens.
     */
    public String selectedCategory;

    /**
     * The dialog lists these in order, so the tapped index indexes straight back into this array.
     */
    public String[] exportOptions = {ScansExportManager.JSON_OPTION,
            ScansExportManager.XML_OPTION,
            ScansExportManager.XLS_OPTION};

    public ScanMultiChoiceModeListener(Context context, BaseFragment fragment, ScansAdapter adapter) {
        this.adapter = adapter;
        this.context = context;
        this.fragment = fragment;
    }

    public void setEditScanListener(EditScanListener editScanListener){
        this.editScanListener = editScanListener;
    }

    public void setChoiceMode(ScanMultiChoiceMode choiceMode) {
        this.choiceMode = choiceMode;
    }

    /**
     * With nothing selected, an action ends the mode at once instead of opening a dialog. The
     * method always returns true, so every click counts as handled.
     */
    @Override
    public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {

        final boolean selectedAny = adapter.getSelectedCount() > 0;
        if (item.getItemId() == R.id.delete) {
            if (selectedAny) {
                showDeleteDialog(mode);
            } else {
                mode.finish();
            }
        } else if (item.getItemId() == R.id.export) {
            if (selectedAny) {
                showExportDialog(mode);
            } else {
                mode.finish();
            }
        } else if (item.getItemId() == R.id.edit) {
            if (selectedAny) {
                showEditDialog(mode);
            } else {
                mode.finish();
            }
        } else if (item.getItemId() == R.id.select_all) {
            // allSelected changes only here and when a mode starts, so checking rows by hand does
            // not affect what the next press does.
            selectAll(!allSelected);
            allSelected = !allSelected;
        }

        return true;
    }

    /**
     * A null choiceMode falls back to delete mode. Any earlier selection is cleared before
     * selection mode is switched on, so a new mode always starts with no rows checked.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {

        actionMode = mode;
        allSelected = false;

        if(choiceMode == null){
            choiceMode = ScanMultiChoiceMode.DELETE_MODE;
        }

        if (choiceMode.equals(ScanMultiChoiceMode.EXPORT_MODE)) {
            actionMode.getMenuInflater().inflate(R.menu.export_edit_mode, menu);
            actionMode.getMenu().findItem(R.id.export).getIcon()
                    .setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        } else if (choiceMode.equals(ScanMultiChoiceMode.DELETE_MODE)) {
            actionMode.getMenuInflater().inflate(R.menu.scan_delete_mode, menu);
            actionMode.getMenu().findItem(R.id.delete).getIcon()
                    .setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        } else if (choiceMode.equals(ScanMultiChoiceMode.EDIT_MODE)) {
            actionMode.getMenuInflater().inflate(R.menu.scan_edit_mode, menu);
            actionMode.getMenu().findItem(R.id.edit).getIcon()
                    .setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }

        // Each mode's menu must contain a select_all item, because its icon is looked up here
        // without a null check.
        actionMode.getMenu().findItem(R.id.select_all).getIcon()
                .setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        setTitle(mode);

        FragmentUtils.removeSubContainerAndUpdateViews(context);

        if (adapter != null && adapter.getSelectedIds() != null && adapter.getSelectedIds().size() > 0) {
            adapter.clearSelection();
        }

        if(adapter != null){
            adapter.setSelectionMode(true);
        }

        if (fragment != null) {
            fragment.hideNavigationUI();
            fragment.handleFloatingActionsMenuVisibility(View.GONE);
            fragment.handleFloatingButtonVisibility(View.GONE);
            fragment.configureLastSyncView();
        }

        return true;
    }

    /**
     * Runs when the mode ends for any reason, whether delete, export, edit or a cancel, and
     * onScanDeleted is called in each case. The adapter must be non-null here.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {

        actionMode = null;
        adapter.setSelectionMode(false);
        adapter.clearSelection();

        if (fragment != null) {
            fragment.showNavigationUI(true);
        }

        if(editScanListener != null){
            editScanListener.onScanDeleted();
        }
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // Copies the list's check state into the adapter and refreshes the count in the title.
        adapter.setItemSelected(position, checked);
        setTitle(mode);
    }

    /**
     * A null mode is ignored; selectAll can pass one once the mode has ended and actionMode has
     * been cleared. With 3 rows selected, the title is the "number_of_selected_items" text
     * formatted with 3.
     */
    public void setTitle(ActionMode mode) {

        if(mode == null){
            return;
        }

        boolean selectedAny = adapter.getSelectedCount() > 0;
        String titleDisplayedForUser = String.format(LocalizationManager.getString("number_of_selected_items"), adapter.getSelectedCount());

        CharSequence title = selectedAny ? titleDisplayedForUser : LocalizationManager.getString("no_item_selected");
        mode.setTitle(title);
    }

    /**
     * Sets every adapter position from 0 to getCount() - 1 directly in the adapter.
     * onItemCheckedStateChanged is not involved, so the title is refreshed at the end instead.
     */
    public final void selectAll(boolean selectAll) {

        if(adapter == null){
            return;
        }

        for (int position = 0; position < adapter.getCount(); position++) {
            adapter.setItemSelected(position, selectAll);
        }
        setTitle(actionMode);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    /**
     * context must be an Activity, because it is cast to one to check isFinishing before showing.
     * "No" only dismisses the dialog and leaves the mode and its selection as they are.
     */
    public final void showDeleteDialog(final ActionMode mode) {

        if(context == null){
            return;
        }

        AlertDialog dialog = new AlertDialog.Builder(StylesAndThemesUtils.getAlertDialogTheme(context))
                .setMessage(LocalizationManager.getString("delete_all_scans"))
                .setPositiveButton(LocalizationManager.getString("yes"),
                        (dialog1, which) -> onDeleteConfirmed(mode, dialog1, which))
                .setNegativeButton(LocalizationManager.getString("no"),
                        (dialog12, which) -> ScanMultiChoiceModeListener.this.dismissDialog(dialog12, which)).create();

        if (dialog != null && !dialog.isShowing() && !((Activity)context).isFinishing()) {
            dialog.show();
        }
    }

    /**
     * The dialog is dismissed before the delete, and the mode is finished after it, which clears
     * the selection.
     */
    private void onDeleteConfirmed(ActionMode mode, DialogInterface dialog1, int which) {
        dialog1.dismiss();
        adapter.deleteSelectedScans();
        mode.finish();
    }

    public static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    @SuppressWarnings("ConstantConditions")
    public final void showEditDialog(final ActionMode mode) {

        if(context == null){
            return;
        }

        // Preset so that pressing OK without tapping an item applies new_contact. The -1 passed
        // below shows no item as checked at first.
        selectedCategory = CategoryType.new_contact.name();

        List<CategoryType> categories = Arrays.asList(CategoryType.values());

        String[] displayedItems = new String[categories.size()];
        String[] categoryKeys = new String[categories.size()];
        int i = 0;

        // String.valueOf gives the enum constant name. The same index ties each localized label to
        // its key.
        for (Object category : categories) {

            String key = String.valueOf(category);
            displayedItems[i] = LocalizationManager.getString(key);
            categoryKeys[i] = key;
            i++;
        }

        final AlertDialog dialog = new AlertDialog.Builder(StylesAndThemesUtils.getAlertDialogTheme(context))
                .setTitle(LocalizationManager.getString("select_scan_category"))
                .setCancelable(true)
                .setSingleChoiceItems(displayedItems, -1,
                        (dialog12, which) -> onCategorySelected(categoryKeys, dialog12, which))
                .setPositiveButton(LocalizationManager.getString("ok"),
                        (dialog1, which) -> onCategoryConfirmed(mode, dialog1, which))
                .setNegativeButton(LocalizationManager.getString("cancel"),
                        (dialog13, which) -> ScanMultiChoiceModeListener.this.dismissCategoryDialog(dialog13, which)).create();


        if (dialog != null && !dialog.isShowing() && !((Activity)context).isFinishing()) {
            dialog.show();
        }
    }

    /**
     * which is the tapped row index, which matches the categoryKeys order.
     */
    private void onCategorySelected(String[] categoryKeys, DialogInterface dialog, int which) {
        selectedCategory = categoryKeys[which];
    }

    /**
     * Applies the last tapped category, or new_contact if none was tapped, to all selected scans.
     */
    private void onCategoryConfirmed(ActionMode mode, DialogInterface dialog, int which) {
        dialog.dismiss();

        adapter.updateSelectedScansCategory(selectedCategory);
        mode.finish();
    }

    public static void dismissCategoryDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Unlike the delete and edit dialogs, this one has no null-context check, so context must
     * already be a non-null Activity.
     */
    public final void showExportDialog(final ActionMode mode) {

        final AlertDialog dialog = new AlertDialog.Builder(StylesAndThemesUtils.getAlertDialogTheme(context))
                .setCancelable(true)
                .setTitle(LocalizationManager.getString("select_option"))
                .setItems(exportOptions, (dialog1, which) -> onExportOptionSelected(mode, dialog1, which))
                .setNegativeButton(LocalizationManager.getString("cancel"),
                        (dialog12, which) -> ScanMultiChoiceModeListener.this.dismissExportDialog(dialog12, which)).create();

        if (dialog != null && !dialog.isShowing() && !((Activity)context).isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Exports the adapter's selected scans in the chosen format, then ends the mode.
     */
    private void onExportOptionSelected(ActionMode mode, DialogInterface dialog, int which) {
        String selectedOption = exportOptions[which];
        ScansExportManager.getInstance(context).exportToFile(selectedOption, adapter.getSelectedScans());
        mode.finish();
    }

    public static void dismissExportDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Picks which menu onCreateActionMode inflates and therefore which action is available.
     */
    public enum ScanMultiChoiceMode {
        DELETE_MODE, EXPORT_MODE, EDIT_MODE
    }

}
