/*
 * An integer pile field limited to mMin to mMax, shown as a number row. It is edited through a
 * single-choice dialog that lists every allowed value. setValue is the one gate for changes, so a
 * loaded or picked value outside the range is dropped and the old value kept. Subclasses reshape
 * the dialog labels by overriding getValueItems, and edit maps dialog entry i back to value mMin +
 * i.
 */
package com.telsafen.android.custom.advanced;

import android.content.Context;
import android.view.View;

import com.telsafen.android.custom.CustomGameWriter;
import com.telsafen.android.solitaires.R;
import com.telsafen.android.ui.Dialog;
import com.telsafen.android.ui.MainActivity;

import org.xml.sax.Attributes;

public class CustomPileIntField extends CustomPileField {
    /**
     * The bounds are protected so subclasses can move the range; the constructor stores the value
     * without a range check.
     */
    protected int mMin;
    protected int mMax;
    protected int mValue;
    
    public CustomPileIntField(String attr, int name, int min, int max, int val) {
        super(attr, name);
        mMin = min;
        mMax = max;
        mValue = val;
    }
    
    @Override
    public int getItemLayoutId() {
        return R.layout.options_number_item;
    }
    
    @Override
    public void setItemView(View view) {
        setTextView(view, R.id.OptionsItem_Name, mName);
        setTextView(view, R.id.OptionsItem_Number, "= " + mValue);
        goneView(view, R.id.OptionsItem_SecondName);
    }
    
    @Override
    public void load(Attributes attributes)  {       
        if (mAttribute != null) {
            String attr = attributes.getValue(mAttribute);
            if (attr != null) {
                try {
                    // setValue ignores a parsed value outside the range, so for example 40 for the
                    // pile count keeps the previous value.
                    setValue(Integer.parseInt(attr));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        super.load(attributes);
    }
    
    @Override
    public void save(CustomGameWriter writer) {
        if (mAttribute != null)
            writer.setAttribute(mAttribute, mValue);
        super.save(writer);
    }
    
    @Override
    public void edit(MainActivity activity, final CustomPileFieldListener listener) {
        // The checked entry is the value's offset from the minimum. For the pile count, with range
        // 1 to 32 and value 4, the dialog lists "1" to "32" with entry 3 checked, and tapping
        // entry 9 stores 10.
        Dialog.showSingleChoiceItems(activity, mName, getValueItems(activity), mValue - mMin, 
        new Dialog.OnItemClickListener() {
            
            @Override
            public void onDialogItemClicked(int which) {
                setValue(which + mMin);
                listener.onItemValueChanged();
            }
        });        
    }
    
    protected String[] getValueItems(Context context) {
        String[] items = new String[mMax - mMin + 1];
        for (int i = 0; i < items.length; i++)
            items[i] = Integer.toString(i + mMin);
        return items;
    }
    
    public void setValue(int val) {
        if (val >= mMin && val <= mMax) 
            mValue = val;
    }

}
