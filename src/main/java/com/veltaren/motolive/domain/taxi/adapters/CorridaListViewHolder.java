/*
 * Caches the three text lines and the Fresco drawee image of one inflated corrida_list_layout row.
 * CorridaAdapter reads these public fields directly, so findViewById runs once per inflation
 * rather than on every bind.
 */
package com.veltaren.motolive.domain.taxi.adapters;

import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.veltaren.motolive.R;

class CorridaListViewHolder {
    public TextView mTextLine1;
    public TextView mTextLine2;
    public TextView mTextLine3;
    public SimpleDraweeView mImage;

    /**
     * base must come from corrida_list_layout, or the lookups find nothing.
     */
    public CorridaListViewHolder(View base) {

        mTextLine1 = (TextView) base
                .findViewById(R.id.corrida_list_line1);
        mTextLine2 = (TextView) base
                .findViewById(R.id.corrida_list_line2);
        mTextLine3 = (TextView) base
                .findViewById(R.id.corrida_list_line3);
        mImage = (SimpleDraweeView) base.findViewById(R.id.corrida_list_image);
    }
}
