/*
 * Binds a list of FavoriteEntity groups to rows showing each group's title and item count. Rows
 * are recycled views of favorites_list_item, and setFavoriteEntities swaps the list and redraws.
 */
package com.sollezo.favorites;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sollezo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the favorites overview: one entity group per row with its title and item count.
 */
public class FavoritesListViewAdapter extends BaseAdapter {

    public final Activity activity;
    public List<FavoriteEntity> favoriteEntities;

    public FavoritesListViewAdapter(Activity activity, List<FavoriteEntity> favoriteEntities) {
        this.activity = activity;
        // A null list becomes an empty one, so getCount and getItem never see null.
        this.favoriteEntities = favoriteEntities != null ? favoriteEntities : new ArrayList<>();
    }

    public void setFavoriteEntities(List<FavoriteEntity> favoriteEntities) {
        this.favoriteEntities = favoriteEntities != null ? favoriteEntities : new ArrayList<>();
        // Without this notification the list view keeps drawing the old rows.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return favoriteEntities.size();
    }

    @Override
    public FavoriteEntity getItem(int position) {
        return favoriteEntities.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it doesn't follow an entity after setFavoriteEntities
        // reorders the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused as is; both text views are set below, so no text from its old
        // entity remains.
        if (view == null) {
            // Passing the parent with attachToRoot false applies its layout params without adding
            // the row, which the ListView does itself.
            view = LayoutInflater.from(activity).inflate(R.layout.favorites_list_item, parent, false);
        }

        FavoriteEntity favoriteEntity = getItem(position);

        ((TextView) view.findViewById(R.id.favorite_entity_title)).setText(favoriteEntity.getTitle());
        ((TextView) view.findViewById(R.id.favorite_entity_count)).setText(String.valueOf(favoriteEntity.getCount()));

        return view;
    }
}
