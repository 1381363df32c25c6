/*
 * Settings screen for one terminal, passed in as the "terminal" extra. It lets the user delete the
 * terminal, hand ownership to one of the watchers from the "watcher" extra, and, for the owner
 * only, switch a confirm state on or off. Each action sends a request through
 * NetworkHelper.requestIfEnabled with the shared handler, and each reply arrives as a message
 * keyed by its what code. terminalConfig, taken from GlobalState.terminalConfigCache or fetched,
 * supplies the confirm state and the imei needed for a transfer. pendingTransfer chains a
 * successful owner change into a delete request. On success the activity finishes with an
 * "operation" extra of "finish" or "refresh".
 */
package com.selravan.kidsys.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.ConfigPrefs;
import com.selravan.kidsys.extra.ContactNameResolver;
import com.selravan.kidsys.extra.NetworkHelper;
import com.selravan.kidsys.extra.ResultHandler;
import com.selravan.kidsys.extra.TerminalUtils;
import com.selravan.kidsys.extra.ToastUtil;
import com.selravan.kidsys.extra.chooseterminalgallery.TerminalIcons;
import com.selravan.kidsys.extra.dialog.CancelTerminalDialog;
import com.selravan.kidsys.extra.dialog.DialogInitializer;
import com.selravan.kidsys.extra.net.ChangeTerminalOwnerParams;
import com.selravan.kidsys.extra.net.DeleteTerminalParams;
import com.selravan.kidsys.extra.net.TerminalConfigParams;
import com.selravan.kidsys.extra.net.TerminalConfigResult;
import com.selravan.kidsys.extra.net.TerminalListResult;
import com.selravan.kidsys.extra.net.UpdateConfirmStateParams;
import com.selravan.kidsys.view.WaitDialog;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class NewTerminalSettingActivity2 extends AutoLoginActivity implements
		OnClickListener {
	/**
	 * Read from the intent in onCreate; its terminalid keys the config cache and every request.
	 */
	private TerminalListResult terminal;
	/**
	 * Null until the cache holds this terminal or a 1005 reply succeeds; transferAdmin will not
	 * start a transfer while it is null.
	 */
	private TerminalConfigResult terminalConfig;
	private CheckBox confirmCheckBox;
	private TextView confirmDescView;

	/**
	 * Set to the picker's del flag just before transferAdmin runs; when true, a successful 1038
	 * reply sends a delete request instead of finishing.
	 */
	private boolean pendingTransfer;

	private WaitDialog waitDialog;
	/**
	 * Raw watcher strings from the intent; their order matches the picker rows, so a row position
	 * indexes this array directly.
	 */
	private String[] watcherNames;

	/**
	 * Each case dismisses waitDialog on a reply, and a null msg.obj is treated as no connection.
	 */
	private ResultHandler handler = new ResultHandler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1005:
				waitDialog.dismiss();
				String result = (String) msg.obj;
				if (result != null) {
					int resultCode = NetworkHelper.getResultCode(result);
					// check the result code to do corresponding
					if (resultCode == 0) {
						terminalConfig = NetworkHelper.parseResult(
								TerminalConfigResult.class, result);
						// Stores the fetched config in memory and as JSON in prefs under
						// "TerminalConfigParams" plus the user terminal id.
						GlobalState.terminalConfigCache.put(terminal.terminalid,
								terminalConfig);
						ConfigPrefs.putString2(
								getApplicationContext(),
								"TerminalConfigParams"
										+ TerminalUtils
												.userTerminalIdOf(terminal.terminalid),
								new Gson().toJson(terminalConfig));
						// The listener is detached so this programmatic setChecked does not fire
						// checkedListener and send an update request.
						confirmCheckBox
								.setOnCheckedChangeListener(null);
						confirmCheckBox.setChecked(terminalConfig.confirmstate == 1);
						confirmCheckBox
								.setOnCheckedChangeListener(checkedListener);
						if(terminalConfig.confirmstate==1)
							confirmDescView.setText(getString(R.string.permit));
						else
							confirmDescView.setText(getString(R.string.not_permit));
					}
				} else {
					ToastUtil.showShort(getApplicationContext(),
							getString(R.string.app_no_connection));
				}
				break;
			case 1007:
				waitDialog.dismiss();
				String deleteResult = (String) msg.obj;
				if (deleteResult != null) {
					int resultCode = NetworkHelper.getResultCode(deleteResult);
					if (resultCode == 0) {
						Intent intent = new Intent();
						intent.putExtra("operation", "finish");
						setResult(RESULT_OK, intent);
						finish();
					}
				} else {
					ToastUtil.showShort(getApplicationContext(),
							getString(R.string.app_no_connection));
				}
				break;
			case 1038:
				final String changeResult = (String) msg.obj;
				if (changeResult != null) {
					int resultCode = NetworkHelper.getResultCode(changeResult);
					if (resultCode == 0) {
						// Delete after transfer: waitDialog stays up here and is dismissed by the
						// delete reply.
						if (pendingTransfer) {
							// 当需要删除这只表的时候，先新主人名下增加这只表，再把自己名下删除自己
							DeleteTerminalParams params = new DeleteTerminalParams(
									GlobalState.userKey,
									GlobalState.userId, terminal.terminalid);
							NetworkHelper.requestIfEnabled(handler, params,
									getApplicationContext());
						} else {
							waitDialog.dismiss();
							Intent intent = new Intent();
							intent.putExtra("operation", "refresh");
							setResult(RESULT_OK, intent);
							finish();
						}
					} else {
						waitDialog.dismiss();
					}
				} else {
					ToastUtil.showShort(getApplicationContext(),
							getString(R.string.app_no_connection));
					waitDialog.dismiss();
				}
				// Cleared on every 1038 outcome so a later plain owner change is not turned into a
				// delete.
				pendingTransfer = false;
				break;
			case 1059:
				waitDialog.dismiss();
				final String confirmResult = (String) msg.obj;
				if (confirmResult != null) {
					int resultCode = NetworkHelper.getResultCode(confirmResult);
					if (resultCode == 0) {
						// 请求成功后才切换勾选状态
						confirmCheckBox
								.setOnCheckedChangeListener(null);
						// checkedListener reverted the user's tap, so the box is flipped only now
						// that the server accepted the change.
						confirmCheckBox
								.setChecked(!confirmCheckBox.isChecked());
						confirmCheckBox
								.setOnCheckedChangeListener(checkedListener);
						// Skipped while the cache does not hold this terminal yet.
						TerminalConfigResult cachedConfig = GlobalState.terminalConfigCache.get(terminal.terminalid);
						if (confirmCheckBox.isChecked()){
							if (cachedConfig != null)
								cachedConfig.confirmstate = 1;
							confirmDescView.setText(getString(R.string.permit));
						}
						else{
							if (cachedConfig != null)
								cachedConfig.confirmstate = 0;
							confirmDescView.setText(getString(R.string.not_permit));
						}
					}
				} else {
					ToastUtil.showShort(getApplicationContext(),
							getString(R.string.app_no_connection));
				}
				break;

			}
		}
	};

	/**
	 * The tap is undone at once and the requested value is sent; the box changes only in the 1059
	 * reply. CompoundButton ignores nested listener calls while broadcasting, so this revert does
	 * not send a second request.
	 */
	private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// 先恢复原来的勾选状态，等请求成功后再切换
			confirmCheckBox.setChecked(!isChecked);
			waitDialog.show();
			UpdateConfirmStateParams params = new UpdateConfirmStateParams(
					GlobalState.userKey, GlobalState.userId,
					terminal.terminalid, isChecked ? 1 : 0);
			NetworkHelper.requestIfEnabled(handler, params,
					getApplicationContext());
		}
	};

	/**
	 * Shows the display names built by buildWatcherNames, one row per watcher.
	 */
	private class TerminalWatcherAdapter extends BaseAdapter {
		private List<String> names;

		public TerminalWatcherAdapter(List<String> names) {
			this.names = names;
		}

		@Override
		public int getCount() {
			return names.size();
		}

		@Override
		public Object getItem(int position) {
			return names.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Item ids are not used; rows are identified by position.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView;
			if (convertView == null) {
				convertView = View.inflate(getApplicationContext(),
						R.layout.change_owner_list_item, null);
				textView = (TextView) convertView
						.findViewById(R.id.dialog_listview_textview);
				// The TextView is kept in the tag so recycled rows skip findViewById.
				convertView.setTag(textView);
			} else {
				textView = (TextView) convertView.getTag();
			}
			textView.setText(names.get(position));
			return convertView;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_terminal_setting2);
		terminal = getIntent().getParcelableExtra(
				"terminal");
		// May be null here; refreshConfirmState then fetches it.
		terminalConfig = GlobalState.terminalConfigCache.get(terminal.terminalid);
		
		watcherNames = getIntent().getStringArrayExtra("watcher");
		initViews();
		// Runs after initViews because it needs waitDialog and the checkbox, which initViews finds
		// only for owners.
		if (terminal.isowner == 1) {
			refreshConfirmState();
		}
	}

	@Override
	protected void onDestroy() {
		handler.cancelled = true;
		super.onDestroy();
	}

	/**
	 * With no config, shows the wait dialog and fetches it, and the 1005 reply fills the box;
	 * otherwise fills the box from the cached config with the listener detached.
	 */
	private void refreshConfirmState() {
		if (terminalConfig == null) {
			waitDialog.show();
			TerminalConfigParams params = new TerminalConfigParams(
					GlobalState.userKey, terminal.terminalid);
			NetworkHelper.requestIfEnabled(handler, params, this);
		} else {
			confirmCheckBox
					.setOnCheckedChangeListener(null);
			confirmCheckBox.setChecked(terminalConfig.confirmstate == 1);
			confirmCheckBox.setOnCheckedChangeListener(checkedListener);
			if(terminalConfig.confirmstate==1)
				confirmDescView.setText(getString(R.string.permit));
			else
				confirmDescView.setText(getString(R.string.not_permit));
		}
	}

	/**
	 * userterminalid is the raw watcher string, shown in the prompt and sent as the new owner.
	 * Without a config there is no imei to send, so it asks the user to retry, requests the config
	 * again, and clears pendingTransfer so the delete is not chained.
	 */
	private void transferAdmin(String userterminalid) {
		if (terminalConfig != null) {
			new CancelTerminalDialog(
					NewTerminalSettingActivity2.this,
					getString(R.string.transfer_admin),
					getString(R.string.confirm_transfer_admin) + userterminalid
							+ " ?", new DialogInitializer() {

						@Override
						public void onCancel() {

						}

						@Override
						public void onConfirm() {
							waitDialog.show();
							ChangeTerminalOwnerParams params = new ChangeTerminalOwnerParams(
									GlobalState.userKey,
									GlobalState.userId, terminal.terminalid,
									terminalConfig.imei, userterminalid);
							NetworkHelper.requestIfEnabled(handler, params,
									getApplicationContext());
						}
					}).show();

		} else {
			ToastUtil.showShort(getApplicationContext(),
					getString(R.string.try_again_later));
			TerminalConfigParams params = new TerminalConfigParams(
					GlobalState.userKey, terminal.terminalid);
			NetworkHelper.requestIfEnabled(handler, params,
					getApplicationContext());
			pendingTransfer = false;
		}

	}

	/**
	 * del marks that the transfer should be followed by deleting the terminal from this user's
	 * list.
	 */
	private void showWatcherPicker(final boolean del) {
		final List<String> names = buildWatcherNames();
		final Dialog dialog = new Dialog(this, R.style.list_dialog);
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_list,
				null);
		dialog.setContentView(view);
		LayoutParams layoutParams = dialog.getWindow().getAttributes();
		// Width is taken from GlobalState.contentWidth; the transparent background lets the
		// dialog_list layout draw its own frame.
		layoutParams.width = GlobalState.contentWidth;
		dialog.getWindow().setAttributes(layoutParams);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		ListView listView = (ListView) view.findViewById(R.id.dialog_listview);
		listView.setAdapter(new TerminalWatcherAdapter(names));
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				dialog.dismiss();
				pendingTransfer = del;
				// buildWatcherNames adds exactly one entry per watcherNames element in order, so
				// position N is watcherNames[N].
				transferAdmin(watcherNames[position]);
			}
		});
		view.findViewById(R.id.dialog_dismiss).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		((TextView) view.findViewById(R.id.dialog_title))
				.setText(getString(R.string.transfer_admin));
		dialog.show();
	}

	private void initViews() {
		initTitleBar();
		waitDialog = new WaitDialog(this, R.style.wait_dialog);
		findViewById(R.id.delete_terminal_rl).setOnClickListener(this);
		// For owners, the change-owner row is clickable only when watchers exist and is hidden
		// otherwise. Non-owners lose both the change-owner and switch rows, and their checkbox
		// fields stay null.
		if (terminal.isowner == 1) {
			if (watcherNames.length > 0)
				findViewById(R.id.change_owner_rl).setOnClickListener(this);
			else
				findViewById(R.id.change_owner_rl).setVisibility(View.GONE);
			confirmCheckBox = (CheckBox) findViewById(R.id.sms_setting_cb);
			confirmDescView = (TextView) findViewById(R.id.cb_desc_tv);
		} else {
			findViewById(R.id.change_owner_rl).setVisibility(View.GONE);
			findViewById(R.id.add_watch_switch_rl).setVisibility(View.GONE);
		}
	}

	private void initTitleBar() {
		findViewById(R.id.title_bar_left_iv).setOnClickListener(this);
		((TextView) findViewById(R.id.title_bar_title_tv))
				.setText(getString(R.string.settings));
		ImageView terminalIcon = (ImageView) findViewById(R.id.title_bar_terminal_icon_iv);
		terminalIcon.setVisibility(View.VISIBLE);
		terminalIcon.setImageBitmap(TerminalIcons.loadIcon(this,
				TerminalUtils.userTerminalIdOf(terminal.terminalid),
				TerminalUtils.terminalGender(terminal.terminalid)));
		TextView nameTv = (TextView) findViewById(R.id.title_bar_terminal_name_tv);
		nameTv.setVisibility(View.VISIBLE);
		nameTv.setText(TerminalUtils.terminalName(terminal.terminalid));
	}

	/**
	 * Resolves each watcher to a contact name, keeping the raw string when the resolver returns an
	 * empty string.
	 */
	private List<String> buildWatcherNames() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < watcherNames.length; i++) {
			String name = ContactNameResolver.getContactName(this,
					watcherNames[i]);
			if ("".equals(name))
				name = watcherNames[i];
			names.add(name);
		}
		return names;
	}

	/**
	 * Plain delete with a confirmation prompt; the reply goes to the handler, which finishes with
	 * "finish" on success.
	 */
	private void confirmDeleteTerminal() {
		final String terminalName = TerminalUtils.terminalName(terminal.terminalid);
		new CancelTerminalDialog(NewTerminalSettingActivity2.this,
				getString(R.string.delete_watch), getString(R.string.confirm_delete_watch) + terminalName+"?",
				new DialogInitializer() {

					@Override
					public void onConfirm() {
						waitDialog.show();
						DeleteTerminalParams params = new DeleteTerminalParams(
								GlobalState.userKey,
								GlobalState.userId, terminal.terminalid);
						NetworkHelper.requestIfEnabled(handler, params,
								getApplicationContext());
					}

					@Override
					public void onCancel() {

					}
				}).show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_bar_left_iv:
			finish();
			break;
		case R.id.delete_terminal_rl:
			// With any watchers, deleting goes through the picker: choosing one transfers
			// ownership and then deletes. With none, the terminal is deleted directly.
			if (watcherNames.length > 0)
				showWatcherPicker(true);
			else
				confirmDeleteTerminal();
			break;
		case R.id.change_owner_rl:
			showWatcherPicker(false);
			break;
		}
	}
}
