/*
 * Drawer item with its own type id and footer layout, which MainActivity adds as a sticky drawer
 * entry; its holder keeps only the inflated view.
 */
package com.fenlarex.fenlarex;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.mikepenz.fastadapter.IItem;
import com.mikepenz.materialdrawer.model.BaseDrawerItem;

import java.util.List;

public class FooterDrawerItem extends BaseDrawerItem {

    @Override
    public int getType() {
        return R.id.material_drawer_item_footer;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.material_drawer_item_footer;
    }

    @Override
    public RecyclerView.ViewHolder getViewHolder(View v) {
        return new ViewHolder(v);
    }
    @Override
    public Object withSubItems(List subItems) {
        // Returns null instead of the item, so these calls cannot be chained.
        return null;
    }

    @Override
    public Object withParent(IItem parent) {
        return null;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
