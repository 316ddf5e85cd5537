/*
 * Lists cleaning history records, each shown with its start date and time, work duration and
 * cleaned area read from the HistoryRecord at that position.
 */
package com.obroto.iliferobot_784.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obroto.iliferobot_784.R;
import com.obroto.iliferobot_784.entity.HistoryRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class HistoryAdapter extends BaseAdapter {
private Context context;
private ArrayList<HistoryRecord> recordArrayList;
	private  LayoutInflater inflater;
	public HistoryAdapter(Context context, ArrayList<HistoryRecord> recordArrayList) {
		this.context = context;
		this.recordArrayList = recordArrayList;
		inflater = LayoutInflater.from(context);
		
	}
	
	@Override
	public int getCount() {
		return recordArrayList.size();
	}

	@Override
	public Object getItem(int position) {
		return recordArrayList.get(position);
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
			view = inflater.inflate(R.layout.history_list_item, null);
			holder.tv_startDate = (TextView) view.findViewById(R.id.tv_date);
			holder.tv_startTime = (TextView) view.findViewById(R.id.tv_time);
			holder.tv_workTime = (TextView) view.findViewById(R.id.tv_duration);
			holder.tv_cleanArea = (TextView) view.findViewById(R.id.tv_cleanArea);
			view.setTag(holder);
		}else {
			holder = (Holder) view.getTag();
		}
		HistoryRecord record = recordArrayList.get(index);
		// The duration is the record's work time divided by 60 and labeled "min".
		holder.tv_workTime.setText(context.getString(R.string.history_adapter_duration)+" "+record.getWork_time()/60+" min");
		// The area follows the label with no space and ends with the ㎡ sign.
		holder.tv_cleanArea.setText(context.getString(R.string.history_adapter_clean_area)+record.getClean_area()+"㎡");
		// start_time is in seconds; generateTime multiplies it by 1000 before building the Date.
		long startTime = record.getStart_time();
		String date = generateTime(startTime,"MM/dd");
		String hour = generateTime(startTime,"HH:mm");
		holder.tv_startDate.setText(date);
		holder.tv_startTime.setText(hour);
		return view;
	}

	class Holder{
		TextView tv_startDate;
		TextView tv_startTime;
		TextView tv_workTime;
		TextView tv_cleanArea;
	}

	/**
	 * Same conversion as in ErrorAdapter: seconds to milliseconds, formatted in the default locale
	 * and time zone with a new formatter on each call.
	 */
	public String generateTime(long time,String strFormat) {
		SimpleDateFormat format = new SimpleDateFormat(strFormat);
		return format.format(new Date(time * 1000L));
	}
}
