/*
 * Leaves the row text and the tap handling to subclasses through name and clicked, while it
 * inflates name_list_item rows and wires each row's click; subclasses such as TypeAdapter also
 * supply getItemCount.
 */
package com.obroto.iliferobot_784.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obroto.iliferobot_784.R;

/**
 * A list of names, one row each; a tap on a row goes to clicked with its position.
 */
abstract class NameListAdapter extends RecyclerView.Adapter<NameListAdapter.Holder> {
    private final Context context;

    NameListAdapter(Context context) {
        this.context = context;
    }

    abstract String name(int position);

    abstract void clicked(int position);

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.name_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, final int position) {
        holder.tv_name.setText(name(position));
        // Set again on every bind, which replaces the listener of a recycled row so it reports the
        // current position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked(position);
            }
        });
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView tv_name;

        Holder(View view) {
            super(view);
            // Looked up once per holder, so binding does not search the view tree.
            tv_name = (TextView) view.findViewById(R.id.tv_name);
        }
    }
}
