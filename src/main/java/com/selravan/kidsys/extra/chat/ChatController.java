/*
 * Runs a hold-to-talk voice chat with one terminal: it loads stored messages into a ChatAdapter,
 * starts uploads or downloads for unfinished ones, and saves new recordings as outgoing messages.
 * A press on the record button schedules StartRecordTask after 200 ms. Recorder events come back
 * through onRecorderEvent, which posts or removes handler messages 0x65 and 0x66 and switches the
 * audio route. On release, the visible hint view decides whether the clip is sent, dropped as too
 * short or cancelled. initialize creates the player, recorder, views and adapter that the other
 * methods use, and does so only when external storage is mounted.
 */
package com.selravan.kidsys.extra.chat;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.ConfigPrefs;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.NetworkHelper;
import com.selravan.kidsys.extra.ResultHandler;
import com.selravan.kidsys.extra.StoragePaths;
import com.selravan.kidsys.extra.TerminalUtils;
import com.selravan.kidsys.extra.ToastUtil;
import com.selravan.kidsys.extra.chooseterminalgallery.TerminalIcons;
import com.selravan.kidsys.extra.dialog.CancelTerminalDialog;
import com.selravan.kidsys.extra.dialog.DialogInitializer;
import com.selravan.kidsys.extra.net.GetChatImageMsgParams;
import com.selravan.kidsys.extra.net.TerminalConfigParams;
import com.selravan.kidsys.extra.net.TerminalConfigResult;
import com.selravan.kidsys.extra.net.TerminalListParams;
import com.selravan.kidsys.extra.net.TerminalListResult;
import com.selravan.kidsys.extra.view.ChatListView;
import com.selravan.kidsys.extra.viewcontroller.BaseViewController;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

public class ChatController extends BaseViewController implements View.OnClickListener, View.OnTouchListener,
		RecorderListener {
	private AudioManager audioManager;
	private View rightButton;
	private String recordHint;
	private Handler handler;
	private String terminalId;
	private TerminalConfigResult terminalConfig;
	private TerminalListResult terminalInfo;
	View captureButton;
	String username;
	ResultHandler requestClient;
	private AudioRecorder recorder;
	private AudioPlayer player;
	private String ownAvatarPath;
	private String defaultAvatarPath;
	private View recordHintLayout;
	private TextView recordHintText;
	private View recordHintProgress;
	private View recordingLayout;
	private View volumeIcon;
	private View cancelIcon;
	private View durationLessView;
	private Button recordButton;
	/**
	 * True from ACTION_DOWN until the finger lifts or the info event ends the recording.
	 * StartRecordTask and HideHintTask read it to tell whether the gesture is still live.
	 */
	private boolean recording;
	/**
	 * Holds the time of ACTION_DOWN, not of the recorder start, so the 400 ms and 1200 ms checks
	 * include the 200 ms start delay.
	 */
	private long recordStartTime;
	private StartRecordTask startRecordTask;
	private View earIcon;
	private ChatListView chatList;
	/**
	 * Number of rows in the adapter, used as the offset when paging in older messages.
	 */
	private int messageCount;
	private ChatAdapter adapter;

	/**
	 * Pages in up to ten older rows at offset messageCount and puts them above the current list;
	 * for example, with 10 rows shown, the offset is 10. An empty result changes nothing.
	 */
	private class LoadMoreTask implements Runnable {
		@Override
		public void run() {
			// Ends the pull-to-refresh indicator first, so it also stops when no older rows exist.
			chatList.onRefreshComplete();
			ArrayList<ChatMessage> messages = ChatHelper.queryMessages(GlobalState.userId, terminalId, 10, messageCount,
					activity);
			if (!messages.isEmpty()) {
				processMessages(messages);
				adapter.prependMessages(messages);
				messageCount = adapter.getCount();
				rightButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Runs 400 ms after a gesture ends. It skips hiding when a new press has already set recording
	 * again, so the next recording keeps its hint.
	 */
	class HideHintTask implements Runnable {
		@Override
		public void run() {
			if (!recording) {
				hideRecordHint();
			}
		}
	}

	class StartRecordTask implements Runnable {
		@Override
		public void run() {
			// Because of the 200 ms delay, a quick tap is over before anything starts: ACTION_UP
			// has already cleared recording, so the task does nothing.
			if (recording) {
				player.stop();
				showRecordHint();
				((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
				// In earpiece mode the route switches to normal mode with the speaker on for the
				// recording. onRecorderEvent switches it back to in-call mode when the recording
				// ends.
				if (!adapter.isSpeakerOn()) {
					audioManager.setMode(AudioManager.MODE_NORMAL);
					audioManager.setSpeakerphoneOn(true);
				}
				File file = new File(StoragePaths.chatDir);
				if (!file.exists()) {
					file.mkdirs();
				}
				// Each clip gets a random UUID file name under the chat directory, so clips don't
				// overwrite each other.
				String outputPath = StoragePaths.chatDir + "/" + UUID.randomUUID().toString();
				recorder.start(outputPath);
			}
		}
	}

	/**
	 * Asks for missing permissions and requests the terminal list at once. The screen itself is
	 * built later by initialize.
	 */
	public ChatController(Activity activity, Handler messageHandler, ResultHandler resultHandler) {
		super(activity, R.layout.activity_chat);
		handler = messageHandler;
		requestClient = resultHandler;
		requestPermissions(activity);
		requestTerminalList();
	}

	/**
	 * A null path stores nothing. The recorder leaves the path null after a failure, so a failed
	 * clip is skipped. The message is stored as already read.
	 */
	private void saveMessage(String audioPath) {
		if (audioPath != null) {
			ChatMessage chatMessage = new ChatMessage();
			chatMessage.fromId = GlobalState.userId;
			chatMessage.toId = terminalId;
			chatMessage.timestamp = System.currentTimeMillis();
			chatMessage.content = audioPath;
			chatMessage.isRead = 1;
			ChatHelper.insertMessage(chatMessage, activity.getContentResolver());
		}
	}

	/**
	 * y is relative to the record button, so negative values lie above its top edge. The gesture
	 * counts as cancel once the finger is more than 60 dp above it; at density 2.0 that means y <
	 * -120 px.
	 */
	private boolean isCancelGesture(float y) {
		return y + 60.0f * activity.getResources().getDisplayMetrics().density < 0.0f;
	}

	private void initTitleBar() {
		findViewById(R.id.title_bar_left_iv).setOnClickListener(this);
		((TextView) findViewById(R.id.title_bar_title_tv)).setText(TerminalUtils.terminalName(terminalId));
		rightButton = findViewById(R.id.title_bar_right_iv);
		rightButton.setOnClickListener(this);
	}

	private void initRecorderViews() {
		recordButton = (Button) findViewById(R.id.recorder_btn);
		recordButton.setOnTouchListener(this);
		chatList = (ChatListView) findViewById(R.id.listview);
		recordHintLayout = findViewById(R.id.recorder_hint_rl);
		recordHintText = (TextView) findViewById(R.id.recorder_hint_desc_tv);
		recordHintProgress = findViewById(R.id.recorder_hint_progress);
		recordingLayout = findViewById(R.id.recorder_hint_recording_ll);
		volumeIcon = findViewById(R.id.recorder_hint_volume_iv);
		cancelIcon = findViewById(R.id.recorder_hint_cancel_iv);
		durationLessView = findViewById(R.id.recorder_hint_duration_less);
		earIcon = findViewById(R.id.chat_title_ear_iv);
		captureButton = findViewById(R.id.wcapture_lb);
		// The capture button appears only for the owner of a terminal whose camera setting is
		// non-empty and not "0@0". updateOwnerState and setTerminalConfig repeat this check, and
		// all three must stay the same.
		if (terminalInfo.isowner == 1 && terminalConfig != null && !TextUtils.isEmpty(terminalConfig.camera)
				&& !"0@0".equals(terminalConfig.camera)) {
			captureButton.setVisibility(View.VISIBLE);
			captureButton.setOnClickListener(this);
		} else {
			captureButton.setVisibility(View.GONE);
		}
	}

	private void hideRecordHint() {
		recordHintLayout.setVisibility(View.GONE);
		recordHintText.setVisibility(View.GONE);
		recordingLayout.setVisibility(View.GONE);
		recordHintProgress.setVisibility(View.GONE);
		cancelIcon.setVisibility(View.GONE);
		durationLessView.setVisibility(View.GONE);
	}

	/**
	 * Resets recordHint so that a countdown from the previous recording isn't shown again. The
	 * hint then pops in, fading and scaling from 0 to 1 over 200 ms.
	 */
	private void showRecordHint() {
		recordHint = null;
		recordHintProgress.setVisibility(View.GONE);
		cancelIcon.setVisibility(View.GONE);
		durationLessView.setVisibility(View.GONE);
		recordHintLayout.setVisibility(View.VISIBLE);
		recordingLayout.setVisibility(View.VISIBLE);
		volumeIcon.setBackgroundResource(R.drawable.volume1);
		recordHintText.setText(getString(R.string.slide_up_to_cancel));
		recordHintText.setVisibility(View.VISIBLE);
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.playTogether(ObjectAnimator.ofFloat(recordHintLayout, "alpha", new float[] { 0.0f, 1.0f }),
				ObjectAnimator.ofFloat(recordHintLayout, "scaleX", new float[] { 0.0f, 1.0f }),
				ObjectAnimator.ofFloat(recordHintLayout, "scaleY", new float[] { 0.0f, 1.0f }));
		animatorSet.setDuration(200);
		animatorSet.start();
	}

	/**
	 * Used when the finger slides back out of the cancel zone. It restores the countdown text if
	 * one was set during this recording.
	 */
	private void showSlideUpHint() {
		cancelIcon.setVisibility(View.GONE);
		recordingLayout.setVisibility(View.VISIBLE);
		if (recordHint != null) {
			recordHintText.setText(recordHint);
		} else {
			recordHintText.setText(getString(R.string.slide_up_to_cancel));
		}
	}

	/**
	 * Hiding recordingLayout and showing cancelIcon is itself the state that ACTION_UP and
	 * onRecorderEvent read to choose between sending and cancelling.
	 */
	private void showReleaseToCancel() {
		recordingLayout.setVisibility(View.GONE);
		cancelIcon.setVisibility(View.VISIBLE);
		recordHintText.setText(getString(R.string.release_to_cancel));
	}

	private void showDurationTooShort() {
		recordingLayout.setVisibility(View.GONE);
		durationLessView.setVisibility(View.VISIBLE);
		recordHintText.setText(getString(R.string.duration_less));
	}

	/**
	 * Leaves only the progress view showing; the hint stays up until HideHintTask runs 400 ms
	 * later.
	 */
	private void showSending() {
		recordingLayout.setVisibility(View.GONE);
		recordHintText.setVisibility(View.GONE);
		recordHintProgress.setVisibility(View.VISIBLE);
	}

	/**
	 * The avatar paths must be set before processMessages runs, because it copies them into each
	 * message. The default avatar comes from a preference keyed by user and terminal, with
	 * "relationship_9.png" as the fallback.
	 */
	private void loadChatData() {
		defaultAvatarPath = ConfigPrefs.getString(activity, GlobalState.userId + terminalId + "header",
				"relationship_9.png");
		ownAvatarPath = TerminalIcons.resolveIconPath(activity, TerminalUtils.userTerminalIdOf(terminalId),
				TerminalUtils.terminalGender(terminalId));
		audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Loads the first page of 10 rows at offset 0; LoadMoreTask fetches later pages.
		ArrayList<ChatMessage> messages = ChatHelper.queryMessages(GlobalState.userId, terminalId, 10, 0, activity);
		processMessages(messages);
		adapter = new ChatAdapter(activity, messages);
		adapter.attach(player, handler, this, audioManager);
		chatList.setAdapter(adapter);
		// Scrolls to the last row so that the latest message is visible.
		chatList.setSelection(messages.size() - 1);
		chatList.setCanRefresh(true);
		chatList.setPullRefreshListener(new ChatListView.PullRefreshCallback() {
			@Override
			public void onPullRefresh() {
				loadMoreMessages();
			}
		});
		// messageCount becomes the offset for the next older page.
		messageCount = messages.size();
		updateClearButton(messageCount);
	}

	private void loadMoreMessages() {
		// The load runs 1000 ms after the pull, on the list's own message queue.
		chatList.postDelayed(new LoadMoreTask(), 1000);
	}

	private void requestTerminalList() {
		TerminalListParams params = new TerminalListParams(GlobalState.userKey, GlobalState.userId);
		NetworkHelper.requestIfEnabled(requestClient, params, activity);
	}

	/**
	 * Needs terminalInfo and captureButton, which exist only after initialize has built the views.
	 */
	public void updateOwnerState(int isowner) {
		terminalInfo.isowner = isowner;
		if (isowner == 1 && terminalConfig != null && !TextUtils.isEmpty(terminalConfig.camera)
				&& !"0@0".equals(terminalConfig.camera)) {
			captureButton.setVisibility(View.VISIBLE);
			captureButton.setOnClickListener(this);
		} else {
			captureButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onRecorderEvent(int eventType, AudioRecorder recordingObject) {

		switch (eventType) {

		// Recording started: the level icon is refreshed now, 0x65 is posted after 200 ms, and
		// 0x66 carrying 3 is posted after 12 s. That is 3 s before the 15 s limit
		// AudioRecorderImpl sets.
		case 1:
			updateVolumeIcon();
			handler.sendEmptyMessageDelayed(0x65, 200);
			Message completeMsg = Message.obtain();
			completeMsg.what = 0x66;
			completeMsg.obj = 3;
			handler.sendMessageDelayed(completeMsg, 12000);
			break;
		// Stopped or cancelled: both pending handler messages are removed so that neither fires
		// after the recording ends. In earpiece mode the route returns to in-call mode with the
		// speaker off.
		case 2:
			handler.removeMessages(0x65);
			handler.removeMessages(0x66);
			if (!adapter.isSpeakerOn()) {
				audioManager.setMode(AudioManager.MODE_IN_CALL);
				audioManager.setSpeakerphoneOn(false);
			}
			break;
		// A failure is handled the same way as a stop.
		case 3:
			handler.removeMessages(0x65);
			handler.removeMessages(0x66);
			if (!adapter.isSpeakerOn()) {
				audioManager.setMode(AudioManager.MODE_IN_CALL);
				audioManager.setSpeakerphoneOn(false);
			}
			break;
		// Info event, which MediaRecorder raises when the 15 s maximum duration is reached. No
		// finger lift ends this recording, so the button is reset here, and the visible hint view
		// picks the sending or cancel branch as ACTION_UP does.
		case 4:
			handler.removeMessages(0x65);
			handler.removeMessages(0x66);
			recordButton.setBackgroundResource(R.drawable.recorder_btn_bg_normal);
			recordButton.setText(getString(R.string.hold_to_talk));
			recording = false;
			if (recordingLayout.getVisibility() == View.VISIBLE) {
				showSending();
				saveMessage(recorder.getOutputPath());
				recordButton.postDelayed(new HideHintTask(), 400);
			} else if (cancelIcon.getVisibility() == View.VISIBLE) {
				hideRecordHint();
				recorder.deleteOutputFile();
			}
			if (!adapter.isSpeakerOn()) {
				audioManager.setMode(AudioManager.MODE_IN_CALL);
				audioManager.setSpeakerphoneOn(false);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * If storage write, storage read or microphone access is missing, all three are requested
	 * together under request code 1. The result is delivered to the activity.
	 */
	void requestPermissions(Activity activity) {
		int checkAudio = ContextCompat.checkSelfPermission(activity,
				Manifest.permission.RECORD_AUDIO);
		int checkStorateWriter = ContextCompat.checkSelfPermission(activity,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int checkStorateReader = ContextCompat.checkSelfPermission(activity,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		if ((checkStorateWriter != PackageManager.PERMISSION_GRANTED)
				|| (checkStorateReader != PackageManager.PERMISSION_GRANTED)
				|| (checkAudio != PackageManager.PERMISSION_GRANTED)) {
			ActivityCompat.requestPermissions(activity,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
							Manifest.permission.RECORD_AUDIO },
					1);
		}
	}

	/**
	 * Persists the new status first, then refreshes the adapter row.
	 */
	public void onUploadFinished(final ChatMessage msg) {
		ChatHelper.updateStatus(msg, activity);
		adapter.updateMessageStatus(msg);
	}

	public void setTerminalConfig(TerminalConfigResult config) {
		terminalConfig = config;
		if (terminalInfo.isowner == 1 && terminalConfig != null && !TextUtils.isEmpty(terminalConfig.camera)
				&& !"0@0".equals(terminalConfig.camera)) {
			captureButton.setVisibility(View.VISIBLE);
			captureButton.setOnClickListener(this);
		} else {
			captureButton.setVisibility(View.GONE);
		}
	}

	public void processMessages(ArrayList<ChatMessage> messages) {
		for (ChatMessage message : messages) {
			// Type 3 rows in status 2 that are unread are marked read in storage; the in-memory
			// isRead field is left unchanged.
			if (message.type == 3 && message.status == 2 && message.isRead == 0) {
				ChatHelper.markRead(message.messageId, activity);
			}
			// Rows received from the watch come from terminalId (MainService stores them so).
			if (message.fromId.equals(terminalId)) {
				message.isLeft = true;
				message.avatarPath = ownAvatarPath;
				// Status 2 is left alone. Any other status restarts the download with status 0
				// when the network is up, or becomes status 1 when it is down.
				if (message.status != 2) {
					if (NetworkHelper.isNetworkAvailable(activity)) {
						message.status = 0;
						ChatHelper.downloadVoice(message, handler);
					} else {
						message.status = 1;
					}
				}
			} else {
				message.avatarPath = defaultAvatarPath;
				// Outgoing rows follow the same status rule as incoming ones, but the transfer
				// started is an upload.
				if (message.status != 2) {
					if (NetworkHelper.isNetworkAvailable(activity)) {
						message.status = 0;
						ChatHelper.uploadVoice(message, handler);
					} else {
						message.status = 1;
					}
				}
			}
		}
	}

	/**
	 * Returns false and shows a check-sdcard hint when external storage isn't mounted. In that
	 * case the player, recorder and adapter stay null, which is why releaseResources checks them.
	 */
	public boolean initialize() {
		terminalId = getIntent().getStringExtra("terminalid");
		terminalConfig = GlobalState.terminalConfigCache.get(terminalId);
		username = ConfigPrefs.getString(activity, "username", "&");
		terminalInfo = getIntent().getParcelableExtra("terminal");
		// Only a cache miss sends a config request. Until setTerminalConfig is called, the camera
		// button is decided without a config.
		if (terminalConfig == null) {
			TerminalConfigParams params = new TerminalConfigParams(GlobalState.userKey, terminalId);
			NetworkHelper.requestIfEnabled(requestClient, params, activity);
		}
		// Non-owners request the terminal list again, on top of the request the constructor
		// already sent.
		if (terminalInfo.isowner != 1) {
			requestTerminalList();
		}
		initTitleBar();
		boolean created = false;
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			findViewById(R.id.recorder_hint_rl).setVisibility(View.VISIBLE);
			findViewById(R.id.recorder_hint_duration_less).setVisibility(View.VISIBLE);
			recordHintText = (TextView) findViewById(R.id.recorder_hint_desc_tv);
			recordHintText.setVisibility(View.VISIBLE);
			recordHintText.setText(getString(R.string.check_sdcard));
		} else {
			// The player and recorder must exist before loadChatData, which hands the player to
			// the adapter. The listener must be set before any recording can start.
			player = new AudioPlayerImpl();
			recorder = new AudioRecorderImpl();
			recorder.setRecorderListener(this);
			initRecorderViews();
			loadChatData();
			created = true;
		}
		return created;
	}

	/**
	 * Maps the peak amplitude since the last call, in steps of 1000, onto seven icons. For
	 * example, 0–999 gives volume1, 9500 gives level 9 and volume4, and 26000 or more falls
	 * through to volume7. A released recorder reports 0.
	 */
	public void updateVolumeIcon() {
		int level = recorder.getAmplitude() / 1000;
		switch (level) {
		case 0: {
			volumeIcon.setBackgroundResource(R.drawable.volume1);
			break;
		}
		case 1:
		case 2:
		case 3: {
			volumeIcon.setBackgroundResource(R.drawable.volume2);
			break;
		}
		case 4:
		case 5:
		case 6:
		case 7: {
			volumeIcon.setBackgroundResource(R.drawable.volume3);
			break;
		}
		case 8:
		case 9:
		case 10:
		case 11:
		case 12: {
			volumeIcon.setBackgroundResource(R.drawable.volume4);
			break;
		}
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18: {
			volumeIcon.setBackgroundResource(R.drawable.volume5);
			break;
		}
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25: {
			volumeIcon.setBackgroundResource(R.drawable.volume6);
			break;
		}
		default: {
			volumeIcon.setBackgroundResource(R.drawable.volume7);
			break;
		}
		}
	}

	/**
	 * The text is kept in recordHint even while the cancel hint shows, so showSlideUpHint can
	 * restore it when the finger moves back.
	 */
	public void showCountdown(int left) {
		recordHint = getString(R.string.seconds_left1) + left + getString(R.string.seconds_left2);
		if (recordingLayout.getVisibility() == View.VISIBLE) {
			recordHintText.setText(recordHint);
		}
	}

	/**
	 * Saves the downloaded content to storage, then refreshes the row.
	 */
	public void onDownloadFinished(ChatMessage msg) {
		ChatHelper.updateMessageContent(msg, activity);
		adapter.updateMessage(msg);
	}

	/**
	 * Removes pending handler messages before releasing media, so none arrive afterwards. The
	 * route goes back to normal mode with the speaker on when the adapter is not in speaker mode.
	 */
	public void releaseResources() {
		handler.removeMessages(0x65);
		handler.removeMessages(0x66);
		if (player != null) {
			player.release();
		}
		if (recorder != null) {
			recorder.release();
		}
		if (adapter != null && !adapter.isSpeakerOn()) {
			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.setSpeakerphoneOn(true);
		}
	}

	public void updateClearButton(int newData) {
		// INVISIBLE rather than GONE keeps the button's space in the title bar layout.
		if (newData > 0) {
			rightButton.setVisibility(View.VISIBLE);
		} else {
			rightButton.setVisibility(View.INVISIBLE);
		}
	}

	public void showEar() {
		earIcon.setVisibility(View.VISIBLE);
	}

	public void hideEar() {
		earIcon.setVisibility(View.INVISIBLE);
	}

	/**
	 * Appends rows newer than the adapter's last message id. With no last id, it queries from "-1"
	 * and replaces the whole list. Either way, the clear button is shown, even when nothing new
	 * arrived.
	 */
	public void refreshMessages() {
		String id = adapter.getLastMessageId();
		if (id != null) {
			ArrayList<ChatMessage> messages = ChatHelper.queryMessagesAfter(GlobalState.userId, terminalId, id, activity);
			if (!messages.isEmpty()) {
				processMessages(messages);
				adapter.appendMessages(messages);
				chatList.setSelection(adapter.getCount() - 1);
			}

		} else {
			ArrayList<ChatMessage> messages = ChatHelper.queryMessagesAfter(GlobalState.userId, terminalId,
					String.valueOf(-1), activity);
			if (!messages.isEmpty()) {
				processMessages(messages);
				adapter.setMessages(messages);
				chatList.setSelection(adapter.getCount() - 1);
			}
		}
		messageCount = adapter.getCount();
		rightButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {

		case R.id.title_bar_left_iv:
			finish();
			break;

		// Only a capture request is sent here, and this screen doesn't wait for its reply.
		case R.id.wcapture_lb:
			GetChatImageMsgParams params = new GetChatImageMsgParams(GlobalState.userKey, GlobalState.userId,
					terminalId, username);
			NetworkHelper.requestIfEnabled(requestClient, params, activity);
			ToastUtil.showShort(activity, "Command has been sent , please wait");
			break;

		case R.id.title_bar_right_iv:

			new CancelTerminalDialog(activity, getString(R.string.delete), getString(R.string.confirm_clear_message),
					new DialogInitializer() {
						@Override
						public void onConfirm() {
							// Runs only after the user confirms. It deletes the stored
							// conversation, then empties the adapter and hides the clear button.
							ChatHelper.deleteConversation(GlobalState.userId, terminalId, activity);
							rightButton.setVisibility(View.INVISIBLE);
							adapter.setMessages(new ArrayList<ChatMessage>());
							adapter.notifyDataSetChanged();

						}

						@Override
						public void onCancel() {

						}
					}).show();
			break;
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		switch (motionEvent.getAction()) {

		case MotionEvent.ACTION_DOWN: {

			int checkAudio = ContextCompat.checkSelfPermission(activity,
					Manifest.permission.RECORD_AUDIO);
			// Without microphone permission, the press only requests it under code 2. The break
			// leaves recording false, so nothing is recorded.
			if (checkAudio != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(activity,
						new String[] { Manifest.permission.RECORD_AUDIO }, 2);
				break;
			} else {
				recordButton.setBackgroundResource(R.drawable.recorder_btn_bg_pressed);
				recordButton.setText(getString(R.string.release_to_finish));
				// Removes a start still pending from an earlier press, so only one StartRecordTask
				// can fire.
				recordButton.removeCallbacks(startRecordTask);
				startRecordTask = new StartRecordTask();
				recordButton.postDelayed(startRecordTask, 200);
				// recording is set now, before the task runs, so an early ACTION_UP can still stop
				// the start.
				recording = true;
				recordStartTime = System.currentTimeMillis();
				break;
			}
		}
		case MotionEvent.ACTION_MOVE: {
			// Slide tracking begins 400 ms after the press, which is 200 ms after recording was
			// scheduled to start.
			if (recording && System.currentTimeMillis() - recordStartTime > 400) {
				if (isCancelGesture(motionEvent.getY())) {
					// Each branch acts only when the finger changes zone, so repeated moves don't
					// reset the hint text.
					if (cancelIcon.getVisibility() != View.VISIBLE) {
						recordButton.setText(getString(R.string.release_to_cancel));
						showReleaseToCancel();
					}
				} else if (recordingLayout.getVisibility() != View.VISIBLE) {
					recordButton.setText(getString(R.string.release_to_finish));
					showSlideUpHint();
				}
			}
			break;
		}

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP: {
			if (recording) {
				recordButton.setText(getString(R.string.hold_to_talk));
				recordButton.setBackgroundResource(R.drawable.recorder_btn_bg_normal);
				recording = false;
				// 如果录音正常开始，则stop录音
				if (recordingLayout.getVisibility() == View.VISIBLE) {
					// A clip under 1200 ms from the press, which is about 1 s of actual recording
					// given the 200 ms delay, is cancelled and deleted instead of sent.
					if (System.currentTimeMillis() - recordStartTime < 1200) {
						showDurationTooShort();
						recorder.cancel();
					} else {
						showSending();
						saveMessage(recorder.stopAndGetPath());
					}
					recordButton.postDelayed(new HideHintTask(), 400);
				} else if (cancelIcon.getVisibility() == View.VISIBLE) {
					recorder.cancel();
					recordButton.postDelayed(new HideHintTask(), 400);
				}
			}
			break;
		}

		default: {
			break;
		}
		}

		// Returning false lets the Button's own touch handling run too. Because the button is
		// clickable, it keeps receiving the rest of the gesture.
		return false;
	}
}
