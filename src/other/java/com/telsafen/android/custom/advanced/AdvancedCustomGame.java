/*
 * Holds a custom game's piles as an ordered list of CustomPile objects built from parsed XML
 * attributes. Each addCustomPiles call creates one pile, lets it load its field values and appends
 * it, so piles keep file order. The editor reads them back by index through getCustomPileCount and
 * getCustomPile. saveCustomPiles writes them in the same order, so a load and save round trip
 * keeps pile order. The layout and rules overrides return constant values, and the rule type
 * reported is KLONDIKE_TYPE.
 */
package com.telsafen.android.custom.advanced;

import android.text.Spanned;

import com.telsafen.android.custom.CustomGame;
import com.telsafen.android.custom.CustomGameType;
import com.telsafen.android.custom.CustomGameWriter;
import com.telsafen.android.solitaires.CardOrder;
import com.telsafen.android.solitaires.CardsLayout;
import com.telsafen.android.solitaires.Condition;
import com.telsafen.android.solitaires.CoordinateX;
import com.telsafen.android.solitaires.CoordinateY;
import com.telsafen.android.solitaires.Game;
import com.telsafen.android.ui.MainActivity;

import java.util.Vector;

import org.xml.sax.Attributes;

public class AdvancedCustomGame extends CustomGame {
    
    /**
     * Piles in the order they were read or added; the editor shows index i as spinner entry i + 1.
     */
    private final Vector<CustomPile> mPiles = new Vector<CustomPile>();
        
    public AdvancedCustomGame(MainActivity activity) {
        super(activity);
    }
    
    @Override
    public void addCustomPiles(Attributes attributes) {
        // Each pile gets a back reference to this game, so the list adapter can reach the activity
        // through getGame when it inflates rows.
        CustomPile pile = new CustomPile(this);
        pile.load(attributes);
        mPiles.add(pile);
    }
    
    @Override
    public CardsLayout getLandscapeLayout(int pile) {
        return null;
    }
    
    @Override
    public CardsLayout getPortraitLayout(int pile) {
        return null;
    }
    
    @Override
    public CustomGameType getRulesType() {
        return CustomGameType.KLONDIKE_TYPE;
    }
    
    @Override
    public int getAutoplay() {
        return 0;
    }
    
    @Override
    public String getGamePurpose() {
        return null;
    }
    
    @Override
    public Spanned getRulesText() {
        return null;
    }

    @Override
    public CoordinateX getPackX() {
        return null;
    }

    @Override
    public CoordinateY getPackY() {
        return null;
    }   
    
    @Override
    protected int getMaxTableauCardCount() {
        return 0;
    }
    
    @Override
    public int getLandscapeCardSize() {
        return 0;
    }
    
    @Override
    public int getNormalCardSize() {
        return 0;
    }
    
    @Override
    public void prepare() {
    }
    
    @Override
    public int getPileCount(int type) {
        return 0;
    }
    
    @Override
    public int getVersion() {
        return 5;
    }
    
    public int getCustomPileCount() {
        return mPiles.size();
    }
    
    /**
     * The index is zero-based; Vector.get throws ArrayIndexOutOfBoundsException outside 0 to
     * getCustomPileCount() - 1.
     */
    public CustomPile getCustomPile(int index) {
        return mPiles.get(index);
    } 

    @Override
    protected void saveCustomPiles(CustomGameWriter writer) {
        // Each pile writes its own Pile element, so the output holds one element per entry of
        // mPiles.
        for (CustomPile pile : mPiles)
            pile.save(writer);
    }

    @Override
    public Condition getFinishCondition(Game game, int deckCount, Condition oneRun) {
        return null;
    }

    @Override
    public CardOrder getSeriesOrder(Game game, int card) {
        return null;
    }

}
