/*
 * Binds ChatMessage records to rows of a list. Voice messages (type 0 or 2) get a left or right
 * bubble depending on isLeft, and every other type gets an image row; in both, the widgets shown
 * depend on status 0, 1 or 2. Once attach() supplies the player, handler, controller and audio
 * manager, tapping a ready voice bubble starts or stops playback. The adapter tracks the playing
 * row and animates it from player events. A long press offers a speaker or earpiece toggle or
 * deletion, and the resend button retries the download or upload. Time headers are recomputed
 * whenever the list is replaced or extended.
 */
package com.selravan.kidsys.extra.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.activity.ChatImageMessageDetail;
import com.selravan.kidsys.extra.Logger;
import com.selravan.kidsys.extra.NetworkHelper;
import com.selravan.kidsys.extra.chooseterminalgallery.TerminalIcons;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ChatAdapter extends BaseAdapter implements PlayerListener {
    private ArrayList<ChatMessage> messages;
    private Context context;
    private final LayoutInflater inflater;
    private final AnimationDrawable leftPlayAnim;
    private final AnimationDrawable rightPlayAnim;
    private AudioPlayer player;
    /**
     * Id of the message currently playing, or null. bindVoiceMessage uses it to restore the
     * animation, and long presses are ignored while it is set.
     */
    private String playingMessageId;
    /**
     * Play-state view of the row that started playback. Player events animate this stored view.
     */
    private View playingView;
    private ChatController callController;
    private AudioManager audioManager;
    /**
     * True while audio goes to the speaker. attach() sets it to true, and the long-press dialog
     * flips it.
     */
    private boolean speakerOn;
    private Handler handler;

    public ChatAdapter(Context context, ArrayList<ChatMessage> messages) {
        this.messages = messages;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        leftPlayAnim = (AnimationDrawable) context
                .getResources().getDrawable(R.drawable.audio_playing_left);
        rightPlayAnim = (AnimationDrawable) context
                .getResources().getDrawable(R.drawable.audio_playing_right);

        updateTimestamps();
    }

    /**
     * Pads the seconds label with spaces on the outer side, so a longer clip makes a wider bubble:
     * left bubbles put the spaces before the number, right bubbles after it. 0 returns "0\"" with
     * no padding. Any value above 14, and any negative value, falls to the default and shows 15;
     * for example, 40 gives the padded 15" label.
     */
    private String voiceDurationText(int duration, boolean isLeft) {
        switch (duration) {
            case 0:
                return "0\"";
            case 1:
                return isLeft ? "        1\"" : "1\"        ";
            case 2:
                return isLeft ? "          2\"" : "2\"          ";
            case 3:
                return isLeft ? "            3\"" : "3\"            ";
            case 4:
                return isLeft ? "              4\"" : "4\"              ";
            case 5:
                return isLeft ? "                5\"" : "5\"                ";
            case 6:
                return isLeft ? "                 6\"" : "6\"                 ";
            case 7:
                return isLeft ? "                   7\"" : "7\"                   ";
            case 8:
                return isLeft ? "                     8\"" : "8\"                     ";
            case 9:
                return isLeft ? "                       9\"" : "9\"                       ";
            case 10:
                return isLeft ? "                         10\"" : "10\"                         ";
            case 11:
                return isLeft ? "                          11\"" : "11\"                          ";
            case 12:
                return isLeft ? "                           12\"" : "12\"                           ";
            case 13:
                return isLeft ? "                            13\"" : "13\"                            ";
            case 14:
                return isLeft ? "                             14\"" : "14\"                             ";
            default:
                return isLeft ? "                              15\"" : "15\"                              ";
        }

    }

    /**
     * Fills a voice row with an optional time header, the avatar, and then the widgets chosen by
     * status.
     */
    private void bindVoiceMessage(View view, ChatMessage chatMsg) {
        View redPoint;
        View playView;
        TextView sendTimeText = (TextView) view
                .findViewById(R.id.chat_item_sendtime_tv);
        if (chatMsg.showTime) {
            sendTimeText.setText(chatMsg.timeText);
            sendTimeText.setVisibility(View.VISIBLE);
        } else {
            sendTimeText.setVisibility(View.GONE);
        }
        ImageView userhead = (ImageView) view.findViewById(R.id.chat_item_userhead_iv);
        // Incoming avatars, and any avatar whose file exists, are decoded from disk. Otherwise
        // avatarPath is opened as an asset name. If that open fails, the error is printed and the
        // avatar is left unset.
        if (chatMsg.isLeft || new File(chatMsg.avatarPath).exists()) {
            userhead.setImageBitmap(BitmapFactory.decodeFile(chatMsg.avatarPath));
        } else {
            try {
                userhead.setImageBitmap(BitmapFactory.decodeStream(context.getAssets().open(chatMsg.avatarPath)));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        TextView contentText = (TextView) view.findViewById(R.id.chat_item_content_tv);
        View progressBar = view.findViewById(R.id.chat_item_loading_pb);
        View resendButton = view.findViewById(R.id.chat_item_resend_iv);
        redPoint = view.findViewById(R.id.chat_item_red_point);
        playView = view.findViewById(R.id.chat_playstate_iv);
        // Status 0 shows only the progress bar, 1 the resend button, and 2 the duration and play
        // control. Any other value leaves the layout's default visibility.
        switch (chatMsg.status) {
            case 0:
                progressBar.setVisibility(View.VISIBLE);
                resendButton.setVisibility(View.GONE);
                playView.setVisibility(View.GONE);
                contentText.setText("");
                redPoint.setVisibility(View.GONE);
                break;
            case 1:
                progressBar.setVisibility(View.GONE);
                resendButton.setVisibility(View.VISIBLE);
                resendButton.setOnClickListener(new ResendClickListener(chatMsg));
                playView.setVisibility(View.GONE);
                contentText.setText("");
                redPoint.setVisibility(View.GONE);
                break;
            case 2:
                progressBar.setVisibility(View.GONE);
                resendButton.setVisibility(View.GONE);
                playView.setVisibility(View.VISIBLE);
                contentText.setText(voiceDurationText(chatMsg.duration,
                        chatMsg.isLeft));
                // The red dot appears only while isRead is 0.
                redPoint.setVisibility(chatMsg.isRead == 0 ? View.VISIBLE : View.GONE);
                // The tag records which side the row is on; updatePlayAnimation casts it to
                // Boolean to choose the left or right drawables.
                playView.setTag(chatMsg.isLeft);
                contentText.setOnClickListener(new MessageClickListener(chatMsg, playView));
                contentText.setOnLongClickListener(new MessageLongClickListener(chatMsg));
                // Rows are rebuilt on every refresh, so this restarts the animation on the row of
                // the message that is playing.
                updatePlayAnimation(playView, chatMsg.messageId.equals(playingMessageId));
                if (chatMsg.type == 2) {
                    view.findViewById(R.id.chat_item_category).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.chat_item_category).setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * While playing, sets the shared left or right AnimationDrawable as the background and starts
     * it. Otherwise, stops any animation on the view and shows the static frame. Because each side
     * has one shared drawable instance, only one row per side can animate at a time. A null view,
     * such as playingView before any playback, is ignored.
     */
    private void updatePlayAnimation(View playView, boolean playing) {
        if (playView == null) {
            return;
        }
        if ((Boolean) playView.getTag()) {
            if (playing) {
                playView.setBackgroundDrawable(leftPlayAnim);
                leftPlayAnim.start();
            } else {
                Drawable d = playView.getBackground();
                if (d instanceof AnimationDrawable) {
                    ((AnimationDrawable) d).stop();
                }
                playView.setBackgroundResource(R.drawable.audio_playing_left3);
            }
        } else {
            if (playing) {
                playView.setBackgroundDrawable(rightPlayAnim);
                rightPlayAnim.start();
            } else {
                Drawable d = playView.getBackground();
                if (d instanceof AnimationDrawable) {
                    ((AnimationDrawable) d).stop();
                }
                playView.setBackgroundResource(R.drawable.audio_playing_right3);
            }
        }
    }

    /**
     * Image rows use the same time-header and avatar logic as voice rows. At status 2 they show a
     * 128x128 thumbnail loaded from the path in content, with the same long-press menu and a tap
     * that opens the detail screen.
     */
    private void bindImageMessage(View view, final ChatMessage chatMsg) {
        TextView sendTimeText = (TextView) view.findViewById(R.id.chat_item_sendtime_tv);
        View cameraView = view.findViewById(R.id.remote_camera_iv);
        if (chatMsg.showTime) {
            sendTimeText.setText(chatMsg.timeText);
            sendTimeText.setVisibility(View.VISIBLE);
        } else {
            sendTimeText.setVisibility(View.GONE);
        }

        ImageView userhead = (ImageView) view.findViewById(R.id.chat_item_userhead_iv);
        if (chatMsg.isLeft || new File(chatMsg.avatarPath).exists()) {
            userhead.setImageBitmap(BitmapFactory.decodeFile(chatMsg.avatarPath));
        } else {
            try {
                userhead.setImageBitmap(BitmapFactory.decodeStream(context.getAssets().open(chatMsg.avatarPath)));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        TextView contentText = (TextView) view.findViewById(R.id.chat_item_content_tv);
        View resendButton = view.findViewById(R.id.chat_item_resend_iv);
        final ImageView chatImageView = (ImageView) view.findViewById(R.id.chat_img_msg_iv);
        View progressBar = view.findViewById(R.id.chat_item_loading_pb);
        switch (chatMsg.status) {
            case 0:
                progressBar.setVisibility(View.VISIBLE);
                resendButton.setVisibility(View.GONE);
                break;
            case 1:
                progressBar.setVisibility(View.GONE);
                resendButton.setVisibility(View.VISIBLE);
                resendButton.setOnClickListener(new ResendClickListener(chatMsg));
                break;
            case 2:
                progressBar.setVisibility(View.GONE);
                resendButton.setVisibility(View.GONE);
                chatImageView.setVisibility(View.VISIBLE);
                Logger.getDefaultLogger().logInfo(" chatMsg.content:" + chatMsg.content);
                chatImageView.setImageBitmap(TerminalIcons.loadBitmap(128, 128, chatMsg.content));
                chatImageView.setOnLongClickListener(new MessageLongClickListener(chatMsg));
                chatImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The detail screen receives the image path plus the thumbnail's on-screen
                        // position and size.
                        Intent intent = new Intent(context, ChatImageMessageDetail.class);
                        int[] location = new int[2];
                        chatImageView.getLocationOnScreen(location);
                        intent.putExtra("imagePath", chatMsg.content);
                        intent.putExtra("locationX", location[0]);
                        intent.putExtra("locationY", location[1]);
                        intent.putExtra("width", chatImageView.getWidth());
                        intent.putExtra("height", chatImageView.getHeight());
                        context.startActivity(intent);

                    }
                });
                // On image rows duration works as a flag: the value 2 shows the remote camera
                // marker.
                if (chatMsg.duration == 2) {
                    cameraView.setVisibility(View.VISIBLE);
                } else {
                    cameraView.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Walks the messages in order and shows a header on each one whose timestamp is more than five
     * minutes (300000 ms) after the last message that showed a header. lastMessageTime starts at
     * 0. Example: messages at 0:00, 0:03 and 0:07 minutes after an earlier header get headers on
     * the first and third, because 0:03 is within five minutes of 0:00 and 0:07 is not. timeText
     * is built only when it is null: "today HH:mm" for today's messages, otherwise a long date in
     * the device locale.
     */
    public void updateTimestamps() {
        long lastMessageTime = 0;
        for (ChatMessage message : messages) {
            if (message.timestamp - lastMessageTime > 5 * 60 * 1000) {
                message.showTime = true;
                lastMessageTime = message.timestamp;
                if (message.timeText == null) {
                    if (DateUtils.isToday(message.timestamp)) {
                        String timeHHmmText = new SimpleDateFormat(" HH:mm").format(new Date(message.timestamp));
                        message.timeText = context.getString(R.string.today) + timeHHmmText;
                    } else {
                        message.timeText = DateFormat.getDateInstance(DateFormat.LONG, context.getResources().getConfiguration().locale).format(new Date(message.timestamp));
                    }
                }
            } else {
                message.showTime = false;
            }
        }
    }

    @Override
    public void onPlayerEvent(int event, AudioPlayer player) {
        // Event 1 starts the stored row's animation. Events 2 and 3 stop it and clear
        // playingMessageId, which lets long presses work again.
        switch (event) {
            case 1:
                updatePlayAnimation(playingView, true);
                break;
            case 2:
                updatePlayAnimation(playingView, false);
                playingMessageId = null;
                break;
            case 3:
                updatePlayAnimation(playingView, false);
                playingMessageId = null;
                break;
        }
    }

    /**
     * Copies status and duration onto the first message with the same id and refreshes the list.
     * An unknown id, or a null list, changes nothing.
     */
    public void updateMessageStatus(ChatMessage chatMsg) {
        if (messages != null) {
            for (ChatMessage message : messages) {
                if (message.messageId.equals(chatMsg.messageId)) {
                    message.status = chatMsg.status;
                    message.duration = chatMsg.duration;
                    notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * Until this is called, player and handler stay null, so taps and resends do nothing. The
     * long-press dialog uses callController and audioManager directly. Starts in speaker mode and
     * registers this adapter to receive player events.
     */
    public void attach(AudioPlayer player, Handler handler, ChatController callController, AudioManager audioManager) {
        this.player = player;
        this.handler = handler;
        this.callController = callController;
        this.audioManager = audioManager;
        this.speakerOn = true;
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(true);
        player.setPlayerListener(this);
    }

    /**
     * Keeps the given list object itself, then recomputes headers and refreshes.
     */
    public void setMessages(ArrayList<ChatMessage> messages) {
        this.messages = messages;
        updateTimestamps();
        notifyDataSetChanged();
    }

    public String getLastMessageId() {
        if (messages != null && !messages.isEmpty()) {
            return messages.get(messages.size() - 1).messageId;
        } else {
            return null;
        }
    }

    /**
     * Uses the same id match as updateMessageStatus: the first match takes the new status and
     * duration, and the list is refreshed.
     */
    public void updateMessage(ChatMessage message) {
        if (messages != null) {
            for (ChatMessage item : messages) {
                if (item.messageId.equals(message.messageId)) {
                    item.status = message.status;
                    item.duration = message.duration;
                    notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * Adds the new messages to the end of the current list, or adopts the given list if there is
     * none yet.
     */
    public void appendMessages(ArrayList<ChatMessage> messages) {
        if (this.messages != null) {
            this.messages.addAll(messages);
        } else {
            this.messages = messages;
        }
        updateTimestamps();
        notifyDataSetChanged();
    }

    /**
     * Older messages go in front: the current items are appended to the caller's list, which then
     * becomes the adapter's list, so the argument is modified.
     */
    public void prependMessages(ArrayList<ChatMessage> messages) {
        if (this.messages != null) {
            messages.addAll(this.messages);
        }
        this.messages = messages;
        updateTimestamps();
        notifyDataSetChanged();
    }

    public boolean isSpeakerOn() {
        return speakerOn;
    }

    class MessageLongClickListener implements View.OnLongClickListener {
        private ChatMessage message;

        public MessageLongClickListener(ChatMessage message) {
            this.message = message;
        }

        @Override
        public boolean onLongClick(View v) {
            // The menu is offered only when no message is playing.
            if (messages != null && playingMessageId == null) {
                // The first option is labelled with the mode it will switch to.
                String primary = speakerOn ? context.getString(R.string.play_mode_call) : context.getString(R.string.play_mode_normal);
                new ChoiceDialog(context, primary, new ChoiceDialog.ChoiceListener() {
                    @Override
                    public void onPrimaryClick() {
                        if (speakerOn) {
                            speakerOn = false;
                            callController.showEar();
                            // MODE_IN_CALL together with speakerphone off sends playback to the
                            // earpiece; the else branch reverses both settings.
                            audioManager.setMode(AudioManager.MODE_IN_CALL);
                            audioManager.setSpeakerphoneOn(false);
                        } else {
                            speakerOn = true;
                            callController.hideEar();
                            audioManager.setMode(AudioManager.MODE_NORMAL);
                            audioManager.setSpeakerphoneOn(true);
                        }
                    }

                    @Override
                    public void onSecondaryClick() {
                        // Deletes the message through ChatHelper using its content and id, removes
                        // it from the list, and reports the new count to the controller.
                        ChatHelper.deleteMessage(message.content, message.messageId, context);
                        messages.remove(message);
                        notifyDataSetChanged();
                        callController.updateClearButton(messages.size());
                    }
                }).show();
                // Consumed, so a normal click does not also fire after the long press.
                return true;
            }
            return false;
        }
    }

    class MessageClickListener implements View.OnClickListener {
        private ChatMessage message;
        private View playView;

        public MessageClickListener(ChatMessage chatMsg, View playView) {
            this.message = chatMsg;
            this.playView = playView;
        }

        @Override
        public void onClick(View v) {
            // Only ready messages (status 2) play, and only after attach() has set the player.
            if (player != null && message.status == 2) {
                // Tapping the message whose file the player holds stops playback; the player's
                // events then stop the animation.
                if (message.content.equals(player.getPath())) {
                    player.stop();
                } else {
                    // The previous row's animation is stopped before playingView moves to this
                    // row.
                    updatePlayAnimation(playingView, false);
                    playingView = playView;
                    playingMessageId = message.messageId;
                    player.play(message.content);
                    // Only incoming messages that are still unplayed are marked read, both through
                    // ChatHelper and in memory, which hides the red dot on the next refresh.
                    if (message.isLeft && message.isRead == 0) {
                        // mark as read
                        ChatHelper.markRead(message.messageId, context);
                        message.isRead = 1;
                        notifyDataSetChanged();
                    }
                }
            }
        }
    }

    class ResendClickListener implements View.OnClickListener {
        private ChatMessage message;

        public ResendClickListener(ChatMessage chatMsg) {
            super();
            this.message = chatMsg;
        }

        @Override
        public void onClick(View v) {
            // Does nothing without a handler from attach() or an available network.
            if (handler != null && NetworkHelper.isNetworkAvailable(context)) {
                // Puts the row back to status 0 so it shows progress. Incoming messages are
                // downloaded again and outgoing ones uploaded again.
                message.status = 0;
                notifyDataSetChanged();
                if (message.isLeft) {
                    ChatHelper.downloadVoice(message, handler);
                } else {
                    ChatHelper.uploadVoice(message, handler);
                }
            }
        }
    }

    @Override
    public int getCount() {
        return messages == null ? 0 : messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    /**
     * Item ids are not used; every row returns 0.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }


    /**
     * Inflates a new row on every call and ignores convertView, so no state carries over from a
     * previous row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        final ChatMessage chatMsg = messages.get(position);

        // Types 0 and 2 are voice rows. Every other type uses the image layout, which is always
        // left-sided whatever isLeft says.
        if (chatMsg.type == 0 || chatMsg.type == 2) {
            view = inflater.inflate(chatMsg.isLeft ? R.layout.chatting_item_left : R.layout.chatting_item_right, null);
            bindVoiceMessage(view, chatMsg);
        } else {
            view = inflater.inflate(R.layout.chatting_item_img_left, null);
            bindImageMessage(view, chatMsg);
        }
        return view;
    }
}
