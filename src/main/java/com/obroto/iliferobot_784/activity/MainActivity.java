/*
 * Hosts two tab fragments in one container and switches between them by hiding one and showing the
 * other, so each keeps its state. When the device fragment reports a new device list, every device
 * gets an update check. Once every check of the current round has answered, a count badge is set
 * and, the first time only, the update popup opens. The popup is built on its first show. It holds
 * a list backed by the shared devNeedUpdate list and a three-page guide with dot indicators. The
 * activity also binds devices from scanned share codes and needs a second back press to exit.
 */
package com.obroto.iliferobot_784.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACException;
import com.bradalin.service.ACOTACheckInfo;
import com.bradalin.service.ACOTAUpgradeInfo;
import com.bradalin.service.ACUserDevice;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.obroto.iliferobot_784.R;
import com.obroto.iliferobot_784.adapter.UpdateListAdapter;
import com.obroto.iliferobot_784.base.BaseActivity;
import com.obroto.iliferobot_784.fragment.DeviceFragment;
import com.obroto.iliferobot_784.fragment.PersonalFragment;
import com.obroto.iliferobot_784.utils.DisplayUtil;
import com.obroto.iliferobot_784.utils.MyLog;
import com.obroto.iliferobot_784.utils.SpUtils;
import com.obroto.iliferobot_784.utils.ToastUtils;
import com.obroto.iliferobot_784.utils.WifiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends BaseActivity implements View.OnClickListener {

	public static final String DEV_FRAGMENT_TAG = "DeviceFragment";
	public static final String PER_FRAGMENT_TAG = "PersonalFragment";
	private final String TAG = MainActivity.class.getSimpleName();
	private RelativeLayout rl_device;
	private RelativeLayout rl_personal;
	private ImageView image_device;
	private ImageView image_personal;
	private TextView tv_device;
	private TextView tv_point;
	private TextView tv_personal;
	private TextView tv_title;	
	/**
	 * Set after the first automatic popup, so later rounds with updates only refresh the badge and
	 * the user opens the popup by tapping.
	 */
	public boolean isAutoShowed;
	private TextView tv1;
	private TextView tv2;
	private TextView tv3;
	private List<View> viewList;
	/**
	 * Stays 0 until the window first gains focus, and that zero is what lets onWindowFocusChanged
	 * measure only once.
	 */
	private int screenWidth;
	private View view1;
	private View view2;
	private View view3;
	private UpdateListAdapter adapter;
	private Context context;
	private DeviceFragment deviceFragment;
	private ImageView image_add;
	private ImageView image_news;
	private LinearLayout ll_nav;
	/**
	 * Resource id of the selected tab; -1 only until initView sets it to the device tab.
	 */
	private int current = -1;
	/**
	 * Time of the last back press that showed the exit hint. Starting at 0 means the first press
	 * always shows the hint.
	 */
	private long exitTime = 0;
	private PersonalFragment personalFragment;
	private RecyclerView recyclerView;
	private LayoutInflater inflater;
	/**
	 * This same list instance is handed to UpdateListAdapter, so it must be cleared and filled in
	 * place, never replaced.
	 */
	private List<ACUserDevice> devNeedUpdate;
	// Answers to the current OTA checks, which come back in any order.
	private int otaAnswers;
	// Counts the device list changes, so an answer for an earlier list is told apart.
	private int otaRound;
	private List<ACUserDevice> myDevices;
	private int statusBarHeight;
	private PopupWindow updatePop;
	private ViewPager viewPager;
	private FragmentManager fm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.activity_main);
		initView();
		initFragment();		
	}

	@Override
	protected void onResume() {	
		super.onResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus && screenWidth == 0){

			DisplayMetrics dm = getResources().getDisplayMetrics(); 
			screenWidth = dm.widthPixels - 60;
			// May still be 0 if the platform dimension is not found; showUpdatePop falls back for
			// that case.
			statusBarHeight = getStatusBarHeight();
			MyLog.e(TAG, "onWindowFocusChanged screenWidth = " + screenWidth + " statusBarHeight = " +statusBarHeight);
		}
	}

	public void judgeIsFirst() {
		// Only ever turns the stored flag from false to true; nothing is returned to the caller.
		boolean isFirst = SpUtils.getBoolean(context, "isFirst");
		if(!isFirst){
			SpUtils.saveBoolean(context, "isFirst", true);
		}
	}
	
	private void initFragment(){
		deviceFragment = new DeviceFragment();
		personalFragment = new PersonalFragment();				
		fm =	getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Both fragments are added up front under their tags and then only toggled with hide/show
		// by transformUi.
		ft.add(R.id.container, deviceFragment, DEV_FRAGMENT_TAG);
		ft.add(R.id.container, personalFragment, PER_FRAGMENT_TAG);
		ft.hide(personalFragment)
		.show(deviceFragment)
		.commit();
		
		deviceFragment.setDeviceChangeListener(new DeviceFragment.DeviceListener() {
			
			@Override
			public void deviceListChange(List<ACUserDevice> devices) {
				// Clearing the results and bumping otaRound before any check starts makes
				// callbacks for the previous list drop themselves. Example: a list of 3 starts
				// round 1; a list of 2 arriving earlier than all three answers starts round 2, and
				// late round-1 answers return early.
				myDevices.clear();
				devNeedUpdate.clear();
				otaAnswers = 0;
				otaRound++;
				myDevices.addAll(devices);
				// An empty list starts no checks, so answered() never runs, and the badge has to
				// be hidden here.
				if(devices.size() == 0){
					tv_point.setVisibility(View.GONE);
				} else {
					for(int i = 0; i < devices.size(); i++){
						checkOtaUpdate(devices, i);
					}					
				}
			}
		});

	}
	
	
	private void initView() {
		context = this;
		inflater = LayoutInflater.from(context);
		devNeedUpdate = new ArrayList<ACUserDevice>();
		myDevices = new ArrayList<ACUserDevice>();
		viewList = new ArrayList<View>();
		rl_device = (RelativeLayout) findViewById(R.id.rl_device);
		rl_personal = (RelativeLayout) findViewById(R.id.rl_personal);
		image_device = (ImageView) findViewById(R.id.image_device);
		image_personal = (ImageView) findViewById(R.id.image_personal);
		image_add = (ImageView) findViewById(R.id.image_add);
		image_news = (ImageView) findViewById(R.id.image_news);
		tv_device = (TextView) findViewById(R.id.tv_device);
		tv_personal = (TextView) findViewById(R.id.tv_personal);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_point = (TextView) findViewById(R.id.tv_point);
		rl_personal.setOnClickListener(this);
		rl_device.setOnClickListener(this);
		image_add.setOnClickListener(this);
		image_news.setOnClickListener(this);
		image_device.setSelected(true);
		tv_device.setSelected(true);
		current = R.id.rl_device;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_device:
			transformUi(R.id.rl_device);
			break;
		case R.id.rl_personal:
			transformUi(R.id.rl_personal);
			break;
		case R.id.image_add:
			// Not logged in goes to login. Otherwise, with Wi-Fi connected the user goes to
			// SelectActivity_, and without it to WifiActivity.
			if(!AC.accountMgr().isLogin()){
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);				
			} else {

				if(WifiUtils.isWifiConnected(context)){
					Intent intent = new Intent(this, SelectActivity_.class);
					startActivity(intent);					
				} else {
					Intent intent = new Intent(this, WifiActivity.class);
					startActivity(intent);	
				}
			}				
			break;		
		case R.id.image_news:
			showUpdatePop();
		default:
			break;
		}
	}

	/**
	 * The badge and the automatic popup are evaluated once every device's check has answered,
	 * whether it succeeds or fails; answers to the checks of an earlier device list are dropped.
	 */
	public void checkOtaUpdate(final List<ACUserDevice> devices, final  int position) {
		// Captures the round at call time, so each callback can compare it against the current
		// round.
		final int round = otaRound;
		AC.otaMgr().checkUpdate(devices.get(position).getSubDomain(), new ACOTACheckInfo(devices.get(position).getDeviceId(),2), new PayloadCallback<ACOTAUpgradeInfo>() {
			
			@Override
			public void success(ACOTAUpgradeInfo otaInfo) {
				// A result counts only if its round is still the current one.
				if(round == otaRound && otaInfo.isUpdate()){
					devNeedUpdate.add(devices.get(position));
				}
				answered();
			}
			
			@Override
			public void error(ACException e) {
				answered();
			}

			private void answered() {
				if (round != otaRound) {
					return;
				}
				// Pre-increment makes the last of n answers do the evaluation. With n = 3, answers
				// one and two do nothing and the third sets the badge. Errors also count, so one
				// failed check cannot hold the badge back.
				if((++otaAnswers == devices.size())){
					if(devNeedUpdate.size() > 0){
						tv_point.setVisibility(View.VISIBLE);
						tv_point.setText(String.valueOf(devNeedUpdate.size()));
						if(!isAutoShowed){
							showUpdatePop();
							isAutoShowed = true;
						}				
					} else {
						tv_point.setVisibility(View.GONE);
					}
				}
			}
		});
	}

	/**
	 * 显示菜单
	 */
	public void showUpdatePop() {

		// The popup and its views are built once; later calls reuse them and only change which
		// part is visible.
		if (updatePop == null) {
			// 一个自定义的布局，作为显示的内容
			View contentView = LayoutInflater.from(context).inflate(
					R.layout.layout_popup_update, null);
			int width = ViewGroup.LayoutParams.MATCH_PARENT;
			int height = DisplayUtil.dip2px(context, 300);
			updatePop = new PopupWindow(contentView, width, height);
			// 设置一个透明的背景，不然无法实现点击弹框外，弹框消失
			updatePop.setBackgroundDrawable(new BitmapDrawable());

			// 设置好参数之后再show
			initMenuView(contentView);

			// 设置触摸外面时消失
			updatePop.setOutsideTouchable(true);
			// Focusable so the popup takes touches and the back key while open.
			updatePop.setFocusable(true);
			updatePop.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					// Resets to the list view and the first guide page so the next opening starts
					// clean.
					recyclerView.setVisibility(View.VISIBLE);
					ll_nav.setVisibility(View.GONE);
					viewPager.setVisibility(View.GONE);
					viewPager.setCurrentItem(0);
				}
			});
		}
		// With pending updates the list is shown. With none, the guide pager and its dots are
		// shown directly.
		if(devNeedUpdate.size() > 0){
			recyclerView.setVisibility(View.VISIBLE);
		} else {
			recyclerView.setVisibility(View.GONE);
			viewPager.setVisibility(View.VISIBLE);
			ll_nav.setVisibility(View.VISIBLE);
		}
		// Only refreshes and shows when not already open; a call while it is open just switches
		// the visible part.
		if (!updatePop.isShowing()){
			adapter.notifyDataSetChanged();
			// 0 means the height was never measured or not found, so a fixed fallback is used.
			if(statusBarHeight == 0){
				statusBarHeight = 75;
			}
			// Anchored at the top-left of the window, 30 px in and 115 px below the status bar
			// height.
			updatePop.showAtLocation(image_news, Gravity.START
					| Gravity.TOP, 30, statusBarHeight + 115);
		}
	}

	public void initMenuView(View contentView) {
		recyclerView = (RecyclerView) contentView.findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		// The adapter reads devNeedUpdate directly, which is why showUpdatePop only needs
		// notifyDataSetChanged.
		adapter = new UpdateListAdapter(context, devNeedUpdate);
		recyclerView.setAdapter(adapter);
		adapter.setOnClickListener(new UpdateListAdapter.OnClickListener() {
			
			@Override
			public void onContentClick(int position) {
				// Tapping a device row swaps the list for the guide pager.
				recyclerView.setVisibility(View.GONE);
				viewPager.setVisibility(View.VISIBLE);
				ll_nav.setVisibility(View.VISIBLE);
			}
		});
		ll_nav = (LinearLayout) contentView.findViewById(R.id.ll_nav);
		viewPager = (ViewPager) contentView.findViewById(R.id.viewPager);
		view1 = inflater.inflate(R.layout.view1,  null);
		view2 = inflater.inflate(R.layout.view2,  null);
		view3 = inflater.inflate(R.layout.view3,  null);
		setIcon(view3);
		// The dots come from the popup layout, not from the page views.
		tv1 = (TextView) contentView.findViewById(R.id.tv1);
		tv2 = (TextView) contentView.findViewById(R.id.tv2);
		tv3 = (TextView) contentView.findViewById(R.id.tv3);
		// Pages are appended, so this must run only once, as it does from the first showUpdatePop,
		// to keep three pages.
		viewList.add(view1);
		viewList.add(view2);
		viewList.add(view3);
		viewPager.setAdapter(new MyPageAdapter());
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				showNav(position);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
	}
	
	public void setIcon(View view){
		// The translated text differs per language, so the index of the character replaced by the
		// settings icon depends on the language; 10 is used for any other language.
		String language = Locale.getDefault().getLanguage();
		int start;
		if(language.equals("de")){
			start = 20;
		} else if (language.equals("cs")){
			start = 16;
		} else if (language.equals("es")){
			start = 17;
		} else if (language.equals("fr")){
			start = 24;
		} else if (language.equals("it")){
			start = 17;
		} else if(language.equals("nl")){
			start = 12;
		} else if(language.equals("pl")){
			start = 12;
		} else if(language.equals("pt")){
			start = 14;
		} else{
			start = 10;
		}
		// This local tv3 is found in the page view passed in and shadows the dot field of the same
		// name.
		TextView tv3 = (TextView) view.findViewById(R.id.tv3);
		SpannableString spannableString = new SpannableString(getString(R.string.view3_text_3));
		Drawable drawable= getResources().getDrawable(R.drawable.icon_setting);
		drawable.setBounds(0, 0,drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		ImageSpan span = new ImageSpan(drawable,ImageSpan.ALIGN_BASELINE);
		// The span covers the one character at start. The translated string must be longer than
		// start, or setSpan throws.
		spannableString.setSpan(span,start,start+1,Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		tv3.setText(spannableString);
	}
	
	/**
	 * Pages are the prebuilt views themselves, so the item object is the view and isViewFromObject
	 * is an identity check.
	 */
	public class MyPageAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return viewList.size();
		}

		@Override
		public boolean isViewFromObject(View view,  Object object) {
			return view == object;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			// Removes the same view that instantiateItem added for that position.
			container.removeView(viewList.get(position));
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(viewList.get(position));
			return viewList.get(position);
		}
	}
	
	public void showNav(int position){
		// All dots are cleared first, then the selected one is darkened; any position from 2 up
		// marks the third dot.
		tv1.setBackgroundResource(R.drawable.dian_bai);
		tv2.setBackgroundResource(R.drawable.dian_bai);
		tv3.setBackgroundResource(R.drawable.dian_bai);
		if(position == 0 ){
			tv1.setBackgroundResource(R.drawable.dian_hei);
		} else if (position == 1){
			tv2.setBackgroundResource(R.drawable.dian_hei);
		} else {
			tv3.setBackgroundResource(R.drawable.dian_hei);
		}
	}


	public void transformUi(int res){
		FragmentTransaction ft = fm.beginTransaction();
		Fragment from, to;
		// Tapping the tab that is already selected does nothing, and the transaction is never
		// committed.
		if(res != current){
			// The flags are taken from the old tab and simply toggled, which assumes exactly two
			// tabs. Example: from device to personal, the personal tab is selected, the title
			// shows the personal center, the add button hides, and the device fragment is hidden.
			boolean isCurrentDevice = (current == R.id.rl_device);
			image_device.setSelected(!isCurrentDevice);
			image_personal.setSelected(isCurrentDevice);
			tv_device.setSelected(!isCurrentDevice);
			tv_personal.setSelected(isCurrentDevice);
			tv_title.setText(isCurrentDevice ? getString(R.string.main_aty_per_center) : getString(R.string.main_aty_my_dev));
			image_add.setVisibility(isCurrentDevice ? View.GONE : View.VISIBLE);
			current = res;
			from = isCurrentDevice ? deviceFragment : personalFragment;
			to = isCurrentDevice ? personalFragment : deviceFragment;
			ft.hide(from).show(to);
			ft.commit();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// parseActivityResult gives null for requests that are not a scan, and those go on to
		// super. A cancelled scan has empty contents and is ignored.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		if(scanResult != null){
			String shareCode = scanResult.getContents();
			if(!TextUtils.isEmpty(shareCode))
				bindDevice(shareCode);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	public void bindDevice(String shareCode){
		// The outcome is only reported with a toast; no list is refreshed here.
		AC.bindMgr().bindDeviceWithShareCode(shareCode, new PayloadCallback<ACUserDevice>() {

			@Override
			public void success(ACUserDevice userDevice) {
				ToastUtils.showToast(context, getString(R.string.add_aty_bind_suc));
			}

			@Override
			public void error(ACException e) {
				ToastUtils.showToast(context, getString(R.string.main_aty_bind_fail));
			}
		});	
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// A second back press within 2000 ms exits. Example: a hint at t, then a press at
			// t+1500 finishes the activity, while a press at t+2500 shows the hint again and
			// restarts the window.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				ToastUtils.showToast(context, getString(R.string.main_aty_press_exit));
				exitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode,event);
	}

	public int getStatusBarHeight(){
		int result = 0; 
		// Looks up the platform dimension by name and returns 0 when no such resource exists.
		int resourceId = getResources().getIdentifier("status_bar_height",  "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		} 
		return result;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

	}

}
