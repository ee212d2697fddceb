/*
 * Shows one image document in a zoomable view and offers favorite, share and delete actions, both
 * in the options menu and in the host activity's floating action menu. newInstance packs the
 * title, local file path, image URL, uuid and meglink into the arguments, and onCreateView copies
 * them back into the public fields before anything else uses them. The image is loaded from the
 * URL, while share and delete work on the local file path. Favorite toggles go through a
 * DetailViewActionListenerManager bound to the document uuid. Async callbacks and floating-menu
 * access assume the host is a BaseActivity.
 */
package com.sollezo.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.detailview.DetailViewActionListenerManager;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.favorites.FavoritesManager;
import com.sollezo.interfaces.AsyncResponse;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.main.BaseActivity;
import com.sollezo.main.BaseFragment;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.DocumentUtils;
import com.sollezo.utils.FileUtils;
import com.sollezo.utils.ImageUtils;
import com.sollezo.utils.ShareUtils;
import com.sollezo.widget.floatingbutton.CustomFloatingActionsMenu;
import com.sollezo.widget.floatingbutton.FloatingActionMenuUtils;
import com.sollezo.widget.floatingbutton.library.FloatingActionButton;
import com.jsibbold.zoomage.ZoomageView;

import java.io.File;
import java.util.ArrayList;

public class ImageFragment extends BaseFragment implements AsyncResponse{
    /**
     * Null until onCreateView copies the matching argument. An argument that was never set stays
     * null.
     */
    public String filePath = null;
    public String url = null;
    public String uuid = null;
    public String title = null;
    /**
     * Created in onCreateView, which is why both favorite handlers check it for null before use.
     */
    public DetailViewActionListenerManager actionListenerManager;

    /**
     * Read back from the arguments in onCreateView and used only for the logged link when sharing.
     */
    public Meglink meglink;

    /**
     * The bundle keys must match the ones read in onCreateView. A mismatch leaves the field null
     * without any error.
     */
    public static ImageFragment newInstance(Meglink meglink, String title, String filePath, String url, String uuid) {
        Bundle args = new Bundle();
        args.putString("BUNDLE_FILE_PATH", filePath);
        args.putString("BUNDLE_URL", url);
        args.putString("BUNDLE_UUID", uuid);
        args.putString("BUNDLE_TITLE", title);
        args.putParcelable("BUNDLE_MEGLINK", meglink);

        ImageFragment fragment = new ImageFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Forwards to the host activity through an unchecked cast, so the host must be a BaseActivity.
     */
    @Override
    public void onAsyncResponseProcessFinish() {
        ((BaseActivity)getActivity()).onAsyncResponseProcessFinish();
    }

    @Override
    public void processAsyncResponseFinish(String fileToProcessPath, String extension) {
        ((BaseActivity)getActivity()).processAsyncResponseFinish(fileToProcessPath, extension);
    }

    /**
     * Floating buttons are matched by tag, not by id. A tag is the string form of a resource id,
     * as set through getFloatingActionMenuButton in configureFloatingMenu.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);

        // Views without a tag get only the superclass handling.
        if (v.getTag() == null) {
            return;
        }

        if (v.getTag().equals(Integer.toString(R.id.share))) {
            shareFile();
        } else if (v.getTag().equals(Integer.toString(R.id.favoriteIndicator))) {
            if(actionListenerManager != null) {
                actionListenerManager.onFavoritesClickListener();
            }

            if (!(getActivity() instanceof BaseActivity))
                return;

            // Flips the button's own remembered state instead of re-reading FavoritesManager, so
            // it stays correct only if each click really toggles the favorite.
            CustomFloatingActionsMenu floatingActionsMenu = ((BaseActivity) getActivity()).getFloatingActionsMenu();
            floatingActionsMenu.setFavoriteFloatingMenuButtonState(!floatingActionsMenu.getFavoriteFloatingMenuButtonState());
            floatingActionsMenu.updateFavoriteFloatingMenuButton();
        }
    }

    /**
     * Rebuilds the floating menu from scratch: a my-plan item, a notes item, and a share button
     * only when the document may be shared. It returns false, having done nothing, if the
     * superclass declines, the host is not a BaseActivity, or the menu is absent.
     */
    @Override
    public boolean configureFloatingMenu() {
        if (!super.configureFloatingMenu())
            return false;

        if (!(getActivity() instanceof BaseActivity))
            return false;

        CustomFloatingActionsMenu floatingActionsMenu = ((BaseActivity) getActivity()).getFloatingActionsMenu();

        if (floatingActionsMenu == null)
            return false;

        // Clearing old buttons keeps repeated calls from stacking duplicate buttons.
        if (floatingActionsMenu.getListOfFloatingButtons().size() > 0)
            floatingActionsMenu.reset();

        FloatingActionMenuUtils.addMyPlanItem(getActivity(), floatingActionsMenu, uuid, this);
        FloatingActionMenuUtils.addNotesMenuItem(getActivity(), floatingActionsMenu, uuid, this);

        if (DocumentUtils.canShareDocument(getActivity(), uuid)) {
            FloatingActionButton shareButton =
                    FloatingActionMenuUtils.getFloatingActionMenuButton(
                            getActivity(),
                            Integer.toString(R.id.share),
                            LocalizationManager.getString("share"), R.drawable.action_share);

            shareButton.setOnClickListener(this);

            floatingActionsMenu.addButton(shareButton);
        }

        // The expandable menu is shown only when there are at least two buttons. With fewer, the
        // visibility is left as it was.
        if (floatingActionsMenu.getListOfFloatingButtons().size() > 1) {
            handleFloatingActionsMenuVisibility(View.VISIBLE);
            handleFloatingButtonVisibility(View.GONE);
        }

        return true;
    }

    /**
     * The favorite item's label and icon follow the current state. For example, a uuid that is
     * already favorited gets "unfavorite" with action_myplan_on. The order values put favorite at
     * 0, share at 1 and delete at 2.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        // When the meglink disallows actions, only the items added by the superclass remain.
        if (!MeglinkUtils.canShowActions(getMegLink()))
            return;

        // Favorites
        boolean isFavorite = FavoritesManager.getInstance(this.getActivity()).isFavorited(this.uuid);

        if (isFavorite) {
            menu.add(0, R.id.favoriteIndicator, 0, LocalizationManager
                            .getString("unfavorite"))
                    .setIcon(ImageUtils.getVectorDrawableWithColor(getResources(), R.drawable.action_myplan_on, ColorUtils.getPrimaryForegroundColor()))
                    .setTitle(LocalizationManager.getString("unfavorite"))
                    .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
        } else {
            menu.add(0, R.id.favoriteIndicator, 0, LocalizationManager
                            .getString("favorite"))
                    .setIcon(ImageUtils.getVectorDrawableWithColor(getResources(), R.drawable.action_myplan_off, ColorUtils.getPrimaryForegroundColor()))
                    .setTitle(LocalizationManager.getString("favorite"))
                    .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        menu.add(0, R.id.delete, 2, LocalizationManager.getString("delete")).
                setIcon(ImageUtils.getVectorDrawableWithColor(getResources(), R.drawable.action_delete, ColorUtils.getPrimaryForegroundColor())).
                setTitle(LocalizationManager.getString("delete")).
                setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);

        // Share
        if (DocumentUtils.canShareDocument(getActivity(), uuid)) {
            menu.add(1, R.id.share, 1, LocalizationManager.getString("share")).
                    setIcon(ImageUtils.getVectorDrawableWithColor(getResources(), R.drawable.action_share, ColorUtils.getPrimaryForegroundColor())).
                    setTitle(LocalizationManager.getString("share")).
                    setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
    }

    /**
     * Returns true for every item, handled or not, so no other handler receives the selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.delete) {
            deleteFile();
        } else if (item.getItemId() == R.id.share) {
            shareFile();
        } else if (item.getItemId() == R.id.favoriteIndicator) {
            if(actionListenerManager != null) {
                actionListenerManager.onFavoritesClickListener();
            }

            // Forces onCreateOptionsMenu to run again, so the favorite item re-reads
            // FavoritesManager and swaps its label and icon.
            getActivity().invalidateOptionsMenu();
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hides both floating controls each time the fragment resumes.
        hideFloatingMenu();

        getActivity().setTitle(title);
    }

    /**
     * The arguments must be read before the listener manager is created, because the manager takes
     * the uuid.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.image_layout, container, false);
        if (getArguments() != null) {
            title = getArguments().getString("BUNDLE_TITLE");
            filePath = getArguments().getString("BUNDLE_FILE_PATH");
            url  = getArguments().getString("BUNDLE_URL");
            uuid = getArguments().getString("BUNDLE_UUID");
            meglink = getArguments().getParcelable("BUNDLE_MEGLINK");
        }

        actionListenerManager = new DetailViewActionListenerManager(getActivity(), this.isShowSubFragment(),
                DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT, this.uuid);

        ZoomageView image = (ZoomageView)
                rootView.findViewById(R.id.expanded_image);

        // Loads from the URL, not from filePath, so the shown image can differ from the file that
        // delete and share act on.
        ImageUtils.loadImage(getActivity(), url, null, image);

        // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides the floating button and menu so they do not stay visible for the next screen.
        handleFloatingButtonVisibility(View.GONE);
        handleFloatingActionsMenuVisibility(View.GONE);
    }

    public final void hideFloatingMenu() {
        handleFloatingActionsMenuVisibility(View.GONE);
        handleFloatingButtonVisibility(View.GONE);
    }

    /**
     * Pops the back stack only when a real file was deleted. A null path, a missing file or a
     * failed delete does nothing and reports nothing.
     */
    public final void deleteFile() {
        File file = null;
        if (filePath != null) {
            file = new File(filePath);
        }

        if (file != null) {
            if (file.exists()) {
                if (file.delete()) {
                    this.getActivity().getFragmentManager().popBackStack();
                }
            }
        }
    }

    /**
     * Shares the local file as a single email attachment. It gives up when the path is null, the
     * file does not exist or no Uri can be made for it. Any exception is printed and swallowed.
     */
    public final void shareFile() {
        try {
            File file = null;
            if (filePath != null) {
                file = new File(filePath);
            }

            if (file != null) {
                if (file.exists()) {
                    ArrayList<Uri> files = new ArrayList<>();

                    Uri uri = FileUtils.getUriFromFile(this.getActivity(), file);

                    if (uri == null)
                        return;

                    files.add(uri);

                    // The meglink link is logged in two places, and null is passed for both when
                    // there is no meglink.
                    LoggingUtils.logEvent(this.getActivity(), this.meglink != null ? this.meglink.getLink() : null, "export", "send_email", this.meglink != null ? this.meglink.getLink() : null);
                    // Passes the current event's display name along with the attachment list.
                    ShareUtils.sendEmail(this.getActivity(), null, CurrentEventConfigurationProvider.getEventDisplayName(), null, files);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
