package com.sollezo.map;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.sollezo.R;
import com.sollezo.adapters.MultiAdapter;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.main.BaseFragment;
import com.sollezo.utils.ColorUtils;

/**
 * The map screen: hosts a {@link MapViewFragment} above the bottom bar with the floor spinner.
 * The floors are the locations shown as map, in floor order, named by their row top. The
 * parameters given to this screen (MapUtils.KEY_*: floor, focused annotation and location, detail
 * view) are handed on to the map, and the floor spinner starts on the given floor.
 */
public class MapParentViewFragment extends BaseFragment {

    private static final String MAP_VIEW_FRAGMENT_TAG = "MapViewFragment";

    private Cursor floorCursor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.map_parent_view_fragment, container, false);
        View bottomActionBar = rootView.findViewById(R.id.bottomActionBar);
        bottomActionBar.setBackgroundColor(ColorUtils.getSecondaryColor());

        closeFloorCursor();
        floorCursor = DBQueriesProvider.getLocationQuery(getActivity(), null, EntityColumns.DISPLAY_AS_MAP + " = 1",
                DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.MAP)).toCursor(getActivity());
        MultiAdapter floorAdapter = new MultiAdapter(getActivity(), floorCursor, EntityColumns.ROW_TOP);

        Spinner floorSpinner = (Spinner) bottomActionBar.findViewById(R.id.bottomActionBarSpinner);
        floorSpinner.setAdapter(floorAdapter);
        int floorPosition = getParameters().getInt(MapUtils.KEY_FLOOR_POSITION, 0);
        if (floorPosition < floorAdapter.getCount()) {
            floorSpinner.setSelection(floorPosition, false);
        }

        // A map restored with this screen only lacks what is not kept in its state.
        MapViewFragment mapViewFragment = (MapViewFragment) getChildFragmentManager().findFragmentByTag(MAP_VIEW_FRAGMENT_TAG);
        boolean restored = mapViewFragment != null;
        if (!restored) {
            mapViewFragment = new MapViewFragment();
            mapViewFragment.getParameters().putAll(getParameters());
            mapViewFragment.setMeglink(getMegLink());
        }
        mapViewFragment.setNestedFragment(true);
        mapViewFragment.setShowSubFragment(isShowSubFragment());
        mapViewFragment.setMapFloorAdapter(floorAdapter);
        mapViewFragment.setBottomActionBar(bottomActionBar);
        mapViewFragment.setRightButtonVisibility(false);
        mapViewFragment.setTitle(getTitle());
        if (!restored) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.map_child_container, mapViewFragment, MAP_VIEW_FRAGMENT_TAG)
                    .commit();
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        closeFloorCursor();
    }

    private void closeFloorCursor() {
        if (floorCursor != null) {
            floorCursor.close();
            floorCursor = null;
        }
    }
}
