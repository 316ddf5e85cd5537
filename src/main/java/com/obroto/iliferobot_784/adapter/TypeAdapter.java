package com.obroto.iliferobot_784.adapter;

import android.content.Context;

/**
 * The robot models to pair, one row each; a tap goes to the listener with the row's index.
 */
public class TypeAdapter extends NameListAdapter {
    private final String[] names;
    private OnContentClickListener listener;

    public TypeAdapter(Context context, String[] names) {
        super(context);
        this.names = names;
    }

    public void setContentClickListener(OnContentClickListener listener) {
        this.listener = listener;
    }

    public interface OnContentClickListener {
        void onContentClick(int i);
    }

    @Override
    String name(int position) {
        // position runs from 0 to names.length - 1, as getItemCount bounds it.
        return names[position];
    }

    @Override
    void clicked(int position) {
        // Taps made before a listener is set are dropped.
        if (listener != null) {
            listener.onContentClick(position);
        }
    }

    @Override
    public int getItemCount() {
        return names.length;
    }
}
