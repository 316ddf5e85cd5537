/*
 * Lists device error records, each a "seconds##code" string, as a date, a time and a localized
 * description. getView splits the string, formats the first part twice through generateTime and
 * hands the second to setDescribeText, which picks the description text by code.
 */
package com.obroto.iliferobot_784.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obroto.iliferobot_784.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ErrorAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Each entry needs "##" with numbers on both sides; a missing part or non-numeric text throws
	 * while the row is bound.
	 */
	private ArrayList<String> list;
	private  LayoutInflater inflater;
	public ErrorAdapter(Context context, ArrayList<String> list) {
		this.context = context;
		this.list = list;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int index, View view, ViewGroup parent) {
		Holder holder;
		if(view==null){
			holder = new Holder();
			view = inflater.inflate(R.layout.error_list_item, null);
			holder.tv_date = (TextView) view.findViewById(R.id.tv_date);
			holder.tv_time = (TextView) view.findViewById(R.id.tv_time);
			holder.tv_description = (TextView) view.findViewById(R.id.tv_description);
			view.setTag(holder);
		}else {
			holder = (Holder) view.getTag();
		}
		// Only the first two parts are read; anything after a second "##" is ignored.
		String[] info = list.get(index).split("##");
		// The first part is a time in seconds, formatted once as "MM/dd" and once as "HH:mm".
		String date = generateTime(Long.valueOf(info[0]),"MM/dd");
		String hour = generateTime(Long.valueOf(info[0]),"HH:mm");
		holder.tv_date.setText(date);
		holder.tv_time.setText(hour);
		// The code is parsed as decimal while the cases are written in hex, so "17" matches 0x11
		// and "161" matches 0xa1.
		setDescribeText(Integer.valueOf(info[1]), holder);
		return view;
	}

	class Holder{
		TextView tv_date;
		TextView tv_time;
		TextView tv_description;
	}
	// maps a device error code to its description text
	private void setDescribeText(Integer code, Holder holder){
		switch (code) {
		case 0x00:
			holder.tv_description.setText(context.getString(R.string.adapter_error_no_error));
			break;
		case 0x01:
			holder.tv_description.setText(context.getString(R.string.adapter_error_bxg));
			break;
		case 0x11:
			holder.tv_description.setText(context.getString(R.string.adapter_error_obs));
			break;
		case 0x12:
			holder.tv_description.setText(context.getString(R.string.adapter_error_yq));
			break;
		case 0x21:
			holder.tv_description.setText(context.getString(R.string.adapter_error_td));
			break;
		case 0x31:
			holder.tv_description.setText(context.getString(R.string.adapter_error_wxl));
			break;
		case 0x41:
			holder.tv_description.setText(context.getString(R.string.adapter_error_zbs));
			break;
		case 0x42:
			holder.tv_description.setText(context.getString(R.string.adapter_error_ybs));
			break;
		case 0x51:
			holder.tv_description.setText(context.getString(R.string.adapter_error_zbl));
			break;
		case 0x52:
			holder.tv_description.setText(context.getString(R.string.adapter_error_ybl));
			break;
		case 0x61:
			holder.tv_description.setText(context.getString(R.string.adapter_error_gs));
			break;
		case 0x71:
			holder.tv_description.setText(context.getString(R.string.adapter_error_fs));
			break;
		case 0x91:
			holder.tv_description.setText(context.getString(R.string.adapter_error_ljx));
			break;
		case 0x93:
			holder.tv_description.setText(context.getString(R.string.adapter_error_lw));
			break;
		case 0xa1:
			holder.tv_description.setText(context.getString(R.string.adapter_error_dc));
			break;
		case 0xb1:
			holder.tv_description.setText(context.getString(R.string.adapter_error_tly));
			break;
		case 0xd1:
			holder.tv_description.setText(context.getString(R.string.adapter_error_xj));
			break;
		case 0xe1:
			holder.tv_description.setText(context.getString(R.string.adapter_error_qt));
			break;
		// 0xe1 and 0xf1 share one text.
		case 0xf1:
			holder.tv_description.setText(context.getString(R.string.adapter_error_qt));
			break;

		default:
			// a recycled row must not keep the last entry's text
			holder.tv_description.setText(null);
			break;
		}
	}

	public String generateTime(long time,String strFormat) {
		// A new SimpleDateFormat per call uses the default locale and time zone, so output follows
		// the phone's settings; e.g. time 90 becomes 90000 ms after the epoch.
		SimpleDateFormat format = new SimpleDateFormat(strFormat);
		return format.format(new Date(time * 1000L));
	}
}
