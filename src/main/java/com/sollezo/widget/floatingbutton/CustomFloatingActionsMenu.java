/*
 * Custom view group that stacks a round add button at the bottom right and, while expanded, a
 * column of action buttons above it with text labels to their left. expand, collapse and toggle
 * flip one flag, then updateChildVisibility shows or hides the children, and onMeasure and
 * onLayout size and place only the visible ones. The favourite and note setters only store a flag;
 * the matching update methods read it to refresh icon and title, so callers set the state first
 * and update afterwards. A scroll detector can push the whole menu below its place.
 */
package com.sollezo.widget.floatingbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.interfaces.ShortcutsScrollListener;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.FontUtils;
import com.sollezo.widget.floatingbutton.library.FloatingActionButton;
import com.sollezo.widget.scrollview.ListViewScrollDetectorImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * A floating "+" button that expands into a column of action buttons (each with its label on the
 * left) and collapses again. The favourite and note buttons (tags R.id.favoriteIndicator and
 * R.id.note_indicator) show the state kept here.
 */
public class CustomFloatingActionsMenu extends ViewGroup {

    /**
     * Created in the constructor and added as the first child; its click toggles the menu.
     */
    private final FloatingActionButton addButton;
    private final PlusDrawable plusDrawable = new PlusDrawable();
    /**
     * Action buttons in the order they were added. The first sits right above the add button, and
     * each later one sits above the previous.
     */
    private final List<FloatingActionButton> buttons = new ArrayList<>();
    private boolean expanded;
    /**
     * False until setShowLabelsEnabled(true) is called, so labels stay hidden by default.
     */
    private boolean showLabels;
    private boolean favoriteState;
    private boolean noteState;
    private boolean scrolledAway;
    private final int buttonSpacing;
    private final int labelMargin;

    public CustomFloatingActionsMenu(Context context) {
        this(context, null);
    }

    public CustomFloatingActionsMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomFloatingActionsMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Converted to pixels once: at density 2, 16 dp becomes 32 px.
        buttonSpacing = dp(16);
        labelMargin = dp(8);
        addButton = new FloatingActionButton(context);
        addButton.setIconDrawable(plusDrawable);
        addButton.setOnClickListener(v -> toggle());
        addView(addButton);
    }

    // ----- add button

    public void setAddButtonPlusColorColor(int color) {
        // Only changes the paint; the plus is not redrawn until updateAddButtonPlus is called.
        plusDrawable.paint.setColor(color);
    }

    public void updateAddButtonPlus() {
        // Invalidating and setting the drawable again makes the add button show the new plus
        // colour.
        plusDrawable.invalidateSelf();
        addButton.setIconDrawable(plusDrawable);
    }

    public void setAddButtonColorNormal(int color) {
        addButton.setColorNormal(color);
    }

    public void setAddButtonColorPressed(int color) {
        addButton.setColorPressed(color);
    }

    public void setShowLabelsEnabled(boolean showLabels) {
        this.showLabels = showLabels;
        for (FloatingActionButton button : buttons) {
            // Buttons without a label view are skipped. Unlike updateChildVisibility, this does
            // not hide labels whose title is empty; the next expand or collapse applies that
            // check.
            if (button.getLabelView() != null) {
                button.getLabelView().setVisibility(showLabels && expanded ? VISIBLE : GONE);
            }
        }
    }

    // ----- buttons

    public void addButton(FloatingActionButton button) {
        buttons.add(button);
        addView(button);
        // Each button gets its own label text view with its current title, added as a separate
        // child right after it.
        TextView label = new TextView(getContext());
        label.setText(button.getTitle());
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        label.setTextColor(ColorUtils.getPrimaryColor());
        label.setBackgroundColor(getResources().getColor(R.color.background_color));
        label.setPadding(dp(8), dp(4), dp(8), dp(4));
        label.setElevation(dp(2));
        FontUtils.applyAppTypeface(label);
        // Tapping the label runs the button's click handler.
        label.setOnClickListener(v -> button.performClick());
        button.setLabelView(label);
        addView(label);
        // Applies the current expanded state, so a button added while the menu is open shows at
        // once, and one added while it is closed stays gone.
        updateChildVisibility();
    }

    public List<FloatingActionButton> getListOfFloatingButtons() {
        // Returns the live list. Changing it directly bypasses the label and view handling done by
        // addButton and reset.
        return buttons;
    }

    /** Removes every action button and collapses the menu. */
    public void reset() {
        // Collapses first so the add button's rotation is back to 0 before the buttons go.
        collapse();
        for (FloatingActionButton button : buttons) {
            removeView(button);
            if (button.getLabelView() != null) {
                removeView(button.getLabelView());
                // The link to the removed label is cleared so a later setTitle on the button no
                // longer writes to it.
                button.setLabelView(null);
            }
        }
        buttons.clear();
        // Both flags return to false, so a new set of buttons starts with no favourite and no
        // note.
        favoriteState = false;
        noteState = false;
    }

    public FloatingActionButton getButtonWithTag(String tag) {
        for (FloatingActionButton button : buttons) {
            // Uses tag.equals, so a null argument throws. Returns the first match in adding order,
            // or null when no button has that tag, for example after reset.
            if (tag.equals(button.getTag())) {
                return button;
            }
        }
        return null;
    }

    // ----- favourite and note buttons

    public void setFavoriteFloatingMenuButtonState(boolean favorited) {
        favoriteState = favorited;
    }

    public boolean getFavoriteFloatingMenuButtonState() {
        return favoriteState;
    }

    public void updateFavoriteFloatingMenuButton() {
        // Finds the button by the resource id in string form, the same tag FloatingActionMenuUtils
        // gives it; without such a button nothing happens.
        FloatingActionButton button = getButtonWithTag(Integer.toString(R.id.favoriteIndicator));
        if (button == null) {
            return;
        }
        button.setIconDrawable(FloatingActionMenuUtils.getMenuIcon(getContext(),
                favoriteState ? R.drawable.action_myplan_on : R.drawable.action_myplan_off));
        button.setTitle(LocalizationManager.getString(favoriteState ? "unfavorite" : "favorite"));
        // The new title can change the label's width, so the menu is measured again.
        requestLayout();
    }

    public void setNoteFloatingMenuButtonState(boolean hasNote) {
        noteState = hasNote;
    }

    public boolean getNoteFloatingMenuButtonState() {
        return noteState;
    }

    public void updateNoteFloatingMenuButton() {
        FloatingActionButton button = getButtonWithTag(Integer.toString(R.id.note_indicator));
        if (button == null) {
            return;
        }
        button.setTitle(LocalizationManager.getString(noteState ? "edit_note" : "add_note"));
        requestLayout();
    }

    // ----- expand and collapse

    public void toggle() {
        if (expanded) {
            collapse();
        } else {
            expand();
        }
    }

    public void expand() {
        if (!expanded) {
            expanded = true;
            // Rotating the plus by 45 degrees turns it into a cross while the menu is open.
            addButton.setRotation(45);
            updateChildVisibility();
        }
    }

    public void collapse() {
        if (expanded) {
            expanded = false;
            addButton.setRotation(0);
            updateChildVisibility();
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    private void updateChildVisibility() {
        for (FloatingActionButton button : buttons) {
            button.setVisibility(expanded ? VISIBLE : GONE);
            if (button.getLabelView() != null) {
                // A label is shown only when the menu is open, labels are enabled, and the title
                // is neither null nor empty.
                boolean hasTitle = button.getTitle() != null && !button.getTitle().isEmpty();
                button.getLabelView().setVisibility(expanded && showLabels && hasTitle ? VISIBLE : GONE);
            }
        }
        // The visible children decide the measured size, so layout is requested after each change.
        requestLayout();
    }

    public void attachToListView(ListViewScrollDetectorImpl scrollDetector) {
        scrollDetector.setOnFloatingButtonScrollListener(new ShortcutsScrollListener() {
            @Override
            public void onShortcutsHide() {
                setScrolledAway(true);
            }

            @Override
            public void onShortcutsShow() {
                setScrolledAway(false);
            }
        });
    }

    private void setScrolledAway(boolean away) {
        // Hiding is refused while the menu is open, so an open menu is never pushed away. Showing
        // applies whenever the menu was hidden.
        if (scrolledAway == away || (away && expanded)) {
            return;
        }
        scrolledAway = away;
        int bottomMargin = getLayoutParams() instanceof MarginLayoutParams
                ? ((MarginLayoutParams) getLayoutParams()).bottomMargin : 0;
        // Shifts down by the add button's height plus the menu's bottom margin, which takes the
        // add button out of sight: 112 px plus 32 px gives 144 px.
        setTranslationY(away ? addButton.getHeight() + bottomMargin : 0);
    }

    // ----- layout: buttons in a column above the add button, centred on it, labels to their left

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // measureChildren skips GONE children, and the loop below counts only visible buttons, so
        // a collapsed menu measures as the add button alone.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        int buttonsWidth = addButton.getMeasuredWidth();
        int labelsWidth = 0;
        int height = addButton.getMeasuredHeight();
        for (FloatingActionButton button : buttons) {
            if (button.getVisibility() == GONE) {
                continue;
            }
            buttonsWidth = Math.max(buttonsWidth, button.getMeasuredWidth());
            // Each visible button adds its height plus one spacing: an add button of 56 dp and two
            // mini buttons of 40 dp give 56 + 2 × (16 + 40) = 168 dp.
            height += buttonSpacing + button.getMeasuredHeight();
            View label = button.getLabelView();
            if (label != null && label.getVisibility() != GONE) {
                // Only the widest label plus its margin counts, since all labels share one column
                // to the left of the buttons.
                labelsWidth = Math.max(labelsWidth, label.getMeasuredWidth() + labelMargin);
            }
        }
        int width = buttonsWidth + labelsWidth + getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();
        // resolveSize keeps the wanted size unless the parent's spec limits it.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Every button is centred on the add button's centre at the right padding edge: a width of
        // 200 px, no padding and a 112 px add button give centerX 144.
        int centerX = (r - l) - getPaddingRight() - addButton.getMeasuredWidth() / 2;
        int bottom = (b - t) - getPaddingBottom();
        int addTop = bottom - addButton.getMeasuredHeight();
        addButton.layout(centerX - addButton.getMeasuredWidth() / 2, addTop,
                centerX + addButton.getMeasuredWidth() / 2, bottom);

        // Walks upward: each button's bottom is the previous button's top minus the spacing.
        int nextBottom = addTop - buttonSpacing;
        for (FloatingActionButton button : buttons) {
            if (button.getVisibility() == GONE) {
                continue;
            }
            int top = nextBottom - button.getMeasuredHeight();
            int left = centerX - button.getMeasuredWidth() / 2;
            button.layout(left, top, left + button.getMeasuredWidth(), nextBottom);
            View label = button.getLabelView();
            if (label != null && label.getVisibility() != GONE) {
                int labelRight = left - labelMargin;
                // The label's right edge sits labelMargin left of its button, and the label is
                // centred vertically on the button.
                int labelTop = top + (button.getMeasuredHeight() - label.getMeasuredHeight()) / 2;
                label.layout(labelRight - label.getMeasuredWidth(), labelTop, labelRight, labelTop + label.getMeasuredHeight());
            }
            nextBottom = top - buttonSpacing;
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    private int dp(float value) {
        // Rounds to the nearest pixel: 7 dp at density 1.5 is 10.5 and becomes 11.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }

    /**
     * The "+" of the add button, drawn in the plus colour.
     */
    private class PlusDrawable extends Drawable {

        /**
         * Starts white in the constructor; setAddButtonPlusColorColor changes this paint.
         */
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        PlusDrawable() {
            paint.setColor(getResources().getColor(android.R.color.white));
        }

        @Override
        public void draw(Canvas canvas) {
            float cx = getBounds().exactCenterX();
            float cy = getBounds().exactCenterY();
            // Each bar is 14 dp long and 2 dp thick and centred in the bounds, matching the 14 dp
            // intrinsic size.
            float half = dp(7);
            float stroke = dp(1);
            canvas.drawRect(cx - half, cy - stroke, cx + half, cy + stroke, paint);
            canvas.drawRect(cx - stroke, cy - half, cx + stroke, cy + half, paint);
        }

        @Override
        public int getIntrinsicWidth() {
            return dp(14);
        }

        @Override
        public int getIntrinsicHeight() {
            return dp(14);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Translucent because only the two bars are painted and the rest of the bounds stays
            // see-through.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
