/*
 * Builds a horizontal row of equal-width buttons from XML attributes and styles the button at the
 * selected index as selected. The count, titles, colors and text size are read once at
 * construction, and the buttons are created then. A click on a button first notifies the
 * registered listener and then calls handleClick, which restyles every child by its position
 * (first, middle or last) and by whether it is selected. setSelectedSegmentIndex runs the same
 * restyling without notifying the listener. setTitlesOfSegment replaces the stored titles and
 * rewrites the button text in place.
 */
package com.talbenia.advantech.webaccessmobile.customView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.talbenia.advantech.webaccessmobile.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SegmentControl extends LinearLayout {
    private static final String TAG = "SegmentControl";
    private static final boolean DEBUG = false;

    /**
     * Read from sc_numberOfSegments. It also decides which child counts as the last item when
     * backgrounds are chosen.
     */
    private int numberOfSegments = 0;
    private int selectedSegmentIndex = 0;
    private List<String> titlesOfSegment;
    private int segmentColorSelected;
    private int selectedTextColor;
    private int unSelectedTextColor;
    private OnSegmentSelectedListener onSegmentSelectedListener;

    private SegmentControl segmentView;

    /**
     * Used as the fallback for both the selected text color and the segment color when the XML
     * leaves them out.
     */
    private int defaultColor = Color.parseColor("#0B71BF");

    public SegmentControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context, attrs);
    }

    public SegmentControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout(context, attrs);
    }

    private void initLayout(Context context, AttributeSet attrs) {
        segmentView = this;
        // The values are read from this TypedArray before it is recycled further down, because a
        // recycled array must not be read.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SegmentControl);
        String mSegmentNames = typedArray.getString(R.styleable.SegmentControl_sc_segmentNames);
        titlesOfSegment = new ArrayList<>();

        //only set in the xml need to use attrs.xml
        numberOfSegments = typedArray.getInt(R.styleable.SegmentControl_sc_numberOfSegments, 0);
        selectedSegmentIndex = typedArray.getInt(R.styleable.SegmentControl_sc_selectedSegmentIndex, 0);
        selectedTextColor = typedArray.getColor(R.styleable.SegmentControl_sc_selectedTextColor, defaultColor);
        unSelectedTextColor = typedArray.getColor(R.styleable.SegmentControl_sc_unSelectedTextColor, Color.WHITE);
        segmentColorSelected = typedArray.getColor(R.styleable.SegmentControl_sc_segmentColor, defaultColor);
        // The default of 30 is in pixels. A value of 0 from XML makes each button fall back to a
        // size of 12 scaled pixels below.
        int textSize = typedArray.getDimensionPixelSize(R.styleable.SegmentControl_sc_textSize, 30);

        if (mSegmentNames != null && !mSegmentNames.isEmpty()) {
            //update titlesOfSegment with mSegmentNames.
            String[] segmentNames = mSegmentNames.split(",");
            titlesOfSegment.addAll(Arrays.asList(segmentNames));
        }

        typedArray.recycle();

        segmentView.setOrientation(LinearLayout.HORIZONTAL);
        //LinearLayout(this) so childView with default width is match_parent, height is wrap_content
        //So set width to match parent with weight 1.0F allow item with equal width
        for (int i = 0; i < numberOfSegments; i++) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT,
                    1.0F
            );

            Button button = new Button(context);

            // Titles are used only when their count equals numberOfSegments exactly. For example,
            // three names with four segments label the buttons 0 to 3 instead.
            if (titlesOfSegment != null && titlesOfSegment.size() == numberOfSegments) {
                button.setText(titlesOfSegment.get(i));
            } else {
                button.setText(String.valueOf(i));
            }
            button.setTextColor(Color.WHITE);
            button.setPadding(0, 0, 0, 0);
            if (textSize != 0) {
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            } else {
                button.setTextSize(12);
            }

            // A final copy of the loop index, so each click listener keeps the position of its own
            // button.
            final int x = i;
            // The first button starts with the selected look. With a single segment, index 0 takes
            // this branch, so the last-item branch is never reached.
            if (x == 0) {
                button.setBackgroundResource(R.drawable.segment_select_background_first_item);
                button.setTextColor(selectedTextColor);
            } else if (x == numberOfSegments - 1) {
                button.setBackgroundResource(R.drawable.segment_background_last_item);
                button.setTextColor(unSelectedTextColor);
            } else {
                button.setBackgroundResource(R.drawable.segment_background);
                button.setTextColor(unSelectedTextColor);
            }

            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener runs before handleClick, so during the callback
                    // getSelectedSegmentIndex still returns the previous index.
                    if (onSegmentSelectedListener != null) {
                        onSegmentSelectedListener.onSegmentSelected(x);
                    }
                    handleClick(x, v);
                }
            });
            segmentView.addView(button, layoutParams);


        }
    }

    public int getSelectedSegmentIndex() {
        return selectedSegmentIndex;
    }

    /**
     * Restyles the buttons the same way a click does, but the listener is not told. The null view
     * is never read by handleClick.
     */
    public void setSelectedSegmentIndex(int selectedSegmentIndex) {
        this.selectedSegmentIndex = selectedSegmentIndex;
        handleClick(selectedSegmentIndex, null);
    }

    /**
     * Casts every child to Button, so the layout must hold only the buttons created in initLayout.
     * An index outside 0 to count-1 leaves every button in its unselected look.
     */
    private void handleClick(int x, View clickedView) {
        this.selectedSegmentIndex = x;
        //set every button to its selected or unselected look
        for (int i = 0; i < segmentView.getChildCount(); i++) {
            Button tempButton = (Button) segmentView.getChildAt(i);

            if (i == x) {//selected index
                if (i == 0) {
                    tempButton.setBackgroundResource(R.drawable.segment_select_background_first_item);
                    tempButton.setTextColor(selectedTextColor);
                } else if (i == numberOfSegments - 1) {
                    tempButton.setBackgroundResource(R.drawable.segment_select_background_last_item);
                    tempButton.setTextColor(selectedTextColor);
                } else {
                    tempButton.setBackgroundResource(R.drawable.segment_select_background);
                    tempButton.setTextColor(selectedTextColor);
                }
            } else {//un-selected index
                if (i == 0) {
                    tempButton.setBackgroundResource(R.drawable.segment_background_first_item);
                    tempButton.setTextColor(unSelectedTextColor);
                } else if (i == numberOfSegments - 1) {
                    tempButton.setBackgroundResource(R.drawable.segment_background_last_item);
                    tempButton.setTextColor(unSelectedTextColor);
                } else {
                    tempButton.setBackgroundResource(R.drawable.segment_background);
                    tempButton.setTextColor(unSelectedTextColor);
                }
            }

        }
    }

    /**
     * Child i gets titlesOfSegment.get(i), so the list needs at least as many entries as there are
     * Button children.
     */
    private void updateButtonText() {
        for (int i = 0; i < segmentView.getChildCount(); i++) {
            View view = segmentView.getChildAt(i);
            if (view instanceof Button) {
                ((Button) view).setText(titlesOfSegment.get(i));
            }
        }
    }

    /**
     * Copies the elements into the internal list, so later changes to the caller's list do not
     * reach the buttons. The number of buttons does not change; only the existing ones are
     * relabeled.
     */
    public void setTitlesOfSegment(List<String> titlesOfSegment) {
        if (this.titlesOfSegment != null) {
            // Clear the list and then add all the elements from the provided list
            this.titlesOfSegment.clear();
            this.titlesOfSegment.addAll(titlesOfSegment);

            // Update the button text in your child views
            updateButtonText();
        }
    }

    /**
     * Sets a 1-pixel stroke on the button's background. A background that is not a
     * GradientDrawable makes the cast throw ClassCastException, and the same holds for
     * changeSolidColor.
     */
    private void changeStrokeColor(Button btn, int strokeColor) {
        GradientDrawable gradientDrawable = (GradientDrawable) btn.getBackground();
        gradientDrawable.setStroke(1, strokeColor);
    }

    private void changeSolidColor(Button btn, int solidColor) {
        GradientDrawable gradientDrawable = (GradientDrawable) btn.getBackground();
        gradientDrawable.setColor(solidColor);
    }

    /**
     * Uses segmentColorSelected for both the border and the fill. A color value of 0 skips both
     * changes.
     */
    private void updateBorderAndSolidColor(Button segmentControlBtn) {
        if (segmentColorSelected != 0) {
            changeStrokeColor(segmentControlBtn, segmentColorSelected);
        }
        if (segmentColorSelected != 0) {
            changeSolidColor(segmentControlBtn, segmentColorSelected);
        }
    }

    /**
     * Replaces any earlier listener. Passing null stops notifications, because clicks check for
     * null before calling it.
     */
    public void setOnSegmentSelectedListener(OnSegmentSelectedListener onSegmentSelectedListener) {
        this.onSegmentSelectedListener = onSegmentSelectedListener;
    }
}
