package com.obroto.iliferobot_784.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obroto.iliferobot_784.R;

/**
 * The robot models to pair, one row each; a tap goes to the listener with the row's index.
 */
public class TypeAdapter extends RecyclerView.Adapter<TypeAdapter.Holder> {
    private final Context context;
    private final String[] names;
    private OnContentClickListener listener;

    public TypeAdapter(Context context, String[] names) {
        this.context = context;
        this.names = names;
    }

    public void setContentClickListener(OnContentClickListener listener) {
        this.listener = listener;
    }

    public interface OnContentClickListener {
        void onContentClick(int i);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.type_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, final int position) {
        holder.tv_name.setText(names[position]);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onContentClick(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return names.length;
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView tv_name;

        Holder(View view) {
            super(view);
            tv_name = (TextView) view.findViewById(R.id.tv_name);
        }
    }
}
