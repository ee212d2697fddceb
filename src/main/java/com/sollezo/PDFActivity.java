/*
 * Shows a local PDF full screen in an embedded MuPDF viewer, with a page indicator, a floating
 * cancel button, and share, download, favorite and note actions routed by view tag. onCreate reads
 * the intent extras and takes the page count from the document's first database row. openDocument
 * then builds the viewer, and 500 ms later onViewerReady jumps to the requested page. Page changes
 * from the ReaderView come back through onPageChanged to refresh the indicator. Back, cancel and a
 * portrait rotation in autoDisplay mode all end in saveProgressAndFinish, which stores the current
 * page under the file path before finishing.
 */
package com.sollezo;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.artifex.mupdf.MuPDFActivity;
import com.artifex.mupdf.ReaderView;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.detailview.DetailViewActionListenerManager;
import com.sollezo.dialogs.DialogUtils;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.fragments.GetFinalRedirectLinkAsyncTask;
import com.sollezo.interfaces.OnPageChangeListener;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.main.BaseActivity;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.provider.CachedFileProvider;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.FileUtils;
import com.sollezo.utils.OrientationUtils;
import com.sollezo.utils.ShareUtils;
import com.sollezo.widget.MegTextView;
import com.sollezo.widget.floatingbutton.CustomFloatingActionButton;
import com.sollezo.widget.floatingbutton.CustomFloatingActionsMenu;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;

public class PDFActivity extends BaseActivity implements View.OnClickListener, OnPageChangeListener {

    /**
     * Local file path from the "path" extra: openDocument opens it, the share action attaches it,
     * and saveProgressAndFinish uses it as the preferences key for the saved page.
     */
    public String pdfPath;
    public CustomFloatingActionButton pdfFloatingActionButton;
    public CustomFloatingActionsMenu pdfFloatingActionsMenu;

    /**
     * The initializer survives only when the intent has no extras; otherwise onCreate overwrites
     * it, and getBoolean yields false when "can_show_actions" is absent.
     */
    public boolean canShowActions = true;

    public String uuid;
    /**
     * When true, rotating to portrait closes the viewer unless landscape is enabled for the app.
     */
    public boolean autoDisplay = false;

    public String url;
    public DetailViewActionListenerManager detailViewActionListenerManager;

    public MuPDFActivity pdfViewer;
    /**
     * Zero-based page index: the indicator shows it plus one and setSelection receives it
     * unchanged; onCreate replaces the initializer with the extra, defaulting to 0.
     */
    public int pageNumber = 1;

    /**
     * Result code passed to setResult when the activity closes through saveProgressAndFinish.
     */
    private static final int SAVE_PROGRESS_AND_FINISH = 123456;

    /**
     * Page count string from the document row; while null the indicator falls back to the
     * localized "page: N" form.
     */
    public String pageCount = null;
    public MegTextView pageIndicator;
    public Meglink meglink;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate but before setContentView, so the full-screen dialog theme
        // applies to the inflated layout.
        setTheme(R.style.FullScreenDialogStyle);
        setContentView(R.layout.pdf_layout);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        getWindow().setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // Hides both the navigation bar and the status bar for an immersive reading view.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
        OrientationUtils.INSTANCE.forceUserOrientation(this);

        // Without an intent or extras nothing is opened and the menu fields stay null.
        if (getIntent() == null)
            return;
        if (getIntent().getExtras() == null)
            return;

        try {

            pdfPath = getIntent().getExtras().getString("path");
            autoDisplay = getIntent().getExtras().getBoolean("autoDisplay");
            uuid = getIntent().getExtras().getString("uuid");
            url = getIntent().getExtras().getString("url");
            pageNumber = getIntent().getExtras().getInt("page_number", 0);
            canShowActions = getIntent().getExtras().getBoolean("can_show_actions");

            meglink = getIntent().getExtras().getParcelable("meglink");

            // If the query yields no values, pageCount stays null and the indicator uses its
            // fallback text.
            ContentValues values = DBQueriesProvider.getDocumentFirstRowQuery(this, uuid).toContentValues(this);
            if(values != null) {
                pageCount = values.getAsString(EntityColumns.DOCUMENT.PDF_PAGE_COUNT);
            }

            detailViewActionListenerManager = new DetailViewActionListenerManager(this, false,
                    DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT, uuid);
            // Add custom UI
            try {
                // Opening failures only raise a toast, so the floating menu and button below are
                // still looked up and configured.
                openDocument(pdfPath);
            } catch (Exception e) {
                DialogUtils.showToast(this, e.getMessage(), Toast.LENGTH_SHORT);
            }

            pdfFloatingActionsMenu = (CustomFloatingActionsMenu) findViewById(R.id.floating_action_menu);
            pdfFloatingActionsMenu.setAddButtonColorNormal(ColorUtils.getPrimaryColor());
            pdfFloatingActionsMenu.setAddButtonColorPressed(
                    androidx.core.graphics.ColorUtils.setAlphaComponent(
                            ColorUtils.getPrimaryColor(),
                            200
                    )
            );
            // Both start hidden; onResume reveals the cancel button when actions are allowed, and
            // the menu stays hidden in this class.
            pdfFloatingActionsMenu.setVisibility(View.GONE);
            pdfFloatingActionButton = (CustomFloatingActionButton)findViewById(R.id.floating_action_button);
            pdfFloatingActionButton.setVisibility(View.GONE);

        } catch (Exception e) {
            // An exception here skips all remaining setup, which can leave the floating menu and
            // button fields null.
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        // Restore the application's orientation setting
        OrientationUtils.INSTANCE.configureApplicationOrientation(this);
        // The native viewer is released after super.onDestroy and the reference cleared so it is
        // not used again.
        super.onDestroy();
        if (pdfViewer != null) {
            pdfViewer.onDestroyPdfViewer();
            pdfViewer = null;
        }
    }

    @Override
    public void onPause() {
        // Restored before the pause so other screens get the application's own orientation
        // setting, while onResume forces the user's choice again.
        OrientationUtils.INSTANCE.configureApplicationOrientation(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the cancel button is reconfigured and shown again after
        // returning to this screen.
        showFloatingButtonIfAllowed();
        OrientationUtils.INSTANCE.forceUserOrientation(this);
    }

    @Override
    public void onClick(View view) {
        // Buttons carry the string form of a resource id as their tag, and each branch compares
        // against that string.
        if (view == null || view.getTag() == null)
            return;
        if (view.getTag().equals(Integer.toString(R.id.share))) {
            try {
                // Sharing needs a file provider authority; without one, or when the file is
                // missing, the click does nothing.
                if (CachedFileProvider.getAuthority(this) == null) {
                    return;
                }
                File toShare = null;
                if (pdfPath != null) {
                    toShare = new File(pdfPath);
                }
                if (toShare == null || !toShare.exists())
                    return;

                ArrayList<Uri> uris = new ArrayList<>();
                Uri uri = FileUtils.getUriFromFile(this, toShare);
                if (uri == null)
                    return;
                uris.add(uri);
                // The meglink link, when present, is logged both as the first and the last
                // argument of the export event.
                LoggingUtils.logEvent(
                        this,
                        meglink != null ? meglink.getLink() : null,
                        "export",
                        "send_email",
                        meglink != null ? meglink.getLink() : null
                );
                // Sends the single file URI together with the current event's display name.
                ShareUtils.sendEmail(
                        this,
                        null,
                        CurrentEventConfigurationProvider.getEventDisplayName(),
                        null,
                        uris
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (view.getTag().equals(Integer.toString(R.id.open_download_layout))) {
            if (url == null)
                return;
            // Resolves the download link asynchronously, passing this activity as both context and
            // callback.
            new GetFinalRedirectLinkAsyncTask(this, url, this).execute();
        } else if (view.getTag().equals(Integer.toString(R.id.favoriteIndicator))) {
            if(detailViewActionListenerManager != null)
                detailViewActionListenerManager.onFavoritesClickListener();
            CustomFloatingActionsMenu floatingActionsMenu = getFloatingActionsMenu();
            // Flips the menu button's own state after notifying the manager, so the icon toggles
            // even when no manager exists.
            floatingActionsMenu.setFavoriteFloatingMenuButtonState(!floatingActionsMenu.getFavoriteFloatingMenuButtonState());
            floatingActionsMenu.updateFavoriteFloatingMenuButton();
        } else if (view.getTag().equals(Integer.toString(R.id.note_indicator))) {
            if(detailViewActionListenerManager != null)
                detailViewActionListenerManager.onNotesClickListener(uuid);
            CustomFloatingActionsMenu floatingActionsMenu = getFloatingActionsMenu();
            floatingActionsMenu.setNoteFloatingMenuButtonState(!floatingActionsMenu.getNoteFloatingMenuButtonState());
            floatingActionsMenu.updateNoteFloatingMenuButton();
            // After opening notes the menu is collapsed and hidden so it does not cover them.
            floatingActionsMenu.collapse();
            floatingActionsMenu.setVisibility(View.GONE);
        } else if (view.getTag().equals(Integer.toString(R.id.cancel))) {
            saveProgressAndFinish();
        }
    }

    public void configureFloatingButton() {
        if (pdfFloatingActionButton == null)
            return;
        pdfFloatingActionButton.setVisibility(View.VISIBLE);
        pdfFloatingActionButton.setOnClickListener(this);
        // This tag routes a click on the button to the cancel branch of onClick, which saves
        // progress and finishes.
        pdfFloatingActionButton.setTag(Integer.toString(R.id.cancel));
        pdfFloatingActionButton.setSize(CustomFloatingActionButton.SIZE_NORMAL);
        Drawable drawable = getResources().getDrawable(R.drawable.action_cancel);
        // SRC_IN keeps the icon's shape but paints it entirely in the primary colour.
        drawable.setColorFilter(ColorUtils.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
        pdfFloatingActionButton.setIconDrawable(drawable);
        pdfFloatingActionButton.setColorNormal(getResources().getColor(R.color.floating_button_normal));
        pdfFloatingActionButton.setColorPressed(getResources().getColor(R.color.floating_button_pressed));
    }

    /**
     * Shows the cancel button only when the intent allowed actions.
     */
    public final void showFloatingButtonIfAllowed() {
        if (!canShowActions) {
            return;
        }
        configureFloatingButton();
    }

    /**
     * Empty callback handed to the viewer in openDocument.
     */
    public static void onViewerEvent() {

    }

    @Override
    public CustomFloatingActionButton getFloatingActionButton() {
        return pdfFloatingActionButton;
    }

    @Override
    public CustomFloatingActionsMenu getFloatingActionsMenu() {
        return pdfFloatingActionsMenu;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBroadcastEvent(BroadcastEvent event) {
        super.handleBroadcastEvent(event);
        if (event == null)
            return;
        BroadcastEvent.BroadcastEventAction eventAction = event.getBroadcastEventAction();
        if (eventAction == null)
            return;
        // Popping a fragment in onBackPressed hides the button; this brings it back once the last
        // fragment is gone.
        if (eventAction == BroadcastEvent.BroadcastEventAction.LAST_FRAGMENT_REMOVED) {
            showFloatingButtonIfAllowed();
        }
    }

    @Override
    public void onPageChanged(int page) {
        this.updatePageIndicator(page);
    }

    /**
     * Added after the viewer, so it draws on top of the page inside the same container, aligned to
     * the end with equal margins.
     */
    public final void addPageIndicator(ViewGroup mFrameLayout) {
        pageIndicator = new MegTextView(this);
        pageIndicator.setGravity(Gravity.END);
        pageIndicator.setTextColor(ColorUtils.getPrimaryColor());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        int marginStartEnd = (int) getResources().getDimension(R.dimen.detail_view_margin_start_end);
        layoutParams.setMargins(marginStartEnd, marginStartEnd, marginStartEnd, marginStartEnd);
        layoutParams.gravity = Gravity.END;
        pageIndicator.setLayoutParams(layoutParams);
        // Shows the requested page straight away, before any page-change callback arrives.
        updatePageIndicator(pageNumber);
        mFrameLayout.addView(pageIndicator);
    }

    public final void openDocument(String path) {
        if (path == null) {
            return;
        }

        ViewGroup mFrameLayout = (ViewGroup) findViewById(R.id.viewContainer);
        if (mFrameLayout == null) {
            return;
        }
        // Clears the container so reopening a document does not stack a second viewer or
        // indicator.
        mFrameLayout.removeAllViews();
        // The viewer is created once and reused for later opens.
        if (pdfViewer == null)
            pdfViewer = new MuPDFActivity(this, () -> onViewerEvent());
        pdfViewer.setMap(false);
        mFrameLayout.addView(pdfViewer.getView(path),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addPageIndicator(mFrameLayout);
        // Vertical scrolling and page-change callbacks are wired only when the viewer exposes a
        // ReaderView.
        if(pdfViewer.getReaderView() != null) {
            pdfViewer.getReaderView().setScrollType(ReaderView.ScrollType.VERTICAL);
            pdfViewer.getReaderView().setOnPageChangeListener(this);
        }
        // Restore the page after a short delay so the viewer can render first
        new Handler().postDelayed(this::onViewerReady, 500);
    }

    /**
     * Marks the viewer loaded, then syncs the indicator and scrolls to the requested page; any
     * failure is printed and otherwise ignored.
     */
    private void onViewerReady() {
        try {
            if (pdfViewer != null) {
                pdfViewer.setPDFLoaded(true);
            }
            updatePageIndicator(pageNumber);
            scrollToPage(pageNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void updatePageIndicator(int pageNumber) {
        if(pageIndicator == null)
            return;
        // Converts the zero-based index for display: index 0 with pageCount "12" gives "1/12", and
        // with a null count gives the localized "page: " text followed by "1".
        String shownPageNumber = Integer.toString(pageNumber + 1);
        String text = pageCount == null ? LocalizationManager.getString("page: ") + shownPageNumber
                : shownPageNumber + "/" + pageCount;
        pageIndicator.setText(text);
    }

    public final void scrollToPage(int pageNumber) {
        if (pdfViewer == null) {
            return;
        }
        ReaderView readerView = pdfViewer.getReaderView();
        if (readerView == null)
            return;
        // setSelection takes the zero-based index, and requestLayout makes the reader lay out the
        // newly selected page.
        readerView.setSelection(pageNumber);
        readerView.requestLayout();
    }

    /**
     * Checks the configuration captured when the change happened, not the orientation at the
     * moment the delayed call runs.
     */
    private void finishIfPortrait(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            saveProgressAndFinish();
        }
    }

    @Override
    public void onConfigurationChanged(@NotNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only autoDisplay sessions react to rotation, and only when the app does not allow
        // landscape.
        if (!autoDisplay) {
            return;
        }
        if (OrientationUtils.INSTANCE.isLandscapeEnabled(this)) {
            return;
        }
        // Waits 500 ms on the main thread before deciding, then closes the viewer if the new
        // orientation was portrait.
        new Handler(Looper.getMainLooper()).postDelayed(() -> finishIfPortrait(newConfig), 500);
    }

    @Override
    public void onBackPressed() {
        // With fragments on the back stack, back closes the top fragment and hides both floating
        // controls instead of leaving the viewer.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
            getFloatingActionsMenu().setVisibility(View.GONE);
            getFloatingActionButton().setVisibility(View.GONE);
        } else {
            saveProgressAndFinish();
        }
    }

    public final void saveProgressAndFinish() {
        if(pdfViewer != null && pdfViewer.getReaderView() != null) {
            // Stores the reader's current page index under the file path, so reopening the same
            // path can resume there.
            int currentPageNumber = pdfViewer.getReaderView().getmCurrent();
            EventsManager.getEventSharedPreferences(this)
                    .edit()
                    .putInt(pdfPath, currentPageNumber)
                    .apply();
        }
        // Sets the result with an empty intent, which the caller can recognize as the viewer
        // closing normally.
        setResult(SAVE_PROGRESS_AND_FINISH, new Intent());
        finish();
    }
}
