/*
 * Groups the editable settings of one pile as an ordered list of fields. These are a pile count
 * from 1 to 32 that starts at 4, foundation and waste flags, and a coordinate group for each of
 * the four borders. The same list order drives loading, saving and the rows the list adapter
 * shows. load passes one XML attribute set to every field, while save wraps only the available
 * fields in a Pile element.
 */
package com.telsafen.android.custom.advanced;

import com.telsafen.android.custom.CustomGameWriter;
import com.telsafen.android.solitaires.R;

import java.util.Vector;

import org.xml.sax.Attributes;

public class CustomPile {
    public static final int TABLEAU_PILES = 0;
    public static final int FOUNDATION_PILES = 1;
    public static final int WASTE_PILES = 2;
    public static final int FREE_CELLS = 3;
    public static final int RESERVE_PILES = 4;
    
    
    private final AdvancedCustomGame mGame;
    private Vector<CustomPileField> mFields = new Vector<CustomPileField>();
    
    
    public CustomPile(AdvancedCustomGame game) {
        mGame = game;
        // Range 1 to 32 with initial value 4; a loaded value outside the range leaves 4 in place.
        mFields.add(new CustomPileIntField(CustomPileTags.COUNT_ATTR,
            R.string.editor_pile_count, 1, 32, 4));
        mFields.add(new CustomPileBoolField(CustomPileTags.FOUNDATION_ATTR,
            R.string.editor_foundation_piles, false));        
        mFields.add(new CustomPileBoolField(CustomPileTags.WASTE_ATTR,
            R.string.editor_waste_piles, false));
        // Adds the left, right, top and bottom borders in index order, matching the border
        // constants.
        for (int i = 0; i < CustomPileCoordinateField.BORDER_COUNT; i++)
            mFields.add(new CustomPileCoordinateField(i));
    }
    
    public Vector<CustomPileField> getAllFields() {
        return mFields;
    }
    
    public AdvancedCustomGame getGame() {
        return mGame;
    }
    
    public void load(Attributes attributes) {
        for (CustomPileField field: mFields)
            field.load(attributes);  
    }
    
    public void save(CustomGameWriter writer) {
        writer.openTag("Pile");
        for (CustomPileField field: mFields) {
            // An unavailable field writes nothing, so a later load leaves its value at the
            // default.
            if (field.isAvailable())
                field.save(writer);
        }
        writer.closeTag();
    }

}
