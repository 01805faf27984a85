/*
 * Base of every pile field: it holds the attribute name, the title string resource, an optional
 * ordered list of sub-fields, and helpers for filling row views. Subclasses handle their own
 * attribute in load and save, then call the base versions, which recurse into the sub-fields in
 * insertion order. The list adapter flattens a field and its available sub-fields into consecutive
 * rows. It picks each row's layout with getItemLayoutId, fills it with setItemView and calls edit
 * when the row is tapped.
 */
package com.telsafen.android.custom.advanced;

import android.view.View;
import android.widget.TextView;

import com.telsafen.android.custom.CustomGameWriter;
import com.telsafen.android.ui.MainActivity;

import java.util.Vector;

import org.xml.sax.Attributes;

public abstract class CustomPileField {
    /**
     * XML attribute name; null for a field that only groups sub-fields.
     */
    public final String mAttribute;
    public final int mName;
       
    /**
     * Created by the first addSubField call, so a field without sub-fields keeps null here.
     */
    private Vector<CustomPileField> mSubFields = null;
    
    public CustomPileField(String attr, int name) {
        mAttribute = attr;
        mName = name;
    }
    
    public void addSubField(CustomPileField field) {
        if (mSubFields == null)
            mSubFields = new Vector<CustomPileField>();
        mSubFields.add(field);
    }
    
    public int getSubfieldCount() {
        return mSubFields != null ? mSubFields.size() : 0;
    }
    
    public CustomPileField getSubfield(int i) {
        // Returns null instead of throwing for an index at or past the end.
        return mSubFields != null && i < mSubFields.size() ? mSubFields.get(i) : null;
    }
    
    /**
     * The adapter hides an unavailable field together with its sub-fields, and CustomPile.save
     * skips it.
     */
    public boolean isAvailable() {
        return true;
    }

    public boolean isEditable() {
        return true;
    }
    
    public abstract int getItemLayoutId();
    
    public abstract void setItemView(View view);
    
    public abstract void edit(MainActivity activity, CustomPileFieldListener listener);
    
    
    
    /**
     * A view the layout lacks is skipped, so the same helper works across row layouts.
     */
    protected void setTextView(View view, int id, int txt) {
        TextView label = (TextView)view.findViewById(id);
        if (label != null)
            label.setText(txt);
    }

    protected void setTextView(View view, int id, String txt) {
        TextView label = (TextView)view.findViewById(id);
        if (label != null)
            label.setText(txt);
    }    
    
    protected void goneView(View view, int id) {
        View label = view.findViewById(id);
        if (label != null)
            label.setVisibility(View.GONE);
    }
    
    public void load(Attributes attributes)  {
        if (mSubFields != null) {
            for (CustomPileField field: mSubFields)
                field.load(attributes);  
        }
    }
    
    public void save(CustomGameWriter writer) {
        if (mSubFields != null) {
            for (CustomPileField field: mSubFields)
                field.save(writer);
        }
    }

}
