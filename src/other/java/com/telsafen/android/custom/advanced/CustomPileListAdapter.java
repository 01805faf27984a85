/*
 * Shows the fields of one pile in a list view and sends taps back to them. activateForPile records
 * which row layouts the pile's top-level fields use and flattens the available fields and
 * sub-fields depth first into mAvailableFields. It then attaches itself to the list, or notifies
 * observers if already attached. Every position in the adapter methods indexes mAvailableFields,
 * so the rows are rebuilt when a field reports a change through onItemAvailabilityChanged, while
 * onItemValueChanged only redraws. getView needs a pile to have been activated, since it inflates
 * through the pile's game.
 */
package com.telsafen.android.custom.advanced;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.telsafen.android.ui.MainActivity;

import java.util.Vector;

public class CustomPileListAdapter implements ListAdapter,  
    AdapterView.OnItemClickListener, CustomPileFieldListener {
    
    private final ListView mListView;
    /**
     * Flattened visible rows in display order; each position the list passes in indexes this
     * vector.
     */
    private final Vector<CustomPileField> mAvailableFields = new Vector<CustomPileField>();
    private final DataSetObservable mObservable = new DataSetObservable();
    private CustomPile mPile;
    private Vector<CustomPileField> mAllFields;
    /**
     * Distinct row layout ids in first-seen order; a layout's index here is its view type.
     */
    private int[] mItemLayout;
    
    public CustomPileListAdapter(ListView view) {
        mListView = view;
    }
    
    /**
     * Recurses depth first, so each sub-field comes right after its parent and before the parent's
     * next sibling; an unavailable sub-field also hides its own sub-fields.
     */
    private void addSubFields(CustomPileField field) {
        int count = field.getSubfieldCount();
        for (int i = 0; i < count; i++) {
            CustomPileField subField = field.getSubfield(i);
            if (subField != null && subField.isAvailable()) {
                mAvailableFields.add(subField);
                if (subField.getSubfieldCount() > 0)
                    addSubFields(subField);
            }
        }
    }
    
    /**
     * For a pile built by CustomPile this gives 3 + 4 × 4 = 19 rows: the count and two flags, then
     * each border's title, type, distance and shift.
     */
    private void updateList() {
        if (mPile != null) {
            mAvailableFields.clear();
            
            for (CustomPileField field: mAllFields) {
                if (field.isAvailable()) {
                    mAvailableFields.add(field);
                    if (field.getSubfieldCount() > 0)
                        addSubFields(field);                        
                }
            }
        }
    }
    
    public void activateForPile(CustomPile pile) {
        if (pile != null) {
            mPile = pile;
            mAllFields = pile.getAllFields();
            
            Vector<Integer> layouts = new Vector<Integer>();
            // Only top-level fields are scanned, and the labeled continue skips ids already seen.
            // For CustomPile's fields this gives three types, in order: number, flag and title.
            layout_loop:
            for (CustomPileField field: mAllFields) {
                int id = field.getItemLayoutId();
                
                for (Integer layout: layouts) {
                    if (layout == id)
                        continue layout_loop;
                }
                
                layouts.add(id);
            }
            
            mItemLayout = new int[layouts.size()];
            int i = 0;
            for (Integer layout: layouts) {
                mItemLayout[i] = layout;
                i++;
            }
            
            // Rows must exist before setAdapter, which reads the count and view type count right
            // away.
            updateList();
            
            // An adapter that is already set is refreshed by notifying its registered observers.
            if (mListView.getAdapter() != this)
                mListView.setAdapter(this);
            else
                mObservable.notifyChanged();

            mListView.setOnItemClickListener(this);
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        // One non-editable row makes the list check isEnabled position by position.
        for (CustomPileField field: mAvailableFields) {
            if (!field.isEditable())
                return false;
        }
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return mAvailableFields.get(position).isEditable();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mObservable.unregisterObserver(observer);
    }

    @Override
    public int getCount() {
        return mAvailableFields.size();
    }

    @Override
    public Object getItem(int position) {
        return mAvailableFields.get(position);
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
        if (view == null) {
            int type = getItemViewType(position);
            // Inflates the layout for this row's view type; a recycled view comes back only for
            // the same type, so it is refilled without inflating again.
            LayoutInflater inflater =  LayoutInflater.from(mPile.getGame().mActivity);
            view = inflater.inflate(mItemLayout[type], null);
            if (view == null)
                return null;
        }
        
        mAvailableFields.get(position).setItemView(view);
        
        return view;
    }

    /**
     * Looks up the row's layout id in mItemLayout; an id not found there maps to type 0.
     */
    @Override
    public int getItemViewType(int position) {
        if (mItemLayout != null) {
            int id = mAvailableFields.get(position).getItemLayoutId();
            for (int i = 0; i < mItemLayout.length; i++) {
                if (mItemLayout[i] == id)
                    return i;
            }
        }
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Reports 1 before any pile is activated, since a list adapter must declare at least one
        // view type.
        return mItemLayout != null && mItemLayout.length > 0 ? mItemLayout.length : 1;
    }

    @Override
    public boolean isEmpty() {
        return mAvailableFields.size() == 0;
    }

    @Override
    public void onItemAvailabilityChanged() {
        // Rebuilding comes first, so observers that react to the notification read the new rows.
        updateList();
        mObservable.notifyChanged();
    }

    @Override
    public void onItemValueChanged() {
        // Redraws the visible rows without changing their number, which is enough for a new value.
        mListView.invalidateViews();        
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list view's context is cast to MainActivity, so this list must be hosted by that
        // activity.
        CustomPileField field = mAvailableFields.get(position);
        if (field.isEditable())
            field.edit((MainActivity)mListView.getContext(), this);
    }

}
