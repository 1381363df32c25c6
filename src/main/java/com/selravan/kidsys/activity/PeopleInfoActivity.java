/*
 * Shows and edits the profile of one monitored terminal: its name, birthday, grade, relation,
 * mobile, IMEI, service expiry and avatar. It sends edits back to the server. The terminal arrives
 * in the "terminal" intent extra, and its profile comes from GlobalState.userTerminalInfoCache.
 * The device config is drawn first from a ConfigPrefs cache and then from a network request whose
 * reply arrives on the shared ResultHandler, dispatched by msg.what. Dialog edits only change the
 * TextViews and set infoChanged; they are uploaded together when Back is pressed, and the activity
 * finishes once that save succeeds. Avatars are picked or photographed, cropped square, saved and
 * uploaded on a worker thread, and an owner can hand the owner role to another user.
 */
package com.selravan.kidsys.activity;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.ConfigPrefs;
import com.selravan.kidsys.extra.DensityUtil;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.ImageSaver;
import com.selravan.kidsys.extra.Logger;
import com.selravan.kidsys.extra.NetworkHelper;
import com.selravan.kidsys.extra.ResultHandler;
import com.selravan.kidsys.extra.StoragePaths;
import com.selravan.kidsys.extra.ToastUtil;
import com.selravan.kidsys.extra.TerminalUtils;
import com.selravan.kidsys.extra.chooseterminalgallery.TerminalIcons;
import com.selravan.kidsys.extra.net.ChangeTerminalOwnerParams;
import com.selravan.kidsys.extra.net.GetUserTerminalListParams;
import com.selravan.kidsys.extra.net.GetUserTerminalListResult;
import com.selravan.kidsys.extra.net.QueryUserTerminalInfoResult;
import com.selravan.kidsys.extra.net.TerminalConfigParams;
import com.selravan.kidsys.extra.net.TerminalConfigResult;
import com.selravan.kidsys.extra.net.TerminalListResult;
import com.selravan.kidsys.extra.net.UpdateUserTerminalInfoParams;
import com.selravan.kidsys.view.WaitDialog;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class PeopleInfoActivity extends AutoLoginActivity implements View.OnClickListener {
	/**
	 * Terminal passed in the "terminal" extra. Its userterminalid keys the cached config and icon
	 * path in ConfigPrefs, and its terminalid keys the profile cache and the network requests.
	 */
	private TerminalListResult terminal;
	
	/**
	 * Other users following this terminal, taken from the 1046 reply. It stays null until that
	 * reply arrives, which the owner-change click treats as not loaded yet and answers by
	 * requesting again.
	 */
	private List<String> otherUserNames; 
	private InputMethodManager inputMethodManager;
	
	TextView nameText;
	TextView birthdayText;
	TextView gradeText;
	TextView relationText;
	TextView mobileText;
	TextView imeiText;
	TextView serviceToText;
	RelativeLayout birthdayLayout;
	RelativeLayout gradeLayout;
	RelativeLayout relationLayout;
	RelativeLayout mobileLayout;
	RelativeLayout imeiLayout;
	RelativeLayout personCodeLayout;
	RelativeLayout serviceToLayout;
	TextView titleBarName;
	ImageView headImage;
	ImageView editButton;
	
	WaitDialog waitDialog;
	Context context;
	
	/**
	 * Null until the cache or the 1005 reply fills it; refreshViews, the QR code row and the
	 * owner-change item click all read its fields.
	 */
	private TerminalConfigResult terminalConfig;
	/**
	 * Profile taken from GlobalState.userTerminalInfoCache. onKeyDown copies height, weight,
	 * gender and area code from it into the save request, because this screen does not edit them.
	 */
	private QueryUserTerminalInfoResult userTerminalInfo;
	/**
	 * Set by onKeyDown so that a successful save reply (1037) finishes the activity; cleared after
	 * every 1037 reply, success or not.
	 */
	private boolean finishOnSave;
	
	/**
	 * Becomes true once any field changes in a dialog or the date picker, and is reset only by a
	 * successful save. onKeyDown uses it to choose between saving first and finishing at once.
	 */
	boolean infoChanged = false;
	
	/**
	 * Edge length passed as outputX and outputY to both the crop and the gallery intents, so a
	 * returned bitmap is 100 by 100 when the picking app honours these extras.
	 */
	int cropSize = 100;		//icon实际裁剪尺寸
	
	/**
	 * Receives replies and worker results on the main thread, dispatched by msg.what. Most cases
	 * dismiss waitDialog first, because the flow that sent their request showed it.
	 */
	private ResultHandler handler = new ResultHandler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Queued right after an EditInfoDialog is shown, so editInput already points at
				// that dialog's field when the keyboard is forced open.
				case 10: {
					inputMethodManager.showSoftInput(editInput, InputMethodManager.SHOW_FORCED);
					break;
				}
				
				// A null payload means no reply arrived, and a nonzero result code leaves the
				// views and cache untouched. On success the config is cached as JSON under the
				// same key loadCachedConfig reads, so the next visit can draw it before the
				// network replies.
				case 1005:
					waitDialog.dismiss();
					String configData = (String) msg.obj;
					if (configData != null) {
						if (NetworkHelper.getResultCode(configData) == 0) {
							terminalConfig = NetworkHelper.parseResult(TerminalConfigResult.class, configData);
							ConfigPrefs.putString2(getApplicationContext(), "TerminalConfigParams" + terminal.userterminalid, new Gson().toJson(terminalConfig));
							refreshViews();
						}
					} else {
						ToastUtil.showShort(getApplicationContext(), "请检查网络连接");
					}
					break;
					
				// Sent by ImageUploadTask after a successful upload. The saved local path is shown
				// and stored as this terminal's icon, which refreshViews reads later, and
				// GlobalState.terminalInfoChanged is raised.
				case 1000:
					waitDialog.dismiss();
					String path = (String) msg.obj;
					showHeadImage(path);
					ConfigPrefs.putString2(getApplicationContext(), terminal.userterminalid + "icon", path);
					GlobalState.terminalInfoChanged = true;
					break;
					
				// Reply to the save sent from onKeyDown. On success exiting is cleared so a later
				// Back can save again. Otherwise exiting stays true, so the next Back press
				// finishes without another save.
				case 1037:
					waitDialog.dismiss();
					String saveResult = (String) msg.obj;
					if (saveResult != null) {
						if (NetworkHelper.getResultCode(saveResult) == 0) {
							infoChanged = false;
							ToastUtil.showShort(getApplicationContext(), "资料保存成功");
							GlobalState.terminalInfoChanged = true;
							exiting = false;
							if (finishOnSave) {
								finish();
							}
						}
					} else {
						ToastUtil.showShort(getApplicationContext(), "请检查网络连接");
					}
					finishOnSave = false;
					break;
					
				// Fills otherUserNames, replacing a null list with an empty one so the
				// owner-change click can tell "loaded, nobody else" from "not loaded". No wait
				// dialog is shown for this request, so none is dismissed.
				case 1046: {
					String data = (String) msg.obj;
					if (data != null && NetworkHelper.getResultCode(data) == 0) {
						GetUserTerminalListResult result = NetworkHelper.parseResult(GetUserTerminalListResult.class, data);
						otherUserNames = result.terminaluserlist;
						if(otherUserNames == null) {
							otherUserNames = new ArrayList<String>();
						}
					}
					break;
				}
				
				// After the owner role is handed over, the owner-change row and its divider are
				// hidden and GlobalState.terminalListChanged is set.
				case 1038:
					waitDialog.dismiss();
					String data = (String) msg.obj;
					if (data != null && NetworkHelper.getResultCode(data) == 0) {
						ToastUtil.showShort(getApplicationContext(), "移交管理员成功");
						findViewById(R.id.peopleinfo_change_terminal_rl).setVisibility(View.GONE);
						findViewById(R.id.peopleinfo_change_terminal_divider).setVisibility(View.GONE);
						GlobalState.terminalListChanged = true;
					}
					break;
			}
		}
	};

	/**
	 * Runs on its own thread: it writes the bitmap to imagePath, then uploads that file for this
	 * terminal. Message 1000 is sent only when the upload returns 100 and the handler has not been
	 * marked cancelled.
	 */
	private class ImageUploadTask implements Runnable {
		private Bitmap bitmap;
		private String imagePath;
		
		public ImageUploadTask(Bitmap bitmap, String imagePath) {
			this.bitmap = bitmap;
			this.imagePath = imagePath;
		}

		@Override
		public void run() {
			ImageSaver.saveBitmap(bitmap, imagePath);
			int ret = NetworkHelper.uploadFile(GlobalState.userKey, terminal.userterminalid, imagePath);
			if (ret == 100 && handler != null && !handler.cancelled) {
			    Logger.getGroupLogger().logInfo("上传图片完成");
			    Message msg = Message.obtain();
			    msg.what = 1000;
			    msg.obj = imagePath;
			    handler.sendMessage(msg);
			} else {
				waitDialog.dismiss();
				Logger.getGroupLogger().logInfo("上传图片失败");
			}
		}
		
	}
	
	/**
	 * Maps each phone number to a contact display name through PhoneLookup, falling back to the
	 * number itself when no contact matches. The result keeps the input's size and order, so a
	 * list position also indexes phoneNumbers; showChangeOwnerDialog relies on this.
	 */
	private List<String> resolveContactNames(List<String> phoneNumbers) {
		List<String> names = new ArrayList<String>();
		for(int i = 0 ; i < phoneNumbers.size() ; i ++) {
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumbers.get(i)));
			Cursor cur = getContentResolver().query(uri, 
					new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, 
					null, null, null);
			if(cur != null && cur.moveToFirst()) {
				names.add(cur.getString(0));
			} else {
				names.add(phoneNumbers.get(i));
			}
		}
		return names;
	}
	
	/**
	 * Asks a crop activity for a square cut of the image at uri, cropSize by cropSize, with the
	 * bitmap returned inline in the "data" extra. The result comes back to onActivityResult as
	 * request 3.
	 */
	private void cropImage(Uri uri) { 
	    Intent intent = new Intent("com.android.camera.action.CROP"); 
	    intent.setDataAndType(uri, "image/*"); 
	    intent.putExtra("crop", "true"); 
	    
	    // aspectX aspectY 是宽高的比例 
	    intent.putExtra("aspectX", 1); 
	    intent.putExtra("aspectY", 1); 
	    
	    // outputX outputY 是裁剪图片宽高 
	    intent.putExtra("outputX", cropSize); 
	    intent.putExtra("outputY", cropSize); 
	    
	    intent.putExtra("return-data", true); 
	    intent.putExtra("noFaceDetection", true);
	    startActivityForResult(intent, 3);
	} 
	
	/**
	 * Loads the icon file scaled to a 60 dp square, converted to pixels by DensityUtil, and puts
	 * it on headImage.
	 */
	private void showHeadImage(String imagePath) {
	    int wid = DensityUtil.dpToPx(context, 60.0F);
	    Bitmap bd = TerminalIcons.loadBitmap(wid, wid, imagePath);
	    headImage.setImageBitmap(bd);
	}
	
	/**
	 * Binds views and registers this activity as click listener. It must run before
	 * loadTerminalInfo, which shows waitDialog and may call refreshViews. The IMEI row gets no
	 * listener, so it only displays.
	 */
	private void initViews() {
		waitDialog = new WaitDialog(PeopleInfoActivity.this,R.style.wait_dialog);
		waitDialog.setCanceledOnTouchOutside(false);
		titleBarName = (TextView)findViewById(R.id.title_bar_name);
		titleBarName.setText("");
		nameText = (TextView)findViewById(R.id.peopleName_text);
		headImage = (ImageView)findViewById(R.id.peopleHead_image);
		headImage.setOnClickListener(this);
		editButton = (ImageView)findViewById(R.id.peopleEdit_button);
		editButton.setOnClickListener(this);
		birthdayLayout = (RelativeLayout)findViewById(R.id.birthdaylayout);
		birthdayLayout.setOnClickListener(this);
		gradeLayout = (RelativeLayout)findViewById(R.id.gradelayout);
		gradeLayout.setOnClickListener(this);
		relationLayout = (RelativeLayout)findViewById(R.id.relationlayout);
		relationLayout.setOnClickListener(this);
		mobileLayout = (RelativeLayout)findViewById(R.id.mobilelayout);
		mobileLayout.setOnClickListener(this);
		imeiLayout = (RelativeLayout)findViewById(R.id.imeilayout);
		imeiText = (TextView)findViewById(R.id.imei_textview);
		serviceToText =  (TextView)findViewById(R.id.serviceTo_textview);
		personCodeLayout = (RelativeLayout)findViewById(R.id.personCodelayout);
		personCodeLayout.setOnClickListener(this);
		serviceToLayout = (RelativeLayout)findViewById(R.id.serviceTolayout);
		serviceToLayout.setOnClickListener(this);
		birthdayText = (TextView)findViewById(R.id.peopleBirthday_textview);
		gradeText = (TextView)findViewById(R.id.peopleGrade_textview);
		relationText = (TextView)findViewById(R.id.peopleRelation_textview);
		mobileText = (TextView)findViewById(R.id.peopleMobile_textview);
	}
	
	/**
	 * Reads the terminal and its profile and sets up the owner-change row. It then draws the
	 * cached config, shows waitDialog and requests a fresh config whose 1005 reply dismisses it.
	 */
	private void loadTerminalInfo() {
		terminal = getIntent().getParcelableExtra("terminal");
		userTerminalInfo = GlobalState.userTerminalInfoCache.get(terminal.terminalid);
		//如果查看的是管理员,启用移交管理员功能
		if (terminal.isowner == 1) {
			NetworkHelper.requestIfEnabled(handler, new GetUserTerminalListParams(GlobalState.userKey, GlobalState.userId, terminal.terminalid), this);
			findViewById(R.id.peopleinfo_change_terminal_rl).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 没有拿到数据
					if(otherUserNames == null) {
						ToastUtil.showShort(getApplicationContext(), "请稍后重试");
						NetworkHelper.requestIfEnabled(handler, new GetUserTerminalListParams(GlobalState.userKey, GlobalState.userId, terminal.terminalid), PeopleInfoActivity.this);
						return;
					}
					if (otherUserNames.isEmpty()) {
						// The device type word in the toast comes from terminalConfig.machinetype,
						// or from type 0 when no config has loaded yet.
						ToastUtil.showShort(getApplicationContext(), "没有其他用户关注该" + TerminalUtils.terminalTypeName(terminalConfig == null ? 0 : terminalConfig.machinetype));
					} else {
						showChangeOwnerDialog();
					}
				}
			});
		} else {
			findViewById(R.id.peopleinfo_change_terminal_rl).setVisibility(View.GONE);
			findViewById(R.id.peopleinfo_change_terminal_divider).setVisibility(View.GONE);
		}
		// Drawing cached data before the request fills the screen at once when an earlier visit
		// stored a config.
		loadCachedConfig();
		waitDialog.show();
		NetworkHelper.requestIfEnabled(handler, new TerminalConfigParams(GlobalState.userKey, terminal.terminalid), this);
	}
	/**
	 * Reads the config JSON stored by the 1005 handler. An empty or missing value leaves
	 * terminalConfig as it was and skips refreshViews.
	 */
	private void loadCachedConfig() {
		String s = ConfigPrefs.getString(getApplicationContext(), "TerminalConfigParams" + terminal.userterminalid, null);
		if (!TextUtils.isEmpty(s)) {
			terminalConfig = new Gson().fromJson(s, TerminalConfigResult.class);
			refreshViews();
		}
	}
	
	/**
	 * File the camera writes its photo to; request 2 in onActivityResult reads it back to start
	 * the crop.
	 */
	File tempImageFile;
	/**
	 * EXTRA_OUTPUT makes the camera write the full photo to tempImageFile instead of returning
	 * only a small bitmap.
	 */
	private void captureImage() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		tempImageFile = new File(StoragePaths.tempDir + "/tempImage.jpg"); 
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempImageFile));
		startActivityForResult(intent, 2);
	}
	/**
	 * Copies the IMEI from terminalConfig and each profile field from userTerminalInfo into the
	 * views, then shows the stored icon. Callers must have set terminalConfig first.
	 */
	private void refreshViews() {
		imeiText.setText(terminalConfig.imei);
		nameText.setText(userTerminalInfo.name);
		titleBarName.setText(userTerminalInfo.name);
		birthdayText.setText(userTerminalInfo.birthday);
		gradeText.setText(userTerminalInfo.grade);
		relationText.setText(userTerminalInfo.relation);
		mobileText.setText(userTerminalInfo.mobile);
		serviceToText.setText(userTerminalInfo.expire);
		
		// Falls back to GlobalState.defaultIconPath as the icon path when no icon has been saved for
		// this terminal.
		String iconPath = ConfigPrefs.getString(getApplicationContext(), terminal.userterminalid + "icon", GlobalState.defaultIconPath);
		showHeadImage(iconPath);
	}
	
	/**
	 * Row views kept in each list row's tag, so recycled rows skip findViewById.
	 */
	public static class ItemViewHolder{
		public ImageView icon;
		public TextView label;
	}
	
	/**
	 * Lists the resolved names in the owner-change dialog, one centred label per row with the icon
	 * hidden.
	 */
	private class TerminalOwnerAdapter extends BaseAdapter {
		private List<String> names;
		public TerminalOwnerAdapter(List<String> names) {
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

		/**
		 * The item click handler works from position, not from this id.
		 */
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		/**
		 * Layout changes are made only when a row is inflated, since a recycled convertView keeps
		 * them; either path then sets the label text.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder vh = null;
			if (convertView == null) {
				vh = new ItemViewHolder();
				convertView = View.inflate(getApplicationContext(), R.layout.dialog_listview_item, null);
				vh.icon = (ImageView) convertView.findViewById(R.id.dialog_listview_imageview);
				vh.label = (TextView) convertView.findViewById(R.id.dialog_listview_textview);
				convertView.setTag(vh);
				vh.icon.setVisibility(View.GONE);
				RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) vh.label.getLayoutParams();
				relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				int padding = DensityUtil.dpToPx(getApplicationContext(), 10.0F);
				relativeParams.setMargins(0, padding, 0, padding);
				vh.label.setLayoutParams(relativeParams);
			} else {
				vh = (ItemViewHolder) convertView.getTag();
			}
			vh.label.setText(names.get(position));
			return convertView;
		}
	}
	
	/**
	 * Builds a list dialog of the other users, shown by contact name where one matches. A tap
	 * sends the owner change for the entry at the same position, and the 1038 reply ends the flow.
	 */
	private void showChangeOwnerDialog() {
		final List<String> names = resolveContactNames(otherUserNames);
		final Dialog dialog = new Dialog(PeopleInfoActivity.this, R.style.list_dialog);
		View convertView = LayoutInflater.from(this).inflate(R.layout.dialog_list, null);
		dialog.setContentView(convertView);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		ListView listView = (ListView) convertView.findViewById(R.id.dialog_listview);
		TerminalOwnerAdapter adapter = new TerminalOwnerAdapter(names);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				waitDialog.show();
				// The IMEI comes from terminalConfig, and the raw entry from otherUserNames, not
				// the displayed contact name, is sent as the new owner.
				NetworkHelper.requestIfEnabled(handler, new ChangeTerminalOwnerParams(GlobalState.userKey, GlobalState.userId, terminal.terminalid, terminalConfig.imei, otherUserNames.get(position)), PeopleInfoActivity.this);
			}
		});
		((Button) convertView.findViewById(R.id.dialog_dismiss)).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView textView = (TextView) convertView.findViewById(R.id.dialog_title);
		textView.setText("请指定新的管理员");
		dialog.show();
	}
	
	//编辑生日
	public void showBirthdayPicker() {
		int curYear;
		int curMonth;
		int curDayOfMonth;
		
		String birthday = birthdayText.getText().toString();
		if(TextUtils.isEmpty(birthday)) {
			Calendar cal = Calendar.getInstance();
			curYear = cal.get(Calendar.YEAR);
			curMonth = cal.get(Calendar.MONTH);
			curDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
		} else {
			String[] ymdStrings = birthday.split("-");
			curYear = Integer.parseInt(ymdStrings[0]);
			curMonth = Integer.parseInt(ymdStrings[1]) - 1;
			curDayOfMonth = Integer.parseInt(ymdStrings[2]);
		}
		DatePickerDialog dlg = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				int month = monthOfYear + 1;
				String monthStr = month < 10 ? "0" + month : "" + month;
				String dayStr = dayOfMonth < 10 ? "0" + dayOfMonth: "" + dayOfMonth;
				birthdayText.setText(year + "-" + monthStr + "-" + dayStr);
				infoChanged = true;
			}
		}, curYear, curMonth, curDayOfMonth);
		dlg.show();
		
	}
	
	//头像选择对话框
	public class AvatarPickerDialog extends Dialog {
		Button albumButton;
		Button cameraButton;
		Context context;
		
		public AvatarPickerDialog(Context context) {
			super(context);
			this.context = context;
		}
		
		/**
		 * Anchors the dialog to the bottom edge; the empty BitmapDrawable replaces the default
		 * window background.
		 */
		public void configureWindow() {
			Window dialogWindow = this.getWindow();
			dialogWindow.setGravity(Gravity.BOTTOM);
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			//根据面板大小，设置对话框大小
			// Width comes from GlobalState.contentWidth, so the dialog size follows that value.
			lp.width = GlobalState.contentWidth;
			dialogWindow.setAttributes(lp);
			getWindow().setBackgroundDrawable(new BitmapDrawable());
		}
		
		/**
		 * Both buttons act on ACTION_UP and return false, so the button still gets its normal
		 * touch handling. Each needs external storage mounted, or a toast is shown instead, and
		 * the dialog is dismissed either way.
		 */
		public void bindButtons() {
			albumButton = (Button) findViewById(R.id.button_album);
			albumButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_UP) {
						if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
							pickImageFromGallery();
						} else {
							Toast.makeText(getApplicationContext(), "请确认已插入SD卡", Toast.LENGTH_LONG).show();
						}
						dismiss();
					}
					return false;
				}
			});
			cameraButton = (Button) findViewById(R.id.button_camera);
			cameraButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_UP) {
						if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
							captureImage();
						} else {
							Toast.makeText(getApplicationContext(), "请确认已插入SD卡", Toast.LENGTH_LONG).show();
						}
						dismiss();
					}
					return false;
				}
			});
			
			findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}
		
		/**
		 * The window feature is requested before setContentView, and bindButtons runs after it
		 * because it finds the buttons in that layout.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.mybuttondialog);
			this.configureWindow();
			this.bindButtons();
		}
	}
	
	//从相册选取图片
	protected void pickImageFromGallery() {
		// Picks from the gallery with crop extras, so the picker returns a square bitmap inline in
		// "data". Its result is request 1, handled the same way as a crop result.
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		
		intent.putExtra("crop", "true");
		
	    // aspectX aspectY 是宽高的比例 
	    intent.putExtra("aspectX", 1); 
	    intent.putExtra("aspectY", 1); 
	    
	    // outputX outputY 是裁剪图片宽高 
	    intent.putExtra("outputX", cropSize); 
	    intent.putExtra("outputY", cropSize); 
	    
	    intent.putExtra("return-data", true); 
	    
		startActivityForResult(intent, 1);
	}

	/**
	 * Request 200 with result 300 comes back from the QR code screen and closes this one too. For
	 * RESULT_OK, requests 1 and 3 carry a bitmap in the "data" extra, and request 2 means the
	 * camera wrote tempImageFile, which is then passed to cropImage.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 200 && resultCode == 300) {
			this.finish();
		} else if(resultCode == RESULT_OK) {
			switch(requestCode) {
				case 1: {
						Bundle extras = data.getExtras(); 
						if (extras != null) { 
							Bitmap bm = extras.getParcelable("data"); 
							if (bm != null) { 
							    // Bitmaps over 51,200 bytes are refused; a 100 by 100 bitmap at
							    // four bytes per pixel is 40,000 bytes and passes. The break
							    // leaves the switch, so nothing is saved or uploaded.
							    if(bm.getByteCount() > 50 * 1024) {
							        ToastUtil.showShort(getApplicationContext(), "请选择50k以内的图片上传");
							        break;
							    }
								// A random UUID name gives each upload its own file in iconDir, so
								// no earlier icon file is overwritten.
								final String imagePath = StoragePaths.iconDir + "/" + UUID.randomUUID().toString() + ".png";
								waitDialog.show();
								new Thread(new ImageUploadTask(bm, imagePath)).start();
							} 
						} 
					break;
				}
				case 2:
					cropImage(Uri.fromFile(tempImageFile)); 
					break;
				case 3: {
						Bundle extras = data.getExtras(); 
						if (extras != null) { 
							Bitmap bm = extras.getParcelable("data"); 
							if (bm != null) { 
								if(bm.getByteCount() > 50 * 1024) {
									ToastUtil.showShort(getApplicationContext(), "请选择50k以内的图片上传");
									break;
								}
								final String imagePath = StoragePaths.iconDir + "/" + UUID.randomUUID().toString() + ".png";
								waitDialog.show();
								new Thread(new ImageUploadTask(bm, imagePath)).start();
							} 
						} 
					break;
				}
			}
		}
	}
	
	/**
	 * Edit dialogs are numbered 3 for name, 1 for grade, 2 for relation and 4 for mobile. After
	 * each one is shown, message 10 is queued to open the keyboard on its input.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		switch(v.getId()) {
			case R.id.peopleHead_image:
				new AvatarPickerDialog(this).show();
				break;
				
			case R.id.peopleEdit_button:
				new EditInfoDialog(PeopleInfoActivity.this,3).show();
				handler.sendEmptyMessageDelayed(10, 0);
				break;
				
			case R.id.birthdaylayout:
				showBirthdayPicker();
				break;
				
			case R.id.gradelayout:
				new EditInfoDialog(PeopleInfoActivity.this,1).show();
				handler.sendEmptyMessageDelayed(10, 0);
				break;
				
			case R.id.relationlayout:
				new EditInfoDialog(PeopleInfoActivity.this,2).show();
				handler.sendEmptyMessageDelayed(10, 0);
				break;
				
			case R.id.mobilelayout:
				new EditInfoDialog(PeopleInfoActivity.this,4).show();
				handler.sendEmptyMessageDelayed(10, 0);
				break;
				
			// Opens only once a config has loaded, since the QR code and IMEI come from it. The
			// screen is started for result 200 so that its result 300 can close this activity.
			case R.id.personCodelayout:
				if (terminalConfig != null) {
					intent = new Intent(this, PersonQRCodeActivity.class);
					Bundle bd = new Bundle();
					bd.putString("qrcode", terminalConfig.qrcode);
					bd.putString("terminalId", terminal.terminalid);
					bd.putString("terminalName", userTerminalInfo.name);
					bd.putInt("isowner", terminal.isowner);
					bd.putString("imei", terminalConfig.imei);
					intent.putExtras(bd);
					startActivityForResult(intent, 200);
				}
				break;

			case R.id.serviceTolayout:
				intent = new Intent(this, ServiceRenewActivity.class);
				intent.putExtra("terminalid", terminal.terminalid);
				startActivity(intent);
				break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_peopleinfo);
		// context and the input method manager are set before initViews and loadTerminalInfo,
		// because showHeadImage and the handler read them.
		context = this;
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		initViews();
		loadTerminalInfo();
	}
	
	/**
	 * Blocks a second save while one is pending: set when Back starts a save and cleared only by a
	 * successful 1037 reply.
	 */
	private boolean exiting = false;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean processed = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (infoChanged && !exiting) {
				exiting = true;
				finishOnSave = true;
				waitDialog.show();
				// Text fields come from the views; height, weight, gender and area code from the
				// cached profile.
				NetworkHelper.requestIfEnabled(handler, new UpdateUserTerminalInfoParams(GlobalState.userKey,
						terminal.userterminalid, birthdayText.getText().toString(), gradeText.getText().toString(),
						mobileText.getText().toString(), nameText.getText().toString(), relationText.getText().toString(),
						userTerminalInfo.height, userTerminalInfo.weight, userTerminalInfo.gender, userTerminalInfo.areacode), this);
			} else {
				finish();
			}
			processed = true;
		}
		return processed;
	}
	
	/**
	 * Input field of the most recently built EditInfoDialog, reassigned by each dialog's
	 * bindViews. Message 10 and the dialog buttons read it.
	 */
	private EditText editInput;
	//编辑信息对话框
	public class EditInfoDialog extends Dialog {
		TextView titleText;
		Button sureButton;
		Button cancelButton;
		Context context;
		/**
		 * Field the dialog edits: 1 grade, 2 relation, 3 name, 4 mobile. The constructor always
		 * replaces -1.
		 */
		int editType = -1;
		
		public EditInfoDialog(Context context,int editType) {
			super(context);
			this.context = context;
			this.editType = editType;
		}
		
		/**
		 * Centres the dialog and makes it 100 pixels narrower than the display, so a
		 * 1080-pixel-wide screen gives 980.
		 */
		public void configureWindow() {
			Window dialogWindow = this.getWindow();
			dialogWindow.setGravity(Gravity.CENTER);
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			
			//根据面板大小，设置对话框大小
			WindowManager m = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display d = m.getDefaultDisplay();
			lp.width = d.getWidth() - 100;
			
			dialogWindow.setAttributes(lp);
			getWindow().setBackgroundDrawable(new BitmapDrawable());
		}
		
		/**
		 * Builds the prompt with the terminal name coloured. The span starts after the fixed
		 * prefix, 3 characters for "请输入" and 5 for "请输入您与", and covers the name's length, so a
		 * two-character name is coloured from index 3 to 5. The field is prefilled from the
		 * matching TextView with the cursor at its end, and mobile edits switch to phone input.
		 */
		public void bindViews() {
			editInput = (EditText) findViewById(R.id.myEdit);
			titleText = (TextView) findViewById(R.id.titleText);
			String text = "";
			String prompt = null;
			Spannable title = null;
			if(editType == 1) {
				prompt = "请输入"+userTerminalInfo.name+"的年级";
				title = new SpannableStringBuilder(prompt);
				title.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.text1)), 3, userTerminalInfo.name.length()+3, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				text = gradeText.getText().toString();
			} else if(editType == 2) {
				prompt = "请输入您与"+userTerminalInfo.name+"的关系";
				title = new SpannableStringBuilder(prompt);
				title.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.text1)), 5, userTerminalInfo.name.length()+5, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				text = relationText.getText().toString();
			} else if(editType == 3) {
				prompt = "请输入"+userTerminalInfo.name+"的新名称";
				title = new SpannableStringBuilder(prompt);
				title.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.text1)), 3, userTerminalInfo.name.length()+3, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				text = nameText.getText().toString();
			} else if(editType == 4) {
				prompt = "请输入"+userTerminalInfo.name+"的手机号码";
				title = new SpannableStringBuilder(prompt);
				title.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.text1)), 3, userTerminalInfo.name.length()+3, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				text = mobileText.getText().toString();
				editInput.setInputType(InputType.TYPE_CLASS_PHONE);
			}
			titleText.setText(title);
			editInput.setText(text);
			editInput.setSelection(text.length());
			cancelButton = (Button) findViewById(R.id.cancelBtn);
			cancelButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_UP) {
						inputMethodManager.hideSoftInputFromWindow(editInput.getWindowToken(),0);
						dismiss();
					}					
					return false;
				}
			});
			sureButton = (Button) findViewById(R.id.sureBtn);
			// Trimmed input that is empty is refused with a toast. Otherwise it only replaces the
			// matching TextView and sets infoChanged; nothing reaches the server until Back is
			// pressed.
			sureButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_UP) {
						String text = editInput.getText().toString().trim();
						if(!"".equals(text)) {
							if(editType == 1) {
								gradeText.setText(text);
							} else if(editType == 2) {
								relationText.setText(text);
							} else if(editType == 3) {
								nameText.setText(text);
							} else if(editType == 4) {
								mobileText.setText(text);
							}
							infoChanged = true;
							inputMethodManager.hideSoftInputFromWindow(editInput.getWindowToken(), 0);
							dismiss();
						} else {
							Toast.makeText(context, "输入不能为空",Toast.LENGTH_SHORT).show();
						}
					}
					return false;
				}
			});
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_myedit);
			configureWindow();
			bindViews();
		}
	}
}
