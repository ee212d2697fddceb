package com.sollezo.map;

/**
 * Receives the actions of the map's bottom bar: a floor picked in its spinner, a tap on one of
 * its buttons (by view id). Each returns whether it handled the action.
 */
public interface OnBottomBarListener {

    boolean onBottomBarSpinnerItemSelected(int position);

    boolean onBottomBarItemClick(int id);
}
