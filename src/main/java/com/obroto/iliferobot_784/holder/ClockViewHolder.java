/*
 * Caches the child views of one RecyclerView row, found once by id in the constructor, so code
 * that binds the row can set them directly without repeated lookups.
 */
package com.obroto.iliferobot_784.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obroto.iliferobot_784.R;

public class ClockViewHolder extends RecyclerView.ViewHolder{
    public RelativeLayout content;
    public TextView delete;
    public LinearLayout layout;
    public ImageView image_switch;
    public TextView tv_status;
    public TextView tv_pm_am;
    public TextView tv_time;
    public TextView tv_repeat;
    public ClockViewHolder(View itemView) {
        super(itemView);
        // Each cast throws ClassCastException if the row's layout declares a different view type
        // under that id.
        content = (RelativeLayout) itemView.findViewById(R.id.item_content);
        delete = (TextView) itemView.findViewById(R.id.item_delete);
        layout = (LinearLayout) itemView.findViewById(R.id.item_layout);

        // These are searched within layout rather than itemView, so all four ids must sit inside
        // item_layout; if item_layout is absent, these calls throw NullPointerException.
        image_switch = (ImageView) layout.findViewById(R.id.image_switch);

        tv_status = (TextView) layout.findViewById(R.id.tv_status);
        tv_pm_am = (TextView) layout.findViewById(R.id.tv_pm_am);
        tv_time = (TextView) layout.findViewById(R.id.tv_time);
        tv_repeat = (TextView) layout.findViewById(R.id.tv_repeat);

    }

}
