/*
 * A yes/no pile field shown as a checkbox row. It reads its value from an integer attribute,
 * treating any non-zero number as true, and writes it back through the writer. Each tap flips the
 * value without a dialog and asks the listener to redraw. Sub-fields load and save after the
 * field's own attribute.
 */
package com.telsafen.android.custom.advanced;

import android.view.View;
import android.widget.ImageView;

import com.telsafen.android.custom.CustomGameWriter;
import com.telsafen.android.solitaires.R;
import com.telsafen.android.ui.MainActivity;

import org.xml.sax.Attributes;

public class CustomPileBoolField extends CustomPileField {
    private boolean mValue;
    
    public CustomPileBoolField(String attr, int name, boolean value) {
        super(attr, name);
        mValue = value;
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.options_flag_item;
    }

    @Override
    public void load(Attributes attributes) {       
        // A null attribute name means the field has no value of its own, so only sub-fields are
        // processed.
        if (mAttribute != null) {
            String attr = attributes.getValue(mAttribute);
            if (attr != null) {
                try {
                    // For example "1" or "-2" give true and "0" gives false; text such as "true"
                    // fails to parse and the previous value stays.
                    mValue = Integer.parseInt(attr) != 0;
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
    public void setItemView(View view) {
        setTextView(view, R.id.OptionsItem_Name, mName);
        goneView(view, R.id.OptionsItem_SecondName);
        
        ImageView flag = (ImageView)view.findViewById(R.id.OptionsItem_Flag);
        if (flag != null)
            flag.setImageResource(mValue ? R.drawable.apptheme_btn_check_on_holo_light
                    : R.drawable.apptheme_btn_check_off_holo_light);
    }
    
    @Override
    public void edit(MainActivity activity, final CustomPileFieldListener listener) {
        // Toggling needs no dialog; onItemValueChanged only redraws rows, since the set of visible
        // fields is unchanged.
        mValue = !mValue;
        listener.onItemValueChanged();
    }
    
    
}
