/*
 * Pedometer screen with two pages for one terminal: today's hourly steps and a seven-day daily
 * summary. onCreate fixes out-of-range height and weight, builds the pages, and queues two
 * messages. Message 0 fills the pages from CacheDao, and message 1 fetches fresh data and
 * reschedules itself every 60 seconds. Successful 1055 and 1056 replies update the pages and
 * overwrite the cache. If the profile was changed, onResume asks the user to confirm height and
 * weight and sends the whole profile back, and the 1037 reply shows the outcome.
 */
package com.selravan.kidsys.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.db.CacheDao;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.NetworkHelper;
import com.selravan.kidsys.extra.ResultHandler;
import com.selravan.kidsys.extra.TerminalUtils;
import com.selravan.kidsys.extra.ToastUtil;
import com.selravan.kidsys.extra.chooseterminalgallery.TerminalIcons;
import com.selravan.kidsys.extra.dialog.HeightWeightDialog;
import com.selravan.kidsys.extra.net.QueryStepDayListParams;
import com.selravan.kidsys.extra.net.QueryStepDayListResult;
import com.selravan.kidsys.extra.net.QueryStepHourListParams;
import com.selravan.kidsys.extra.net.QueryStepHourListResult;
import com.selravan.kidsys.extra.net.QueryUserTerminalInfoResult;
import com.selravan.kidsys.extra.net.UpdateUserTerminalInfoParams;
import com.selravan.kidsys.extra.pedometer.BasePage;
import com.selravan.kidsys.extra.pedometer.MyViewPager;
import com.selravan.kidsys.extra.pedometer.PedometerAdapter;
import com.selravan.kidsys.extra.pedometer.StatisticsPage;
import com.selravan.kidsys.extra.pedometer.StepCountPager;
import com.selravan.kidsys.viewpagerindicator.CirclePageIndicator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PedometerActivity extends AutoLoginActivity implements
		OnClickListener {
	private ImageView terminalIcon;
	private TextView terminalName;
	/**
	 * Never read.
	 */
	private int startPage = 2;
	/**
	 * Index 0 is the StepCountPager and 1 the StatisticsPage; the handler casts by index, so this
	 * order must hold.
	 */
	private ArrayList<BasePage> pages;
	private String terminalId;
	private String userTerminalId;
	/**
	 * The cached object is edited in place by the clamping in onCreate and by the dialog.
	 */
	private QueryUserTerminalInfoResult userInfo;
	/**
	 * Set when onCreate replaced a height or weight, so onResume asks the user once to confirm the
	 * values.
	 */
	private boolean profileChanged;

	private ResultHandler handler = new ResultHandler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Shows cached data at once, before the network replies arrive.
				QueryStepHourListResult hourListResult = CacheDao
						.queryStepHourList(PedometerActivity.this,
								GlobalState.userId, terminalId);
				( (StepCountPager) pages.get(0) ).bindHourlyData(hourListResult);
				QueryStepDayListResult dayListResult = CacheDao.queryDayList(
						PedometerActivity.this, GlobalState.userId,
						terminalId);
				( (StatisticsPage) pages.get(1) ).showStepData(dayListResult);
				break;
			case 1:
				loadStepData();
				// Each run queues the next one, giving a refresh every 60000 ms.
				handler.sendEmptyMessageDelayed(1, 60000);
				break;
			case 1055:
				String hourResult = (String) msg.obj;
				if (hourResult != null) {
					int retCode = NetworkHelper.getResultCode(hourResult);
					if (retCode == 0) {
						QueryStepHourListResult hourStepResult = NetworkHelper
								.parseResult(QueryStepHourListResult.class,
										hourResult);
						( (StepCountPager) pages.get(0) ).bindHourlyData(hourStepResult);
						// The raw JSON is cached only after a zero result code, so message 0
						// replays the last good reply.
						CacheDao.saveStepHourList(PedometerActivity.this,
								GlobalState.userId, terminalId, hourResult);
					}
				}
				break;
			case 1056:
				String dayResult = (String) msg.obj;
				if (dayResult != null) {
					int retCode = NetworkHelper.getResultCode(dayResult);
					if (retCode == 0) {
						QueryStepDayListResult dayStepResult = NetworkHelper
								.parseResult(QueryStepDayListResult.class,
										dayResult);
						( (StatisticsPage) pages.get(1) ).showStepData(dayStepResult);
						CacheDao.saveDayList(PedometerActivity.this,
								GlobalState.userId, terminalId, dayResult);
					}
				}
				break;
			case 1037:
				String updateResult = (String) msg.obj;
				if (updateResult != null) {
					int retCode = NetworkHelper.getResultCode(updateResult);
					if (retCode == 0) {
						ToastUtil.showShort(getApplicationContext(),
								getString(R.string.info_update_success));
					}
				} else {
					ToastUtil.showShort(getApplicationContext(),
							getString(R.string.app_no_connection));
				}
				break;
			}
		}
	};

	private void loadStepData() {
		// Both ranges end at today 23:59:59; the hourly range starts at today 00:00:00.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		StringBuilder sb = new StringBuilder();
		String startTime = sb.append(today).append(" 00:00:00").toString();
		sb.setLength(0);
		String endTime = sb.append(today).append(" 23:59:59").toString();
		QueryStepHourListParams params = new QueryStepHourListParams(
				GlobalState.userKey, terminalId, startTime, endTime);
		NetworkHelper.requestIfEnabled(handler, params, this);
		String firstDay = new SimpleDateFormat("yyyy-MM-dd")
				.format(new Date(System.currentTimeMillis() - 6 * 24 * 3600
						* 1000));
		sb.setLength(0);
		startTime = sb.append(firstDay).append(" 00:00:00").toString();
		QueryStepDayListParams dayParams = new QueryStepDayListParams(
				GlobalState.userKey, terminalId, startTime, endTime);
		NetworkHelper.requestIfEnabled(handler, dayParams, this);
	}

	private void showTerminalInfo() {
		terminalName.setText(TerminalUtils.terminalName(terminalId));
		Bitmap terminalBitmap = TerminalIcons.loadIcon(this, userTerminalId,
				TerminalUtils.terminalGender(terminalId));
		terminalIcon.setImageBitmap(terminalBitmap);
	}

	private void initViews() {
		findViewById(R.id.title_bar_left_iv).setOnClickListener(this);
		terminalIcon = (ImageView) findViewById(R.id.title_bar_terminal_icon_iv);
		terminalName = (TextView) findViewById(R.id.title_bar_terminal_name_tv);
		terminalName.setVisibility(View.VISIBLE);
		terminalIcon.setVisibility(View.VISIBLE);
		findViewById(R.id.map_back_iv).setOnClickListener(this);
		final TextView titleTv = ( (TextView) findViewById(R.id.title_bar_title_tv) );
		titleTv.setText(getString(R.string.pedometer));
		titleTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// ViewPager
		final MyViewPager pager = ( (MyViewPager) findViewById(R.id.pager) );
		final CirclePageIndicator indicator = ( (CirclePageIndicator) findViewById(R.id.indicator) );
		pages = new ArrayList<BasePage>();
		// Receives the already clamped weight and height, so initViews must run after the clamping
		// in onCreate.
		StepCountPager stepCountPager = new StepCountPager(this,
				userInfo.weight, userInfo.height);
		pages.add(stepCountPager);
		StatisticsPage statisticsPage = new StatisticsPage(this);
		pages.add(statisticsPage);
		pager.setAdapter(new PedometerAdapter(pages));
		indicator.setViewPager(pager);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_bar_left_iv:
		case R.id.map_back_iv:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pedometer);
		terminalId = getIntent().getStringExtra("terminalid");
		userTerminalId = getIntent().getStringExtra("userterminalid");
		userInfo = GlobalState.userTerminalInfoCache.get(terminalId);
		// A height of 0 becomes 140; anything else is clamped to 30..200, so 20 becomes 30 and 250
		// becomes 200. A weight of 0 becomes 40; anything else is clamped to 5..185, so 3 becomes
		// 5 and 200 becomes 185.
		if (userInfo.height == 0) {
			userInfo.height = 140;
			profileChanged = true;
		} else if (userInfo.height < 30) {
			userInfo.height = 30;
			profileChanged = true;
		} else if (userInfo.height > 200) {
			userInfo.height = 200;
			profileChanged = true;
		}
		if (userInfo.weight == 0) {
			userInfo.weight = 40;
			profileChanged = true;
		} else if (userInfo.weight < 5) {
			userInfo.weight = 5;
			profileChanged = true;
		} else if (userInfo.weight > 185) {
			userInfo.weight = 185;
			profileChanged = true;
		}
		initViews();
		showTerminalInfo();
		// Both are queued with no delay, so the cached display (0) runs before the first fetch
		// (1), and both run after onCreate returns.
		handler.sendEmptyMessageDelayed(0, 0);
		handler.sendEmptyMessageDelayed(1, 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.cancelled = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (profileChanged) {
			// Cleared before the dialog is built, so returning to the screen does not prompt
			// again.
			profileChanged = false;
			HeightWeightDialog dialog = new HeightWeightDialog(this,
					userInfo.height, userInfo.weight,
					new HeightWeightDialog.OnHeightWeightListener() {

						@Override
						public void onConfirm(int height, int weight) {
							userInfo.weight = weight;
							userInfo.height = height;
							( (StepCountPager) pages.get(0) ).updateMetrics(height, weight);
							// Sends every profile field, with the confirmed height and weight,
							// keyed by userTerminalId.
							UpdateUserTerminalInfoParams params = new UpdateUserTerminalInfoParams(
									GlobalState.userKey,
									userTerminalId, userInfo.birthday,
									userInfo.grade, userInfo.mobile,
									userInfo.name, userInfo.relation,
									userInfo.height, userInfo.weight,
									userInfo.gender, userInfo.areacode);
							NetworkHelper.requestIfEnabled(handler, params,
									getApplicationContext());
						}
					});
			dialog.show();
		}
	}
}
