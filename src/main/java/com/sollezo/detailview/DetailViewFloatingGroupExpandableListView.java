package com.sollezo.detailview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;

import com.sollezo.adapters.DetailViewAdapter;

/**
 * The detail view list. With the floating group enabled, the header of the section at the top
 * stays pinned while its rows scroll below it, and the next header pushes it out.
 */
public class DetailViewFloatingGroupExpandableListView extends ExpandableListView {

    public DetailViewAdapter detailViewAdapter;
    public boolean floatingGroupEnabled = true;
    public View floatingGroupView;

    public DetailViewFloatingGroupExpandableListView(Context context) {
        super(context);
    }

    public DetailViewFloatingGroupExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetailViewFloatingGroupExpandableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDetailViewAdapter(DetailViewAdapter detailViewAdapter) {
        this.detailViewAdapter = detailViewAdapter;
        setAdapter(detailViewAdapter);
    }

    public void setFloatingGroupEnabled(boolean floatingGroupEnabled) {
        this.floatingGroupEnabled = floatingGroupEnabled;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!floatingGroupEnabled || detailViewAdapter == null || getChildCount() == 0) {
            return;
        }
        long packed = getExpandableListPosition(getFirstVisiblePosition());
        int group = getPackedPositionGroup(packed);
        // Nothing floats while the top row is the group's own header or outside any group.
        if (getPackedPositionType(packed) != PACKED_POSITION_TYPE_CHILD || group < 0 || group >= detailViewAdapter.getGroupCount()) {
            return;
        }
        floatingGroupView = detailViewAdapter.getGroupView(group, true, floatingGroupView, this);
        int widthSpec = MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        floatingGroupView.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int height = floatingGroupView.getMeasuredHeight();
        floatingGroupView.layout(0, 0, floatingGroupView.getMeasuredWidth(), height);

        // The next group's header pushes the floating one up as it reaches it.
        int offset = 0;
        for (int i = 1; i < getChildCount(); i++) {
            long next = getExpandableListPosition(getFirstVisiblePosition() + i);
            if (getPackedPositionType(next) == PACKED_POSITION_TYPE_GROUP) {
                offset = Math.min(0, getChildAt(i).getTop() - height);
                break;
            }
        }
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
        floatingGroupView.draw(canvas);
        canvas.restore();
    }
}
