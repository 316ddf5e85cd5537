/*
 * Loads a device id and three saved spinner positions from preferences, preselects the spinners,
 * and then turns user changes into device messages. Room mode goes as message 71 with one byte.
 * Dust and mop force go together as message 72 with two bytes, reading the other spinner's current
 * position for the second byte. If a send fails, an error toast is shown and, after a short delay,
 * the spinner that changed is reset to its first item.
 */
package com.obroto.iliferobot_784.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACException;
import com.obroto.iliferobot_784.R;
import com.obroto.iliferobot_784.base.BaseActivity;
import com.obroto.iliferobot_784.fragment.DeviceFragment;
import com.obroto.iliferobot_784.utils.SpUtils;
import com.obroto.iliferobot_784.utils.ToastUtils;

/**
 * Edits room mode and the dust/mop force levels of the device saved under "KEY_PHYSICALID" and
 * sends each change straight to it.
 */
public class ModeSetActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	
	private final String TAG = ModeSetActivity.class.getSimpleName();
	/**
	 * Handler message code for the delayed reset after a failed send.
	 */
	private final int INIT_ALL_STA = 17;
	private Context context;
	private String physicalDeviceId;
	/**
	 * The spinner that last sent a change; initAllSta resets only this one.
	 */
	private int curResId;
	/**
	 * Counts every selection callback. The first three, from any spinner, send nothing; only the
	 * fourth and later reach the device.
	 */
	private int selectCount;
	private int roomMode;
	private int dustForce;
	private int mopForce;
	private Spinner spRoomMode ;
	private Spinner spDustForce ;
	private Spinner spMopForce ;
	private ImageView image_back;
	/**
	 * Created on the activity's thread, so the delayed reset runs there and can touch the
	 * spinners.
	 */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case INIT_ALL_STA:
				initAllSta();
				break;

			default:
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modeset);
		getDeviceInfo();
		initView();
	}
	
	private void getDeviceInfo() {
		context = this; 
		physicalDeviceId =SpUtils.getString(context, DeviceFragment.KEY_PHYSICALID);
		// Each value is stored under the device id followed by the field name.
		roomMode = SpUtils.getInt(context, physicalDeviceId + "roomMode");
		dustForce = SpUtils.getInt(context, physicalDeviceId + "dustForce");
		mopForce = SpUtils.getInt(context, physicalDeviceId + "mopForce");
	}
	
	private void initView() {
		image_back = (ImageView) findViewById(R.id.image_back);
		initSpinner();
		setListener();		
	}

	public void setAdapter(Spinner spinner, int textArrayResId){
		String[] forceList = getResources().getStringArray(textArrayResId);
		// Items use a custom layout whose text goes into R.id.tv_spinner.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, R.id.tv_spinner, forceList);
		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}
	
	private void initSpinner() {
		spRoomMode = (Spinner) findViewById(R.id.spRoomMode);
		spDustForce = (Spinner) findViewById(R.id.spDustForce);
		spMopForce = (Spinner) findViewById(R.id.spMopForce);
		setAdapter(spRoomMode, R.array.room_modes);
		setAdapter(spDustForce, R.array.force_modes);
		setAdapter(spMopForce, R.array.force_modes);
		// Selections are set before setListener attaches the listener.
		spRoomMode.setSelection(roomMode);
		spDustForce.setSelection(dustForce);
		spMopForce.setSelection(mopForce);
	} 
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_back:
			finish();
			break;
		default:
			break;
		}
	}	
	
	public void setListener() {

		image_back.setOnClickListener(this);		
		spRoomMode.setOnItemSelectedListener(this);
		spDustForce.setOnItemSelectedListener(this);
		spMopForce.setOnItemSelectedListener(this);

	}
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		selectCount++;
		if(selectCount > 3){
			switch (parent.getId()) {
			case R.id.spRoomMode:	
				curResId = R.id.spRoomMode;
				// getACDeviceMsg only builds a message for positions 0 to 2; any other position
				// passes null on.
				sendToDeviceWithOption(getACDeviceMsg(71, position), physicalDeviceId, 71);
				break;
			case R.id.spDustForce:	
				curResId = R.id.spDustForce;
				// Message 72 carries both forces, so the mop value comes from the other spinner as
				// it currently stands.
				int mop = spMopForce.getSelectedItemPosition();
				sendToDeviceWithOption(getACDeviceMsg_(72, position, mop), physicalDeviceId, 72);
				break;
			case R.id.spMopForce:	
				curResId = R.id.spMopForce;
				int dust = spDustForce.getSelectedItemPosition();
				sendToDeviceWithOption(getACDeviceMsg_(72, dust, position), physicalDeviceId, 72);
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
	public void sendToDeviceWithOption(ACDeviceMsg deviceMsg, String physicalDeviceId, final int tag){
		AC.bindMgr().sendToDeviceWithOption("zhiyitest", physicalDeviceId, deviceMsg, AC.ONLY_CLOUD, new PayloadCallback<ACDeviceMsg>() {

			@Override
			public void success(ACDeviceMsg deviceMsg) {
				deviceMsg.getContent();
				switch (tag) {

				default:
					break;
				}
			}

			@Override
			public void error(ACException e) {
				ToastUtils.showErrorToast(context, e.getErrorCode());
				// Waits 50*10 = 500 ms before resetting the spinner that failed.
				handler.sendEmptyMessageDelayed(INIT_ALL_STA, 50*10);

			}
		});
	}

	public void initAllSta(){
		switch (curResId) {
		case R.id.spRoomMode:	
			spRoomMode.setSelection(0);
			break;
		case R.id.spDustForce:	
			spDustForce.setSelection(0);
			break;
		case R.id.spMopForce:	
			spMopForce.setSelection(0);
			break;
		default:
			break;
		}
	}

	/**
	 * Maps positions 0, 1 and 2 of message 71 to a single byte of the same value. Any other type
	 * or position returns null.
	 */
	public ACDeviceMsg getACDeviceMsg(int TYPE, int choice) {
		ACDeviceMsg deviceMsg = null;
			switch (TYPE) {
			case 71:
				switch (choice) {
				case 0:
					deviceMsg = new ACDeviceMsg(71, new byte[] { 0 });
					break;
				case 1:
					deviceMsg = new ACDeviceMsg(71, new byte[] { 1 });
					break;
				case 2:
					deviceMsg = new ACDeviceMsg(71, new byte[] { 2 });
					break;
				default:
					break;
				}
				break;
			default:
				break;
		}
		return deviceMsg;
	}
	
	/**
	 * Positions 0 and 1 both give byte 0 and position 2 gives byte 1. Example: dust 2 and mop 1
	 * give {1, 0}. Any other position leaves the byte at 0, and any type still yields a message
	 * 72.
	 */
	public ACDeviceMsg getACDeviceMsg_(int TYPE, int choice1, int choice2) {
		byte req[] = new byte[2];
		switch (TYPE) {
		case 72:
			switch (choice1) {
			case 0:
				req[0] = 0;
				break;
			case 1:
				req[0] = 0;
				break;
			case 2:
				req[0] = 1;
				break;
			default:
				break;
			}	
			switch (choice2) {
			case 0:
				req[1] = 0;
				break;
			case 1:
				req[1] = 0;
				break;
			case 2:
				req[1] = 1;
				break;
			default:
				break;
			}	
			break;
		default:
			break;
		}
		return new ACDeviceMsg(72, req);
	}


}
