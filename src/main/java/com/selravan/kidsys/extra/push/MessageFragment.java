/*
 * Shows the hosting SecurityActivity's push messages in a pull-to-refresh list and inserts a date
 * header row (type 8) wherever the day changes. It also opens a detail screen for fence, SOS and
 * type 9 messages, confirms and performs deletions from a long-press dialog, and sends accept or
 * reject answers for follow requests (type 2). Network replies arrive on one shared handler under
 * codes 1035 and 1045. They depend on fields set just before each request: selectedItem,
 * lastAnswer and pendingDelete. The list state lives in items and dateHeaderPositions, which
 * rebuildItems must fill before the adapter is notified.
 */
package com.selravan.kidsys.extra.push;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.activity.PushMsgDetailActivity;
import com.selravan.kidsys.activity.SecurityActivity;
import com.selravan.kidsys.activity.SecurityActivity.MessageItem;
import com.selravan.kidsys.extra.DensityUtil;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.ResultHandler;
import com.selravan.kidsys.extra.NetworkHelper;
import com.selravan.kidsys.extra.ToastUtil;
import com.selravan.kidsys.extra.net.AuthPhoneParams;
import com.selravan.kidsys.extra.net.DeleteOwnerLogParams;
import com.selravan.kidsys.extra.view.PullRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Every activity call casts getActivity() to SecurityActivity, so the fragment only works inside
 * that activity.
 */
public class MessageFragment extends Fragment {

	/**
	 * Created in onCreateView, so it is null before then; updateMessages checks for that.
	 */
	private PullRefreshListView listView;

	/**
	 * The ispass value (1 accept, 0 reject) of the latest answer, reported back to the activity
	 * when the server replies with code 0.
	 */
	private int lastAnswer;

	private MessageAdapter adapter;

	/**
	 * The type 2 message whose server-side log deletion is in flight; a second such deletion
	 * before the reply replaces it.
	 */
	private MessageItem pendingDelete;

	/**
	 * Adapter rows: messages mixed with type 8 header rows. The list listeners read
	 * items.get(position - 1), so list positions run one ahead of these indexes.
	 */
	private List<MessageItem> items = new ArrayList<MessageItem>();

	/**
	 * Indexes in items of the last message of each day; getView hides the divider on those rows.
	 */
	private List<Integer> dateHeaderPositions = new ArrayList<Integer>();

	private MessageItem selectedItem;

	/**
	 * Receives code 1 from the refresh callback, and codes 1035 and 1045 from
	 * NetworkHelper.requestOnline replies.
	 */
	private ResultHandler handler = new ResultHandler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 下拉刷新完成之后的回调
				// Month-day hour:minute:second stamp appended to the refresh_time text.
				SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss");
				String time = getString(R.string.refresh_time)
						+ format.format(new Date());
				listView.finishRefresh(time);
				break;
			// Reply to answerFollowRequest. A null result leaves the status untouched. Code 0
			// stores lastAnswer, code 7 shows a timeout toast and stores 3, and any other code
			// stores 3 without a toast.
			case 1035:
				((SecurityActivity) getActivity()).dismissWaitDialog();
				String result = (String) msg.obj;
				if (result != null) {
					switch (NetworkHelper.getResultCode(result)) {
					case 0:
						ToastUtil.showShort(getActivity(), "操作成功");
						((SecurityActivity) getActivity()).updateAuthStatus(
								selectedItem.logId, selectedItem.imei,
								selectedItem.phone, lastAnswer);
						break;
					case 7:
						ToastUtil.showShort(getActivity(), "操作失败,该消息已超时");
						((SecurityActivity) getActivity()).updateAuthStatus(
								selectedItem.logId, selectedItem.imei,
								selectedItem.phone, 3);
						break;
					default:
						((SecurityActivity) getActivity()).updateAuthStatus(
								selectedItem.logId, selectedItem.imei,
								selectedItem.phone, 3);
					}
				} else {
					ToastUtil.showShort(getActivity(), "请检查网络连接");
				}
				break;
			// Reply to a type 2 deletion; only code 0 changes local data, and other codes are
			// silent.
			case 1045:
				((SecurityActivity) getActivity()).dismissWaitDialog();
				String deleteResult = (String) msg.obj;
				if (deleteResult != null) {
					switch (NetworkHelper.getResultCode(deleteResult)) {
					case 0:
						ToastUtil.showShort(getActivity(), "操作成功");
						getActivity().getContentResolver().delete(
								MyContentProvider.AUTH_PHONE_URI, "_id = ?",
								new String[] { pendingDelete.id });
						// The dialog has normally removed this object already, in which case
						// remove finds nothing and the list stays as it was.
						items.remove(pendingDelete);
						adapter.notifyDataSetChanged();
						break;
					default:

					}
				} else {
					ToastUtil.showShort(getActivity(), "请检查网络连接");
				}
				break;
			default:
			}
		}
	};

	/**
	 * 判断时间段改变的消息
	 */
	private String dayChangeLabel(MessageItem messageB, MessageItem messageA) {
		// 判断消息时间，按天为阶段分割
		String dateB = messageB.time.split(" ")[0];
		String dateA = messageA.time.split(" ")[0];
		if (dateB.equals(dateA)) {
			return null;
		}
		return dateB;
	}

	/**
	 * 通过年月日返回相应显示格式
	 */
	public String formatDateLabel(String date) {
		String[] split = date.split("-");
		Calendar cal = Calendar.getInstance();
		cal.set(Integer.parseInt(split[0]), Integer.parseInt(split[1]) - 1,
				Integer.parseInt(split[2]));

		String dayStr = "";
		// The cases are out of order but cover all seven DAY_OF_WEEK values, so dayStr always gets
		// a name.
		switch (cal.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.MONDAY:
			dayStr = getString(R.string.week_monday);
			break;
		case Calendar.THURSDAY:
			dayStr = getString(R.string.week_thursday);
			break;
		case Calendar.WEDNESDAY:
			dayStr = getString(R.string.week_wednesday);
			break;
		case Calendar.TUESDAY:
			dayStr = getString(R.string.week_tuesday);
			break;
		case Calendar.FRIDAY:
			dayStr = getString(R.string.week_firday);
			break;
		case Calendar.SATURDAY:
			dayStr = getString(R.string.week_saturday);
			break;
		case Calendar.SUNDAY:
			dayStr = getString(R.string.week_sunday);
			break;
		}

		String txtDate = date;
		if (DateUtils.isToday(cal.getTimeInMillis())) {
			txtDate = getString(R.string.today);
		} else if (DateUtils
				.isToday(cal.getTimeInMillis() + 24 * 3600 * 1000L)) {
			txtDate = getString(R.string.yesterday);
		}
		return txtDate + dayStr;
	}

	/**
	 * 生成新的消息
	 */
	public void rebuildItems(List<MessageItem> rawMessages) {
		// Both lists are cleared because this runs again on every update.
		dateHeaderPositions.clear();
		items.clear();
		for (int i = 0; i < rawMessages.size(); i++) {
			MessageItem item = rawMessages.get(i);
			if (i == 0) {
				MessageItem date = new MessageItem();
				date.type = 8;
				date.time = formatDateLabel(item.time.split(" ")[0]);
				items.add(date);
			} else {
				MessageItem lastItem = rawMessages.get(i - 1);
				String partDate = dayChangeLabel(item, lastItem);
				if (partDate != null) {
					// Recorded before the header is added, so items.size() - 1 is the previous
					// day's last message, index 2 in the example.
					dateHeaderPositions.add(items.size() - 1);
					MessageItem date = new MessageItem();
					date.type = 8;
					date.time = formatDateLabel(partDate);
					items.add(date);
				}
			}
			items.add(item);
		}
		// Marks the final row as well. For empty input this adds -1, which matches no position.
		dateHeaderPositions.add(items.size() - 1);
	}

	/**
	 * 更新消息
	 */
	public void updateMessages(List<MessageItem> rawMessages) {
		// 重新构建消息
		rebuildItems(rawMessages);
		// Items can be rebuilt before the view exists; the adapter created later reads the same
		// list.
		if (listView != null && adapter != null) {
			adapter.notifyDataSetChanged();
			SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss");
			String time = getString(R.string.refresh_time)
					+ format.format(new Date());
			listView.setRefreshTime(time);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new MessageAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 判断长按的元素
				MessageItem toDelete = items.get(position - 1);
				if (toDelete.type != 8) {
					new DeleteMessageDialog(getActivity(), toDelete).show();
				}
				return true;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Type 6 sends detail type 61 when arrived is 1 and 62 otherwise, with the fence
				// id. Types 7 and 9 pass their own type, and other types do nothing.
				MessageItem clicked = items.get(position - 1);
				switch (clicked.type) {
				// 报警
				case 6:
					// 到达和离开
					if (clicked.arrived == 1) {
						Intent intent = new Intent(getActivity(),
								PushMsgDetailActivity.class);
						intent.putExtra("terminalid",
								((SecurityActivity) getActivity())
										.getTerminalId());
						intent.putExtra("type", 61);
						intent.putExtra("time", clicked.time);
						intent.putExtra("origilng", clicked.longitude);
						intent.putExtra("origilat", clicked.latitude);
						intent.putExtra("fencingid", clicked.fencingId);
						intent.putExtra("desc", clicked.title);
						startActivity(intent);
					} else {
						Intent intent = new Intent(getActivity(),
								PushMsgDetailActivity.class);
						intent.putExtra("terminalid",
								((SecurityActivity) getActivity())
										.getTerminalId());
						intent.putExtra("type", 62);
						intent.putExtra("time", clicked.time);
						intent.putExtra("origilng", clicked.longitude);
						intent.putExtra("origilat", clicked.latitude);
						intent.putExtra("fencingid", clicked.fencingId);
						intent.putExtra("desc", clicked.title);
						startActivity(intent);
					}
					break;
				// SOS消息
				case 7:
					// The switch body is one scope, so case 9 reuses this variable but has to
					// assign it itself.
					Intent intent = new Intent(getActivity(),
							PushMsgDetailActivity.class);
					intent.putExtra("terminalid",
							((SecurityActivity) getActivity()).getTerminalId());
					intent.putExtra("type", 7);
					intent.putExtra("time", clicked.time);
					intent.putExtra("origilng", clicked.longitude);
					intent.putExtra("origilat", clicked.latitude);
					intent.putExtra("desc", clicked.title);
					startActivity(intent);
					break;
				case 9:
					intent = new Intent(getActivity(),
							PushMsgDetailActivity.class);
					intent.putExtra("terminalid",
							((SecurityActivity) getActivity()).getTerminalId());
					intent.putExtra("type", 9);
					intent.putExtra("time", clicked.time);
					intent.putExtra("origilng", clicked.longitude);
					intent.putExtra("origilat", clicked.latitude);
					intent.putExtra("desc", clicked.title);
					startActivity(intent);
					break;
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The list is built in code rather than inflated. cancelled is reset because an earlier
		// onDestroyView may have set it on this same handler.
		listView = new PullRefreshListView(getActivity());
		handler.cancelled = false;
		listView.setCanRefresh(true);
		listView.setDividerHeight(0);
		listView.setPullRefreshListener(new PullRefreshListView.PullRefreshListener() {
			@Override
			public void onRefresh() {
				((SecurityActivity) getActivity())
						.sendRefresh(new PushRefreshListener() {
							@Override
							public void onUpdate() {
								// Posts completion only while the view is alive, so finishRefresh
								// never reaches a destroyed list.
								if (handler != null && !handler.cancelled) {
									handler.sendEmptyMessage(1);
								}
							}
						});
			}

			@Override
			public void onLoadMore() {

			}
		});
		SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss");
		String time = getString(R.string.refresh_time)
				+ format.format(new Date());
		listView.setRefreshTime(time);
		return listView;
	}

	/**
	 * Stores the item and answer before the request because the 1035 reply carries only the server
	 * result. Callers pass 1 to accept and 0 to reject.
	 */
	private void answerFollowRequest(MessageItem item, int ispass) {
		selectedItem = item;
		lastAnswer = ispass;
		NetworkHelper.requestOnline(handler, new AuthPhoneParams(GlobalState.userKey,
				GlobalState.userId, item.phone, item.imei, ispass, item.logId), getActivity());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The refresh callback checks this flag before posting code 1.
		handler.cancelled = true;
	}

	/**
	 * 删除消息对话框
	 */
	private class DeleteMessageDialog extends Dialog {

		private MessageItem message;

		public DeleteMessageDialog(Context context, MessageItem message) {
			super(context);
			this.message = message;
		}

		/**
		 * Called after setContentView in onCreate. The width comes from GlobalState.contentWidth,
		 * and the window background is made transparent.
		 */
		public void setWindowLayout() {
			Window window = getWindow();
			WindowManager.LayoutParams lp;
			window.setGravity(Gravity.CENTER);
			lp = window.getAttributes();
			lp.width = GlobalState.contentWidth;
			window.setAttributes(lp);
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		/**
		 * Reuses the dialog_cancelterminal layout, replacing its title and message text with
		 * delete wording.
		 */
		public void bindButtons() {
			((TextView) findViewById(R.id.myTerminal))
					.setText(getString(R.string.delete));
			((TextView) findViewById(R.id.dialog_msg_tv))
					.setText(getString(R.string.confirm_delete));
			View suerBtn = findViewById(R.id.sureBtn);
			suerBtn.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Acts on ACTION_UP only and returns false, so the button still receives its
					// normal touch handling.
					if (event.getAction() == MotionEvent.ACTION_UP) {
						dismiss();
						Uri uri = null;
						// Maps the message type to its content URI; any other type, including 9,
						// falls to DETACH_NOTICE_URI.
						if (message.type == 1) {
							uri = MyContentProvider.AUTH_PASS_URI;
						} else if (message.type == 2) {
							uri = MyContentProvider.AUTH_PHONE_URI;
						} else if (message.type == 3) {
							uri = MyContentProvider.OWNER_CHANGE_URI;
						} else if (message.type == 4) {
							uri = MyContentProvider.IS_CHARGER_URI;
						} else if (message.type == 5) {
							uri = MyContentProvider.IS_LOW_BAT_URI;
						} else if (message.type == 6) {
							uri = MyContentProvider.PUSH_FENCING_URI;
						} else if (message.type == 7) {
							uri = MyContentProvider.SOS_MSG_URI;
						} else {
							uri = MyContentProvider.DETACH_NOTICE_URI;
						}
						((SecurityActivity) getActivity()).deleteMessage(uri,
								message.id, message);
						if (message.type == 2) { // the server drops its log of the request too (1045)
							pendingDelete = message;
							NetworkHelper.requestOnline(handler, new DeleteOwnerLogParams(GlobalState.userKey,
									GlobalState.userId, message.logId), getActivity());
						}
						// Drops a header that would be left with no messages. With [H1, A, H2, C],
						// deleting C removes H2 and gives [H1, A]; deleting A removes H1 and gives
						// [H2, C]. If the message is not found, the index is -1 and nothing
						// changes.
						int currentIndex = items.indexOf(message);
						if (currentIndex > 0) {
							MessageItem lastMsg = items.get(currentIndex - 1);
							if (currentIndex < items.size() - 1) {
								MessageItem nextMsg = items
										.get(currentIndex + 1);
								if (lastMsg.type == 8
										&& nextMsg.type == 8) {
									items.remove(lastMsg);
								}
							} else {
								// 最后一条
								if (lastMsg.type == 8) {
									items.remove(lastMsg);
								}
							}

						}

						items.remove(message);
						adapter.notifyDataSetChanged();

					}
					return false;
				}
			});
			View cancelBtn = findViewById(R.id.cancelBtn);
			cancelBtn.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						dismiss();
					}
					return false;
				}
			});
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Must come before setContentView, which Android requires for window features.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_cancelterminal);
			setWindowLayout();
			bindButtons();
		}
	}

	/**
	 * Caches the child views of one security_lv_item row in the view's tag.
	 */
	static class ViewHolder {
		public TextView titleView;
		public TextView contentView;
		public Button okButton;
		public Button cancelButton;
		public ImageView iconView;
		public View dividerView;
		public View arrowView;
	}

	/**
	 * ListView适配器
	 */
	private class MessageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			MessageItem messageItem = items.get(position);
			if (messageItem.type == 8) {
				// Header rows get a fresh 25dp TextView with 7dp left padding each time and never
				// reuse convertView.
				TextView dateLabel = new TextView(getActivity());
				dateLabel.setText(messageItem.time);
				dateLabel.setBackgroundColor(getResources().getColor(
						R.color.security_time));
				dateLabel.setPadding(DensityUtil.dip2px(getActivity(), 7), 0, 0, 0);
				dateLabel.setGravity(Gravity.CENTER_VERTICAL);
				dateLabel.setTextColor(getResources().getColor(R.color.text1));
				convertView = dateLabel;
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(
								getActivity(), 25)));
			} else {
				// A recycled TextView is a header row and lacks the message layout, so it is
				// replaced with a newly inflated row.
				if (convertView == null || convertView instanceof TextView) {
					convertView = View.inflate(getActivity(),
							R.layout.security_lv_item, null);
					holder = new ViewHolder();
					holder.titleView = (TextView) convertView
							.findViewById(R.id.title_tv);
					holder.contentView = (TextView) convertView
							.findViewById(R.id.content_tv);
					holder.okButton = (Button) convertView
							.findViewById(R.id.ok_btn);
					holder.cancelButton = (Button) convertView
							.findViewById(R.id.cancel_btn);
					holder.iconView = (ImageView) convertView
							.findViewById(R.id.title_icon);
					holder.dividerView = convertView
							.findViewById(R.id.lv_divider);
					holder.arrowView = convertView
							.findViewById(R.id.right_image);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				// Hides the divider under the last message of each day and under the final row.
				if (dateHeaderPositions.contains(position)) {
					holder.dividerView.setVisibility(View.INVISIBLE);
				} else {
					holder.dividerView.setVisibility(View.VISIBLE);
				}
				switch (messageItem.type) {
				case 1:
					holder.titleView.setText(getString(R.string.apply_result));
					holder.iconView.setBackgroundResource(R.drawable.authpass);
					holder.arrowView.setVisibility(View.GONE);
					break;
				case 2:
					holder.titleView.setText(getString(R.string.follow_notice));
					holder.iconView
							.setBackgroundResource(R.drawable.authphone_untreated);
					holder.arrowView.setVisibility(View.GONE);
					break;
				case 3:
					holder.titleView
							.setText(getString(R.string.transfer_admin));
					holder.iconView.setBackgroundResource(R.drawable.ownerchange);
					holder.arrowView.setVisibility(View.GONE);
					break;
				case 4:
					holder.titleView.setText(getString(R.string.chager_notice));
					holder.iconView.setBackgroundResource(R.drawable.ischager);
					holder.arrowView.setVisibility(View.GONE);
					break;
				case 5:
					holder.titleView.setText(getString(R.string.low_battery_notice));
					holder.iconView.setBackgroundResource(R.drawable.islowbat);
					holder.arrowView.setVisibility(View.GONE);
					break;
				case 6:
					// 到达和离开消息
					if (messageItem.arrived == 1) {
						holder.titleView
								.setText(getString(R.string.arrived_notice));
						holder.iconView
								.setBackgroundResource(R.drawable.pushfencing_come);
					} else {
						holder.titleView
								.setText(getString(R.string.leave_notice));
						holder.iconView
								.setBackgroundResource(R.drawable.pushfencing_gone);
					}
					holder.arrowView.setVisibility(View.VISIBLE);
					break;
				case 7:
					holder.titleView.setText(getString(R.string.sos_notice));
					holder.iconView.setBackgroundResource(R.drawable.sosmsg);
					holder.arrowView.setVisibility(View.VISIBLE);
					break;
				case 9:
					holder.titleView.setText(R.string.detach_notice);
					holder.iconView.setBackgroundResource(R.drawable.push_antioff);
					holder.arrowView.setVisibility(View.VISIBLE);
					break;
				}
				// A follow request not yet answered shows accept/reject; the answer goes to the server (1035).
				int authVisibility = messageItem.type == 2 && messageItem.isAuth == 0 ? View.VISIBLE : View.GONE;
				holder.okButton.setVisibility(authVisibility);
				holder.cancelButton.setVisibility(authVisibility);
				// Listeners are rebound on every call because recycled rows may have shown another
				// message.
				final MessageItem request = messageItem;
				holder.okButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						answerFollowRequest(request, 1);
					}
				});
				holder.cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						answerFollowRequest(request, 0);
					}
				});
				String time = messageItem.time;
				String hour = time.split(" ")[1];
				// Drops the seconds: "14:05:09" becomes "14:05". The span over characters 0 to 5
				// then colors exactly that hour:minute prefix when the hour has two digits.
				hour = hour.substring(0, hour.lastIndexOf(":"));
				String content = hour + "  " + messageItem.title;
				SpannableStringBuilder builder = new SpannableStringBuilder(
						content);
				builder.setSpan(
						new ForegroundColorSpan(getResources().getColor(R.color.text1)),
						0,
						5,
						Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				holder.contentView.setText(builder);
			}
			return convertView;
		}
	}
}
