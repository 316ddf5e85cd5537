/*
 * Finds the views of one robot row once, when the holder is created. Binding a row then reuses
 * these public references instead of searching the layout again. A view missing from the layout
 * leaves its field null.
 */
package com.obroto.iliferobot_784.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obroto.iliferobot_784.R;
import com.obroto.iliferobot_784.ui.SlidingMenu_;

/**
 * The views of one robot row (device_list_item).
 */
public class DeviceViewHolder extends RecyclerView.ViewHolder {
    public ImageView image_product;
    public TextView tv_name;
    public TextView tv_status;
    public SlidingMenu_ slidingMenu;
    public TextView item_delete;

    public DeviceViewHolder(View itemView) {
        super(itemView);
        image_product = (ImageView) itemView.findViewById(R.id.image_product);
        tv_name = (TextView) itemView.findViewById(R.id.tv_name);
        tv_status = (TextView) itemView.findViewById(R.id.tv_status);
        slidingMenu = (SlidingMenu_) itemView.findViewById(R.id.slidingMenu);
        item_delete = (TextView) itemView.findViewById(R.id.item_delete);
    }
}
