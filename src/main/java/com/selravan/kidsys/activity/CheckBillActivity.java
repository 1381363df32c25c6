/*
 * Lets the user ask a watch for its call-charge or data-usage bill and lists each bill that comes
 * back, with one list per kind. onCreate reads the terminal id and phone from the launching
 * intent, then builds the title bar and the list. A button press sends the check command through
 * pollHandler, which handles message 1077 as the command reply and then polls on channel 1 or 2
 * every 10 seconds. Message 1078 carries the bill text. billType, callPolling and dataPolling are
 * shared between the button clicks and the handler.
 */
package com.selravan.kidsys.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.NetworkHelper;
import com.selravan.kidsys.extra.ResultHandler;
import com.selravan.kidsys.extra.TerminalUtils;
import com.selravan.kidsys.extra.ToastUtil;
import com.selravan.kidsys.extra.chooseterminalgallery.TerminalIcons;
import com.selravan.kidsys.extra.net.GetBillcmdingParams;
import com.selravan.kidsys.extra.net.GetCheckBillCmdParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Because it extends AutoLoginActivity, a state restore refills GlobalState's session from
 * ConfigPrefs and starts MyMainActivity instead of staying on this screen.
 */
public class CheckBillActivity extends AutoLoginActivity implements View.OnClickListener {

	/**
	 * Both come from the launching intent and stay null if the extra is absent; terminalId goes
	 * into every request and into the title bar lookups.
	 */
	private String terminalId;
	private String phone;
	private TextView titleText;
	private ImageView leftIcon;
	private TextView terminalNameText;
	private ImageView terminalIcon;
	private ListView billListView;
	private LinearLayout headerView;
	private TextView currentTimeText;
	private Button callBillButton;
	private Button dataBillButton;
	/**
	 * Kind of the latest query; every reply is filed under, and polled on the channel of, whatever
	 * kind was last asked.
	 */
	private int billType;
	/**
	 * Each kind keeps its own list, which grows by one per received bill; callBills is the list
	 * shown at start.
	 */
	private List<String> callBills = new ArrayList<String>();
	private List<String> dataBills = new ArrayList<String>();
	/**
	 * True from a successful command reply until that kind's bill arrives or the other kind is
	 * asked; while true, the matching button does nothing.
	 */
	private boolean callPolling = false;
	private boolean dataPolling = false;

	private void initBillList() {
		callBillButton = (Button) findViewById(R.id.bill_hbt);
		dataBillButton = (Button) findViewById(R.id.bill_lbt);
		callBillButton.setOnClickListener(this);
		dataBillButton.setOnClickListener(this);
		billListView = (ListView) findViewById(R.id.checkbill_listview);
		// Inflated with no parent and added before showBills sets the first adapter, since
		// ListView on older platforms rejects a header added after an adapter.
		headerView = (LinearLayout) LayoutInflater.from(CheckBillActivity.this).inflate(R.layout.checkbill_header, null);
		currentTimeText = (TextView) headerView.findViewById(R.id.current_time);
		billListView.addHeaderView(headerView);
		showBills(callBills);
		// The header shows today's date with a trailing space, followed by the full weekday name,
		// both in the default locale.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd ");
		Date currentTime = new Date();
		SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEEEE");
		String curTime = sdf.format(currentTime) + weekdayFormat.format(currentTime);
		currentTimeText.setText(curTime);
	}

	private void initTitleBar() {
		titleText = (TextView) findViewById(R.id.title_bar_title_tv);
		leftIcon = (ImageView) findViewById(R.id.title_bar_left_iv);
		terminalNameText = (TextView) findViewById(R.id.title_bar_terminal_name_tv);
		terminalIcon = (ImageView) findViewById(R.id.title_bar_terminal_icon_iv);
		leftIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		titleText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleText.setText(R.string.check_bill);
		terminalNameText.setVisibility(View.VISIBLE);
		terminalNameText.setText(TerminalUtils.terminalName(terminalId));
		terminalIcon.setVisibility(View.VISIBLE);
		Bitmap icon = TerminalIcons.loadIcon(this, TerminalUtils.userTerminalIdOf(terminalId),
				TerminalUtils.terminalGender(terminalId));
		terminalIcon.setImageBitmap(icon);
	}

	/**
	 * A new ArrayAdapter wraps the given list on every call, so a kind switch or a new bill is
	 * shown by replacing the adapter rather than notifying it.
	 */
	private void showBills(List<String> bills) {
		billListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, bills));
	}

	private ResultHandler pollHandler = new ResultHandler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Message 1 (call charges) or 2 (data) asks for the bill every 10 seconds until it comes.
			case 1:
			case 2:
				// Each poll reuses pollHandler for its reply and queues the next poll right away,
				// so polling goes on until a reply with a bill removes the pending message.
				NetworkHelper.requestIfEnabled(pollHandler, new GetBillcmdingParams(GlobalState.userKey,
						GlobalState.userId, terminalId), CheckBillActivity.this);
				sendEmptyMessageDelayed(msg.what, 10 * 1000);
				break;
			case 1077:
				String result = (String) msg.obj;
				if (result != null) {
					int resCode = NetworkHelper.getResultCode(result);
					if (resCode == 0) {
						// After a successful reply, polling starts every 10 seconds on the channel
						// (1 or 2) of the kind asked. Removing the pending message first keeps at
						// most one in the queue.
						if (billType == 0) {
							callPolling = true;
							pollHandler.removeMessages(1);
							pollHandler.sendEmptyMessageDelayed(1, 10 * 1000L);
						} else {
							dataPolling = true;
							pollHandler.removeMessages(2);
							pollHandler.sendEmptyMessageDelayed(2, 10 * 1000L);
						}
					} else {

						ToastUtil.showShort(getApplicationContext(), "网络连接失败");
					}
				}
				break;
			case 1078:
				result = (String) msg.obj;
				// A null or nonzero-coded reply only shows a toast; any pending poll stays queued.
				if (result == null || NetworkHelper.getResultCode(result) != 0) {
					ToastUtil.showShort(getApplicationContext(), "网络连接失败");
					break;
				}
				// An empty text means the watch has not reported yet; once the bill has come it is
				// listed under its kind and that kind's polling stops.
				String bill = NetworkHelper.parseResult(String.class, result);
				if (!bill.isEmpty()) {
					List<String> bills = billType == 0 ? callBills : dataBills;
					bills.add(bill);
					showBills(bills);
					if (billType == 0) {
						callPolling = false;
						removeMessages(1);
					} else {
						dataPolling = false;
						removeMessages(2);
					}
				}
				break;
			default:
				break;
			}

		}

	};

	/**
	 * billType and phone are sent with the command, so billType must be set before this call, as
	 * onClick does.
	 */
	private void sendCheckBill() {
		NetworkHelper.requestIfEnabled(pollHandler, new GetCheckBillCmdParams(GlobalState.userKey,
				GlobalState.userId, terminalId, phone, billType), this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bill_hbt:
			// A query is ignored while that kind is already polling. billType 0 means call charges
			// and 1 means data usage. A getbill answer carries no kind, so asking one kind ends
			// the other kind's polling.
			if (!callPolling) {
				billType = 0;
				dataPolling = false;
				pollHandler.removeMessages(2);
				sendCheckBill();
				ToastUtil.showShort(CheckBillActivity.this, "查询话费信息已发出");
			}
			break;
			
		case R.id.bill_lbt:
			if (!dataPolling) {
				billType = 1;
				callPolling = false;
				pollHandler.removeMessages(1);
				sendCheckBill();
				ToastUtil.showShort(CheckBillActivity.this, "查询流量信息已发出");
			}
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The layout is set before the init methods look up views in it, and terminalId is read
		// before initTitleBar, which uses it.
		setContentView(R.layout.checkbill_activity);
		Intent intent = getIntent();
		terminalId = intent.getStringExtra("terminalid");
		phone = intent.getStringExtra("phone");
		initTitleBar();
		initBillList();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Polling stops and replies that arrive after the screen is gone are dropped.
		pollHandler.cancelled = true;
		pollHandler.removeCallbacksAndMessages(null);
	}
}
