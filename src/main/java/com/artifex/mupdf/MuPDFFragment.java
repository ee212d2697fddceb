/*
 * Shows one document file in a vertically scrolling ReaderView, using MuPDFCore for files with a
 * .pdf extension and MEGMapImageCore for anything else, with a page indicator and actions to
 * delete, share, favorite, take notes or open fullscreen. onCreateView reads the file path, url
 * and uuid from the arguments and looks up the page count. Each onResume calls refreshReader,
 * which builds a fresh reader view through loadDocument, openCore and createReaderView, then
 * restores the saved page. The core is a single shared field that the page adapter, the page views
 * and the release logic all use. On destroy it is released after a 500 ms delay, and a new
 * openCore call within that window cancels the release and reuses the core.
 */
package com.artifex.mupdf;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.sollezo.ApplicationManager;
import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.detailview.DetailViewActionListenerManager;
import com.sollezo.dialogs.DialogUtils;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.favorites.FavoritesManager;
import com.sollezo.interfaces.AsyncResponse;
import com.sollezo.interfaces.OnPageChangeListener;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.main.BaseActivity;
import com.sollezo.main.BaseFragment;
import com.sollezo.main.MainActivity;
import com.sollezo.map.MapUtils;
import com.sollezo.map.MapViewFragment;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.provider.CachedFileProvider;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.DocumentUtils;
import com.sollezo.utils.FileUtils;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.utils.ImageUtils;
import com.sollezo.utils.OrientationUtils;
import com.sollezo.utils.ShareUtils;
import com.sollezo.widget.MegTextView;
import com.sollezo.widget.floatingbutton.CustomFloatingActionButton;
import com.sollezo.widget.floatingbutton.CustomFloatingActionsMenu;
import com.sollezo.widget.floatingbutton.FloatingActionMenuUtils;
import com.sollezo.widget.floatingbutton.library.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;

import unnamed.ReaderViewHooks;

public class MuPDFFragment extends BaseFragment implements AsyncResponse, OnPageChangeListener {

    /**
     * Passed into every ReaderView built by createReaderView; only newInstance sets it, so a
     * fragment the system re-creates has it null.
     */
    public MapViewFragment.OnReaderViewOnTouchFinished touchFinishedListener = null;
    /**
     * Comes from newInstance, or from the activity in onCreateView when null; used to build views
     * and read resources and preferences.
     */
    public Context context;
    public String filePath;
    public String url;
    public String uuid;
    /**
     * Chooses in onResume between configureFloatingMenu (true) and configureFloatingButton (false,
     * the default).
     */
    public boolean useFloatingMenu = false;
    public DetailViewActionListenerManager actionListenerManager;
    /**
     * Shared document core, opened lazily by openCore and reused while non-null; releaseCore and
     * scheduleRelease destroy it and set it back to null.
     */
    public MEGMapsCoreInterface core;
    public MegTextView pageIndicator;
    /**
     * Zero-based page index, refreshed by savePageState and passed to the fullscreen PDF activity.
     */
    public int currentPage = 0;
    /**
     * Page count text read from the document row; while it is null the indicator shows a "page:"
     * label instead of "N/total".
     */
    public String pageCount = null;
    /**
     * Created by openCore and cleared by releaseCore; whether it exists decides if scheduleRelease
     * delays the release or does it at once.
     */
    public Handler handler;
    /**
     * The single pending release task; it is kept in a field so that scheduleRelease and openCore
     * can cancel it by reference.
     */
    public Runnable delayedRelease;
    public View rootView;
    /**
     * readerView and lastReaderView are both set to the newest view by loadDocument; the focus
     * rectangle of readerView is carried over to the next view built.
     */
    public ReaderView readerView;
    public ReaderView lastReaderView;

    public MuPDFFragment() {
    }

    /**
     * Only the three strings go into the Bundle and survive re-creation; context and the touch
     * listener are plain fields that are set here only.
     */
    public static MuPDFFragment newInstance(Context context,
                                            MapViewFragment.OnReaderViewOnTouchFinished touchFinishedListener, String file, String url, String uuid) {

        Bundle bundle = new Bundle();
        bundle.putString("filePath", file);
        bundle.putString("url", url);
        bundle.putString("uuid", uuid);
        MuPDFFragment fragment = new MuPDFFragment();
        fragment.setArguments(bundle);
        fragment.context = context;

        fragment.touchFinishedListener = touchFinishedListener;
        return fragment;
    }

    /**
     * Does nothing until loadDocument has produced a view; requestLayout makes the new selection
     * take effect in the layout.
     */
    public final void showPage(int position) {
        ReaderView lastReaderView = getLastReaderView();
        if (lastReaderView == null) {
            return;
        }

        lastReaderView.setSelection(position);
        lastReaderView.requestLayout();
    }

    /**
     * Leaves the screen by popping the back stack only when the delete succeeds; a null path, a
     * missing file or a failed delete leaves everything as it is.
     */
    public final void deleteFile() {
        File file = filePath != null ? new File(filePath) : null;
        if (file != null && file.exists()) {
            boolean result = file.delete();
            if (result) {
                getActivity().getFragmentManager().popBackStack();
            }
        }
    }

    /**
     * With a handler, any earlier pending release is replaced by one that runs 500 ms later, so an
     * openCore call inside that window cancels it and keeps the core. Without a handler but with
     * an open core, alerts are stopped and the core is destroyed at once.
     */
    public final void scheduleRelease() {

        if (handler != null) {
            handler.removeCallbacks(delayedRelease);
            delayedRelease = () -> releaseCore();
            handler.postDelayed(delayedRelease, 500);
        } else if (core != null) {
            onStop();

            if (core != null) {
                core.onDestroy();
            }

            core = null;
        }
    }

    /**
     * Returns silently when there is no file provider authority, no existing file or no content
     * Uri for it. Otherwise it logs an export event with the meglink's link and hands the single
     * Uri and the event display name to the email share. Any exception is printed and swallowed.
     */
    public final void shareDocument() {
        try {
            String authority = CachedFileProvider.getAuthority(getActivity());
            if (authority == null) {
                return;
            }

            File file = filePath != null ? new File(filePath) : null;
            if (file == null || !file.exists()) {
                return;
            }

            ArrayList<Uri> uris = new ArrayList<>();
            Uri uri = FileUtils.getUriFromFile(getActivity(), file);
            if (uri == null) {
                return;
            }

            uris.add(uri);
            LoggingUtils.logEvent(getActivity(), getMegLink() != null ? getMegLink().getLink() : null, "export", "send_email", getMegLink() != null ? getMegLink().getLink() : null);
            ShareUtils.sendEmail(getActivity(), null, CurrentEventConfigurationProvider.getEventDisplayName(), null, uris);
        } catch (Exception E) {
            E.printStackTrace();
        }

    }

    /**
     * Returns the open core if there is one, even when filePath names a different file, so the
     * path only matters for the first open. The pending delayed release is cancelled first, which
     * lets a core scheduled for release be kept. On any exception the core is left null and null
     * is returned.
     */
    public final MEGMapsCoreInterface openCore(String filePath) {
        try {
            if (this.handler == null) {
                this.handler = new Handler();
            }
            this.handler.removeCallbacks(this.delayedRelease);
            // reuse the core that is already open
            if (this.core != null) {
                return this.core;
            }
            if (filePath == null) {
                return null;
            }

            // The path is URL-encoded with "/" kept before the extension is taken. For example
            // "/docs/My Plan.PDF" becomes "/docs/My%20Plan.PDF", its extension "PDF" matches
            // case-insensitively, and MuPDFCore is chosen; any other extension selects the image
            // core.
            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.encode(filePath, "/"));
            if ("pdf".equalsIgnoreCase(extension)) {
                core = new MuPDFCore(filePath);
            } else {
                core = new MEGMapImageCore(filePath);
            }
            // Runs only after a new core has been created; reusing a core skips it.
            OutlineActivityData.set(null);
        } catch (Exception e) {
            e.printStackTrace();
            core = null;
        }
        return core;
    }

    /**
     * Without a url nothing happens; the page is saved first so the activity receives the current
     * page and the same page is restored on return.
     */
    public final void launchPdfActivity(boolean playAnimation) {
        if (url == null) {
            return;
        }
        this.savePageState();
        FragmentUtils.startPDFActivity(getActivity(), getMegLink(), filePath, uuid, url, currentPage, playAnimation);
    }

    /**
     * Builds a ReaderView whose hooks drive the page views. A change reported by one page makes
     * every child update. Views that settle get high-quality rendering added, and it is removed
     * when they start moving. Views no longer in use free their resources. The casts assume the
     * adapter produces MuPDFPageView instances.
     */
    public final ReaderView createReaderView(Context context) {
        ReaderView lReaderView = new ReaderView(context, touchFinishedListener) {

            private void refreshChildren() {
                applyToChildren(new ReaderView.ViewMapper() {
                    @Override
                    public void applyToView(View view) {
                        ((MuPDFPageView) view).update();
                    }
                });
            }


            @Override
            public void onChildSetup(int i, View v) {
                ((MuPDFPageView) v).setChangeReporter(() -> refreshChildren());
            }

            @Override
            public void onLongPress(MotionEvent motionEvent) {
                super.onLongPress(motionEvent);
            }

            @Override
            public void onMoveToChild(int i) {
                // The page-moved hook fires only while a core is open, so moves after a release
                // are ignored.
                if (MuPDFFragment.getCore(MuPDFFragment.this) == null) {
                    return;
                } else {
                    ReaderViewHooks.onPageMoved();
                }
            }

            @Override
            public void onNotInUse(View v) {
                ((PageView) v).releaseResources();
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float
                    distanceY) {
                return super.onScroll(e1, e2, distanceX, distanceY);
            }

            @Override
            public void onSettle(View view) {
                ((PageView) view).addHq(false);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {
                return super.onSingleTapUp(motionEvent);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return super.onTouchEvent(event);
            }

            @Override
            public void onUnsettle(View view) {
                ((PageView) view).removeHq();
            }
        };


        lReaderView.setScrollType(ReaderView.ScrollType.VERTICAL);
        // Page changes come back to onPageChanged, which keeps the indicator text in step with
        // scrolling.
        lReaderView.setOnPageChangeListener(this);
        return lReaderView;
    }

    /**
     * Static accessor that the anonymous reader view uses to check whether the fragment still has
     * a core.
     */
    public static MEGMapsCoreInterface getCore(MuPDFFragment fragment) {
        return fragment.core;
    }

    /**
     * When landscape is not enabled, the user orientation is forced; otherwise the
     * application-wide orientation setting is applied.
     */
    public final void applyOrientation() {
        if (!OrientationUtils.INSTANCE.isLandscapeEnabled(getActivity())) {
            OrientationUtils.INSTANCE.forceUserOrientation(getActivity());
        } else {
            OrientationUtils.INSTANCE.configureApplicationOrientation(getActivity());
        }
    }

    /**
     * Stores the zero-based page in the event's shared preferences under the file path as key, and
     * falls back to the last stored currentPage when no view exists yet.
     */
    public final void savePageState() {
        if (getLastReaderView() != null) {
            this.currentPage = getLastReaderView().getmCurrent();
        }
        EventsManager.getEventSharedPreferences(getActivity()).edit().putInt(filePath, currentPage).apply();
    }

    /**
     * Replaces everything under rootView with a new reader view that fills the parent (-1 is
     * MATCH_PARENT), then adds the indicator on top. The saved page is restored 500 ms later on a
     * new Handler. Any failure while rebuilding shows an error toast instead of propagating.
     */
    public final void refreshReader() {
        try {
            ViewGroup parent = (ViewGroup) rootView;
            if (parent != null) {
                parent.removeAllViews();
                parent.addView(loadDocument(filePath), new ViewGroup.LayoutParams(-1, -1));
                addPageIndicator(parent);
                new Handler().postDelayed(() -> {
                    restoreSavedPage();
                }, 500);
            }

        } catch (Exception e) {
            DialogUtils.showToast(getActivity(), LocalizationManager.getString("error_updating"), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Builds the indicator from context rather than the activity, right-aligned with equal margins
     * on all sides, and shows the saved page initially.
     */
    public final void addPageIndicator(ViewGroup parent) {
        this.pageIndicator = new MegTextView(context);
        this.pageIndicator.setGravity(Gravity.END);
        this.pageIndicator.setTextColor(ColorUtils.getPrimaryColor());

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = (int) context.getResources().getDimension(R.dimen.detail_view_margin_start_end);
        layoutParams.setMargins(margin, margin, margin, margin);
        layoutParams.gravity = Gravity.END;
        this.pageIndicator.setLayoutParams(layoutParams);
        updatePageText(getSavedPage());
        parent.addView(pageIndicator);
    }

    /**
     * Page stored under the file path by savePageState, or 0 when nothing was saved.
     */
    public final int getSavedPage() {
        return EventsManager.getEventSharedPreferences(getActivity()).getInt(filePath, 0);
    }

    /**
     * The background is also applied to the previous view, because when the core cannot be opened
     * that previous view (possibly null) is returned unchanged. Otherwise a new view is built over
     * the core, and the focus rectangle of the previous view is applied to it on the next
     * main-loop turn, after it has been returned and added.
     */
    public final ViewGroup loadDocument(String filePath) {
        LayerDrawable bgDrawable = MapUtils.getLayoutBackgroundColor(context.getResources().getColor(R.color.primary_background_color));
        if (this.readerView != null) {
            this.readerView.setBackground(bgDrawable);
        }

        if (openCore(filePath) == null) {
            return this.readerView;
        }

        ReaderView lReaderView = createReaderView(context);
        lReaderView.setBackground(bgDrawable);
        lReaderView.setAdapter(new MuPDFPageAdapter(context, core));
        if (readerView != null) {
            final RectF currentFocusingRect = readerView.getCurrentFocusingRect();
            if (currentFocusingRect != null) {
                new Handler().post(() -> {
                    applyFocusRect(lReaderView, currentFocusingRect);
                });
            }
        }
        this.lastReaderView = lReaderView;
        this.readerView = lReaderView;

        return lReaderView;
    }

    public final ReaderView getLastReaderView() {
        return this.lastReaderView;
    }

    /**
     * Runs as the delayed release. It also clears the handler and filePath, so the next
     * scheduleRelease takes the immediate branch and a later openCore from the fields gets a null
     * path.
     */
    private void releaseCore() {
        onStop();
        if (core != null) {
            core.onDestroy();
        }
        core = null;
        this.delayedRelease = null;
        this.handler = null;
        this.filePath = null;
    }

    /**
     * Hides the activity button while it is reconfigured. Tagging it with the zoom_out id routes
     * its clicks in onClick to the fullscreen activity. It returns false when the base class
     * declines, the activity is not a BaseActivity, or there is no button.
     */
    @Override
    public boolean configureFloatingButton() {
        boolean configure = super.configureFloatingButton();
        if (!configure) {
            return false;
        }

        if (!(getActivity() instanceof BaseActivity)) {
            return false;
        }

        final CustomFloatingActionButton fab = ((BaseActivity) getActivity()).getFloatingActionButton();
        if (fab == null) {
            return false;
        }

        handleFloatingButtonVisibility(View.GONE);
        fab.setOnClickListener(this);
        fab.setTag(Integer.toString(R.id.zoom_out));
        fab.setSize(FloatingActionButton.SIZE_NORMAL);
        Drawable unwrappedDrawable = getActivity().getResources().getDrawable(R.drawable.zoom_out);
        unwrappedDrawable.setColorFilter(ColorUtils.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
        fab.setIconDrawable(unwrappedDrawable);
        fab.setColorNormal(getResources().getColor(R.color.floating_button_normal));
        fab.setColorPressed(getResources().getColor(R.color.floating_button_pressed));

        handleFloatingButtonVisibility(View.VISIBLE);
        return true;
    }

    /**
     * Clears any buttons left over from an earlier screen. It then adds my-plan, notes and delete
     * items, plus share and expand only when the document may be shared and the PDF library can
     * load. Every button routes through onClick by its tag, and the menu stays hidden when this
     * method returns.
     */
    @Override
    public boolean configureFloatingMenu() {
        boolean configure = super.configureFloatingMenu();
        if (!configure) {
            return false;
        }

        if (!(getActivity() instanceof BaseActivity)) {
            return false;
        }

        final CustomFloatingActionsMenu floatingActionsMenu = ((BaseActivity) getActivity()).getFloatingActionsMenu();
        if (floatingActionsMenu == null) {
            return false;
        }

        if (floatingActionsMenu.getListOfFloatingButtons().size() > 0) {
            floatingActionsMenu.reset();
        }

        FloatingActionMenuUtils.addMyPlanItem(getActivity(), floatingActionsMenu, uuid, this);
        FloatingActionMenuUtils.addNotesMenuItem(getActivity(), floatingActionsMenu, uuid, this);

        FloatingActionButton deleteFab = FloatingActionMenuUtils.getFloatingActionMenuButton(getActivity(), Integer.toString(R.id.delete), LocalizationManager.getString("delete"), R.drawable.action_delete);
        deleteFab.setOnClickListener(this);
        floatingActionsMenu.addButton(deleteFab);

        if (DocumentUtils.canShareDocument(getActivity(), uuid)) {
            FloatingActionButton shareFab = FloatingActionMenuUtils.getFloatingActionMenuButton(getActivity(), Integer.toString(R.id.share), LocalizationManager.getString("share"), R.drawable.action_share);
            shareFab.setOnClickListener(this);
            floatingActionsMenu.addButton(shareFab);
        }

        if (ApplicationManager.getInstance(getActivity()).canLoadPdfLibrary()) {
            FloatingActionButton expandFab = FloatingActionMenuUtils.getFloatingActionMenuButton(getActivity(), Integer.toString(R.id.zoom_out), LocalizationManager.getString("expand"), R.drawable.zoom_out);
            expandFab.setOnClickListener(this);
            floatingActionsMenu.addButton(expandFab);
        }

        handleFloatingActionsMenuVisibility(View.GONE);
        return true;
    }

    /**
     * Forwards to the activity only while attached; the cast assumes a BaseActivity host.
     */
    @Override
    public void onAsyncResponseProcessFinish() {
        if (getActivity() == null) {
            return;
        }
        ((BaseActivity) getActivity()).onAsyncResponseProcessFinish();
    }

    /**
     * Buttons are matched by their string tag, compared with Integer.toString of the resource id
     * that the configure methods set. A null view or a null tag is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        if (v.getTag() == null) {
            return;
        }

        if (v.getTag().equals(Integer.toString(R.id.delete))) {
            deleteFile();

        } else if (v.getTag().equals(Integer.toString(R.id.share))) {
            shareDocument();

        } else if (v.getTag().equals(Integer.toString(R.id.zoom_out))) {
            launchPdfActivity(false);

        } else if (v.getTag().equals(Integer.toString(R.id.favoriteIndicator))) {
            if (actionListenerManager != null) {
                actionListenerManager.onFavoritesClickListener();
            }
            if (!(getActivity() instanceof BaseActivity)) {
                return;
            }
            final CustomFloatingActionsMenu floatingActionsMenu = ((BaseActivity) getActivity()).getFloatingActionsMenu();
            // The favorite button state is flipped locally, right after the listener call, rather
            // than being read back from storage.
            floatingActionsMenu.setFavoriteFloatingMenuButtonState(!floatingActionsMenu.getFavoriteFloatingMenuButtonState());
            floatingActionsMenu.updateFavoriteFloatingMenuButton();
        } else if (v.getTag().equals(Integer.toString(R.id.note_indicator))) {
            if (actionListenerManager != null) {
                actionListenerManager.onNotesClickListener(uuid);
            }
            // Unlike the favorite branch, this one does not check that the host is a BaseActivity
            // before casting. After toggling, the menu is collapsed and hidden.
            final CustomFloatingActionsMenu floatingActionsMenu = ((BaseActivity) getActivity()).getFloatingActionsMenu();
            floatingActionsMenu.setNoteFloatingMenuButtonState(!floatingActionsMenu.getNoteFloatingMenuButtonState());
            floatingActionsMenu.updateNoteFloatingMenuButton();
            floatingActionsMenu.collapse();

            floatingActionsMenu.setVisibility(View.GONE);
        }
    }

    /**
     * Acts only when landscape is not enabled for the app. Half a second later, a rotation to
     * landscape opens the fullscreen activity with its animation.
     */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (OrientationUtils.INSTANCE.isLandscapeEnabled(getActivity())) {
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            openInLandscape(newConfig);
        }, 500);
    }

    /**
     * No items are added when the meglink forbids actions. The favorite entry's title and icon
     * follow the current favorite state of the uuid, and the order values 0 to 3 place favorite
     * first and delete last.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (!MeglinkUtils.canShowActions(getMegLink())) {
            return;
        }

        FavoritesManager favoriteFragmentManager = FavoritesManager.getInstance(this.context);
        if (favoriteFragmentManager.isFavorited(this.uuid)) {
            menu.add(Menu.NONE, R.id.favoriteIndicator, 0, LocalizationManager.getString("unfavorite"))
                    .setIcon(ImageUtils.getVectorDrawableWithColor(getResources(), R.drawable.action_myplan_on, ColorUtils.getPrimaryForegroundColor()))
                    .setTitle(LocalizationManager.getString("unfavorite"))
                    .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
        } else {
            menu.add(Menu.NONE, R.id.favoriteIndicator, 0, LocalizationManager.getString("favorite"))
                    .setIcon(ImageUtils.getVectorDrawableWithColor(getResources(), R.drawable.action_myplan_off, ColorUtils.getPrimaryForegroundColor()))
                    .setTitle(LocalizationManager.getString("favorite"))
                    .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        menu.add(Menu.NONE, R.id.delete, 3, LocalizationManager.getString("delete"))
                .setIcon(ImageUtils.getVectorDrawableWithColor(getResources(), R.drawable.action_delete, ColorUtils.getPrimaryForegroundColor()))
                .setTitle(LocalizationManager.getString("delete"))
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
        if (DocumentUtils.canShareDocument(getActivity(), this.uuid)) {
            menu.add(1, R.id.share, 1, LocalizationManager.getString("share"))
                    .setIcon(ImageUtils.getVectorDrawableWithColor(getResources(), R.drawable.action_share, ColorUtils.getPrimaryForegroundColor()))
                    .setTitle(LocalizationManager.getString("share"))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        if (ApplicationManager.getInstance(getActivity()).canLoadPdfLibrary()) {
            menu.add(2, R.id.zoom_out, 2, LocalizationManager.getString("view_fullscreen"))
                    .setIcon(ImageUtils.getVectorDrawableWithColor(getResources(), R.drawable.zoom_out, ColorUtils.getPrimaryForegroundColor()))
                    .setTitle(LocalizationManager.getString("view_fullscreen"))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
    }

    /**
     * Arguments are read here rather than in onCreate, so the fields are filled before the first
     * onResume builds the reader.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.mupdf_fragment_layout, container, false);
        applyOrientation();

        // Only filePath, url and uuid travel in the arguments. touchFinishedListener is set by
        // newInstance alone; a re-created fragment takes its activity as context.
        if (context == null) {
            context = getActivity();
        }
        if (getArguments() != null) {
            this.filePath = getArguments().getString("filePath");
            this.url = getArguments().getString("url");
            this.uuid = getArguments().getString("uuid");
        }
        // Looks up the document row by uuid only to take its stored PDF page count for the
        // indicator.
        ContentValues contentValues = DBQueriesProvider.getDocumentFirstRowQuery(getActivity(), this.uuid).toContentValues(getActivity());
        if (contentValues != null) {
            this.pageCount = contentValues.getAsString(EntityColumns.DOCUMENT.PDF_PAGE_COUNT);
        }
        setHasOptionsMenu(true);
        return rootView;
    }

    /**
     * The core outlives the fragment by the release delay, so a quickly re-created viewer can
     * reuse it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        scheduleRelease();
    }

    /**
     * Returns true for every item, including ones not handled here. The favorite branch
     * invalidates the menu so that the favorite/unfavorite title is rebuilt.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.delete) {
            deleteFile();
        } else if (item.getItemId() == R.id.share) {
            shareDocument();
        } else if (item.getItemId() == R.id.zoom_out) {
            launchPdfActivity(false);
        } else if (item.getItemId() == R.id.favoriteIndicator) {
            if (actionListenerManager != null) {
                actionListenerManager.onFavoritesClickListener();
            }
            getActivity().invalidateOptionsMenu();
        }
        return true;
    }

    @Override
    public void onPageChanged(int page) {
        updatePageText(page);
    }

    /**
     * The page is saved only when a reader view exists. The floating controls are hidden and the
     * app-wide orientation rule is restored, because applyOrientation may have forced one.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (getLastReaderView() != null) {
            this.savePageState();
        }
        handleFloatingActionsMenuVisibility(View.GONE);
        handleFloatingButtonVisibility(View.GONE);
        OrientationUtils.INSTANCE.configureApplicationOrientation(getActivity());
    }

    /**
     * The title is set before super.onResume. A new listener manager and a completely new reader
     * view are built on every resume. The floating controls are configured 500 ms later, and only
     * when the meglink allows actions.
     */
    @Override
    public void onResume() {
        if (!TextUtils.isEmpty(getTitle())) {
            getActivity().setTitle(LocalizationManager.getString(getTitle()));
        }
        super.onResume();
        this.configureDrawerIndicatorVisibility(true);
        applyOrientation();
        actionListenerManager = new DetailViewActionListenerManager(getActivity(), isShowSubFragment(), DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT, this.uuid);
        refreshReader();
        if (MeglinkUtils.canShowActions(getMegLink())) {
            Handler handler = new Handler(Looper.getMainLooper());
            if (useFloatingMenu) {
                handler.postDelayed(this::configureFloatingMenu, 500);
            } else {
                handler.postDelayed(this::configureFloatingButton, 500);
            }
        }
    }

    /**
     * Stops the core's alerts but keeps the core open; destroying it is left to the release path.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (core != null) {
            core.stopAlerts();
        }
    }

    @Override
    public void processAsyncResponseFinish(String output, String type) {
        if (getActivity() == null) {
            return;
        }
        ((BaseActivity) getActivity()).processAsyncResponseFinish(output, type);
    }

    /**
     * Page 0 is skipped because a new reader already starts there, and restoring also needs the
     * meglink's permission. Errors are printed and ignored.
     */
    private void restoreSavedPage() {
        try {
            int page = getSavedPage();
            if (page != 0 && MeglinkUtils.canRestoreState(getMegLink())) {
                updatePageText(page);
                showPage(page);
            }
        } catch (Exception E) {
            E.printStackTrace();
        }
    }

    /**
     * Pages arrive zero-based and are shown one-based. For example page 4 with pageCount "12"
     * shows "5/12", and page 4 without a count shows the localized "page: " text followed by 5.
     */
    public final void updatePageText(int page) {
        if (pageIndicator == null) {
            return;
        }

        String currentPage = Integer.toString(page + 1);
        if (pageCount == null) {
            pageIndicator.setText(LocalizationManager.getString("page: ") + currentPage);
        } else {
            pageIndicator.setText(currentPage + "/" + pageCount);
        }
    }

    /**
     * Centers the given reader view on the rectangle saved from the previous view, so the new view
     * keeps the old view's focus.
     */
    public static void applyFocusRect(ReaderView readerView, final RectF focusingRect) {
        readerView.setCenterAndFocusRect(focusingRect);
    }

    /**
     * Only a change to landscape opens fullscreen; a change to portrait or any other orientation
     * does nothing.
     */
    private void openInLandscape(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            launchPdfActivity(true);
        }
    }
}
