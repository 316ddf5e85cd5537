/*
 * Callbacks reporting a tap on a list row, with its view, or a delete request, by position.
 */
package com.obroto.iliferobot_784.interface_;

import android.view.View;

public interface OnItemClickListener {

    void onItemClick(View view, int position);
    void onDeleteClick(int position);
}
