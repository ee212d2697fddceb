package com.sollezo.favorites;

import com.sollezo.meglinks.Meglink;

/**
 * Favorite sessions: the favorites list of one entity, built with the session adapters
 * (preview sessions and subsessions apart when the filter is by date).
 */
public class SessionFavoriteListViewFragment extends FavoriteEntityListViewFragment {

    public static SessionFavoriteListViewFragment newInstance(Meglink meglink) {
        SessionFavoriteListViewFragment fragment = new SessionFavoriteListViewFragment();

        fragment.setMeglink(meglink);
        fragment.setShowToolbarSearch(false);

        return fragment;
    }
}
