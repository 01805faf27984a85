/*
 * An integer field whose value is an index into an array of string resource ids. Its range is
 * therefore 0 to the array length minus 1, and both the row and the dialog show the localized text
 * instead of the number.
 */
package com.telsafen.android.custom.advanced;

import android.content.Context;
import android.view.View;

import com.telsafen.android.solitaires.R;

public class CustomPileIntListField extends CustomPileIntField {
    private final int[] mValues;
    
    public CustomPileIntListField(String attr, int name, int[] values, int val) {
        super(attr, name, 0, values.length - 1, val);
        mValues = values;
    }
    
    @Override
    public int getItemLayoutId() {
        return R.layout.options_item;
    }
    
    @Override
    public void setItemView(View view) {
        setTextView(view, R.id.OptionsItem_Name, mName);
        // The value indexes mValues directly; the int overload of setTextView treats the entry as
        // a string resource.
        setTextView(view, R.id.OptionsItem_SecondName, mValues[mValue]);
    }

    @Override
    protected String[] getValueItems(Context context) {
        String[] items = new String[mValues.length];
        for (int i = 0; i < items.length; i++)
            items[i] = context.getString(mValues[i]);
        return items;
    }
    
}
