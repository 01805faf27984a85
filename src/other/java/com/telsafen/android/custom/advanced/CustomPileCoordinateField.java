/*
 * Describes where one border of a pile sits on the screen, as a title row with three sub-fields.
 * The first says what the border is tied to: the near screen edge, the far one or the center. The
 * others are a distance and an extra shift flag. The title stores no attribute; each sub-field's
 * attribute name is the border prefix plus its own name, such as "left:type" or "bottom:distance".
 * Choosing the center anchor makes the distance signed and counted in halves, which the nested
 * Distance class handles.
 */
package com.telsafen.android.custom.advanced;

import android.content.Context;
import android.view.View;

import com.telsafen.android.solitaires.R;
import com.telsafen.android.ui.MainActivity;

public class CustomPileCoordinateField extends CustomPileField {
    public static final int BORDER_COUNT = 4;
    
    public static final int LEFT_BORDER = 0;
    public static final int RIGHT_BORDER = 1;
    public static final int TOP_BORDER = 2;
    public static final int BOTTOM_BORDER = 3;
    
    /**
     * Both tables are indexed by the border constants, so one border index selects both its
     * attribute prefix and its title string.
     */
    private static final String[] PREFIX = new String[BORDER_COUNT];
    private static final int[] NAME = new int[BORDER_COUNT];
    static {
        PREFIX[LEFT_BORDER] = CustomPileTags.LEFT_PREFIX;
        PREFIX[RIGHT_BORDER] = CustomPileTags.RIGHT_PREFIX;
        PREFIX[TOP_BORDER] = CustomPileTags.TOP_PREFIX;
        PREFIX[BOTTOM_BORDER] = CustomPileTags.BOTTOM_PREFIX;
        
        NAME[LEFT_BORDER] = R.string.editor_left_border;
        NAME[RIGHT_BORDER] = R.string.editor_right_border;
        NAME[TOP_BORDER] = R.string.editor_top_border;
        NAME[BOTTOM_BORDER] = R.string.editor_bottom_border;
    }
    
    /**
     * A distance whose range and labels change when the border is tied to the screen center.
     */
    private static class Distance extends CustomPileIntField {
        boolean mCenter;
        
        Distance(String attr, int name, int max) {
            super(attr, name, 0, max, 0);
        }
        
        @Override
        protected String[] getValueItems(Context context) {
            // In center mode each step is half a unit. With max 5 the range is -5 to 5 and the
            // labels run -2½, -2, -1½, -1, -½, 0, ½, 1 up to 2½. n = -3 gives index -1, because
            // integer division truncates toward zero, and the label "-1½"; n = -1 gives index 0,
            // which needs the explicit minus sign.
            if (mCenter) {
                String[] items = new String[mMax - mMin + 1];
                for (int i = 0; i < items.length; i++) {
                    int n = i + mMin;
                    int index = n / 2;
                    if ((n & 1) != 0) {
                        if (index == 0) 
                            items[i] = n < 0 ? "-\u00BD" : "\u00BD";
                        else
                            items[i] = Integer.toString(index) + "\u00BD";
                    } else {
                        items[i] = Integer.toString(index);
                    }
                }
                return items;
            }
            
            return super.getValueItems(context);
        }
        
        /**
         * Turning center on widens the range to -max to max. Turning it off first clamps a
         * negative value to 0 and then sets the minimum back to 0, so the value stays inside the
         * range.
         */
        void setCenter(boolean flag) {
            if (mCenter != flag) {
                if (flag)
                    mMin = -mMax;
                else {
                    if (mValue < 0)
                        mValue = 0;
                    mMin = 0;
                }
                mCenter = flag;
            }
        }
       
    }
    
    private final Distance mDistance;
    
    CustomPileCoordinateField(int border) {
        super(null, NAME[border]);
        
        int[] items;
        // Left and right borders measure in widths with up to 9 steps; top and bottom measure in
        // heights with up to 5.
        if (border <= RIGHT_BORDER) {
            mDistance = new Distance(PREFIX[border] + CustomPileTags.DISTANCE_ATTR,
                R.string.editor_distance_in_width, 9);
            items = new int[] {
                R.string.editor_screen_left,
                R.string.editor_screen_right,
                R.string.editor_screen_center
            };
        } else {
            mDistance = new Distance(PREFIX[border] + CustomPileTags.DISTANCE_ATTR,
                R.string.editor_distance_in_height, 5);
            items = new int[] {
                R.string.editor_screen_top,
                R.string.editor_screen_bottom,
                R.string.editor_screen_center
            };
        }
        
        // Its place before the distance matters: sub-fields load in order, so a loaded center type
        // widens the distance range before a negative distance is parsed, which setValue would
        // otherwise reject.
        addSubField(new CustomPileIntListField(PREFIX[border] + CustomPileTags.TYPE_ATTR, 
            R.string.editor_border_tied, items, 0) {
            @Override
            public void setValue(int val) {
                super.setValue(val);
                mDistance.setCenter(val == CustomCoordinate.CENTER_ANCHOR);
            }
        });
        
        addSubField(mDistance);
        
        addSubField(new CustomPileBoolField(PREFIX[border] + CustomPileTags.SHIFT_ATTR, 
            R.string.editor_additional_shift, false));
        
    }

    @Override
    public boolean isEditable() {
        return true;
    }
    
    @Override
    public int getItemLayoutId() {
        // Shown as a title row, with its sub-fields as the rows after it.
        return R.layout.options_title_item;
    }
    
    @Override
    public void setItemView(View view) {
    }

    @Override
    public void edit(MainActivity activity, final CustomPileFieldListener listener) {
        // Nothing
    }

   
}
