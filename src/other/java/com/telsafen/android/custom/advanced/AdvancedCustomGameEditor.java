/*
 * Drives the custom game editor page, which pairs a spinner with a shared list view. The spinner
 * lists the game properties, one entry per pile and a final add-piles entry; the list shows either
 * the game's own properties or the fields of the chosen pile. The editor is itself the spinner's
 * adapter, serving labels from mPileList, and its selection listener. A selection either activates
 * the base class's game adapter or hands the chosen pile to a CustomPileListAdapter bound to the
 * same list view.
 */
package com.telsafen.android.custom.advanced;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.telsafen.android.custom.BaseCustomGameEditor;
import com.telsafen.android.solitaires.R;

public class AdvancedCustomGameEditor extends BaseCustomGameEditor implements SpinnerAdapter,
    AdapterView.OnItemSelectedListener {
    
    private final Spinner mSpinner;
    /**
     * Spinner labels: entry 0 is the properties page, entries 1 to n are piles and the last entry
     * is the add-piles action; filled by updatePileList.
     */
    private String[] mPileList;
    private AdvancedCustomGame mGame;
    /**
     * Pile and spinner position now shown; a null pile with position 0 means the game properties
     * page.
     */
    private CustomPile mCurrentPile = null;
    private int mCurrentIndex = 0;
    /**
     * One adapter is reused for every pile; activateForPile swaps its content.
     */
    private final CustomPileListAdapter mPileAdapter; 
    
    public AdvancedCustomGameEditor(AdvancedCustomGame game) {
        super(game, R.layout.custom_game_editor, R.id.CustomGame_PileFields,
            R.string.editor_custom_game_type);
        
        mGame = game;
        
        // Must run before setAdapter below, because the spinner asks getCount and getView for
        // labels taken from mPileList.
        updatePileList();
        
        mPileAdapter = new CustomPileListAdapter(mListView);
        
        mSpinner = (Spinner)getPageView().findViewById(R.id.CustomGame_PileSelect);
        mSpinner.setAdapter(this);
        mSpinner.setOnItemSelectedListener(this);
        mSpinner.setSelection(0);
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        // A recycled row keeps its layout and only its text changes; the cast below needs the root
        // of dropdown_text to be a TextView.
        if (view == null)
            view = LayoutInflater.from(mActivity).inflate(R.layout.dropdown_text, null);

        TextView label = (TextView) view;
        label.setText(mPileList[position]);
        return view;
    }

    @Override
    public int getCount() {
        return mPileList.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null)
            view = LayoutInflater.from(mActivity).inflate(R.layout.spinner_text, null);
        
        TextView label = (TextView) view;
        label.setText(mPileList[position]);
        return view;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        setSpinnerSelection(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
    
    /**
     * Maps a spinner position to a page. With 3 piles the list has 5 entries: position 0 shows
     * game properties, positions 1 to 3 show piles 0 to 2, and position 4, the add-piles entry,
     * only moves the spinner back to mCurrentIndex.
     */
    private void setSpinnerSelection(int position) {
        if (position == 0) {
            mCurrentPile = null;
            mCurrentIndex = 0;
            mGameAdapter.activate();
        } else if (position < mPileList.length - 1) {
            CustomPile pile = mGame.getCustomPile(position - 1);
            // Reselecting the pile already shown does not rebuild the adapter.
            if (pile != mCurrentPile) {
                mCurrentPile = pile;
                mCurrentIndex = position;
                mPileAdapter.activateForPile(pile);
            }
        } else { 
            // The add-piles entry is an action rather than a page, so the previous selection is
            // restored.
            mSpinner.setSelection(mCurrentIndex);
        }
    }
    
    /**
     * Size is pile count + 2, and the array is reused when the size is unchanged. The piles between
     * the two fixed entries are numbered from 1.
     */
    private void updatePileList() {
        // Example: 2 piles give size 4, holding the properties label, "1", "2" and the add-piles
        // label.
        int size = mGame.getCustomPileCount() + 2;        
        if (mPileList == null || mPileList.length != size) 
            mPileList = new String[size]; 
        
        mPileList[0] = mActivity.getString(R.string.editor_game_properties);
        for (int i = 1; i < size - 1; i++)
            mPileList[i] = Integer.toString(i);
        mPileList[size - 1] = "<< " + mActivity.getString(R.string.editor_add_piles) + " >>"; 
    }

}
