/*
 * Shows a feedback chat between the user and the developers, built on FeedbackAgent's default
 * Conversation. onCreate saves the stored username into the agent's user info, connects the
 * pull-to-refresh list and the send button, then syncs once. syncConversation is the only path
 * that exchanges replies with the server, and its listener updates the refresh-time label,
 * refreshes the adapter and shows toasts. ReplyAdapter reads the reply list straight from the
 * conversation each time and puts a greeting row in front, so every list position is one ahead of
 * its reply index. Any exception during setup is printed and the screen closes.
 */
package com.selravan.kidsys.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.ConfigPrefs;
import com.selravan.kidsys.extra.ToastUtil;
import com.selravan.kidsys.extra.view.PullRefreshListView;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.DevReply;
import com.umeng.fb.model.Reply;
import com.umeng.fb.model.UserInfo;

import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 意见反馈的对话界面
 * 
 */
public class ConversationActivity extends AutoLoginActivity {

    private FeedbackAgent agent;
    private Conversation conversation;
    EditText contentEdit;
    private ReplyAdapter adapter;
    private PullRefreshListView refreshListView;
    /**
     * Set to true only by the pull gesture; it decides whether the sync listener ends the pull
     * animation or only updates the time label, and whether an empty result shows a toast. It is
     * reset after every received sync result.
     */
    private boolean refreshing;

    // 刷新用户反馈内容
    void syncConversation() {
        // The same listener handles syncs started by pulling, by sending and by onCreate; it tells
        // them apart only through the refreshing flag.
        Conversation.SyncListener listener = new Conversation.SyncListener() {

            @Override
            public void onReceiveDevReply(final List<DevReply> list) {
                // 更新刷新时间
                String refreshTime = getString(R.string.refresh_time) + new SimpleDateFormat("MM-dd HH:mm:ss").format(new Date());
                // finishRefresh is called only when a pull is in progress, so a sync started by
                // sending or by onCreate just changes the label.
                if (refreshing) {
                    refreshListView.finishRefresh(refreshTime);
                } else {
                    refreshListView.setRefreshTime(refreshTime);
                }

                // 有网络连接
                if (list != null) {
                    // 有数据
                    if (!list.isEmpty()) {
                        // The adapter holds no copy of the replies, so notifying it is enough to
                        // re-read the conversation's updated list.
                        adapter.notifyDataSetChanged();
                    } else if (refreshing) {
                        // 下拉刷新时，无数据
                        ToastUtil.showShort(getApplicationContext(), getString(R.string.no_response));
                    }
                } else {
                    // 没有网络连接
                    ToastUtil.showShort(getApplicationContext(), getString(R.string.app_no_connection));
                }
                // Cleared after every result, including a failed one, so the next sync that is not
                // a pull is treated as a quiet sync.
                refreshing = false;
            }

            @Override
            public void onSendUserReply(List<Reply> list) {
                // Refreshes the list so the reply the user just sent shows up.
                adapter.notifyDataSetChanged();
            }

        };

        // onCreate calls this only after conversation and adapter are assigned, because both
        // listener callbacks use the adapter.
        conversation.sync(listener);
    }

    class ReplyAdapter extends BaseAdapter {

        Context context;
        LayoutInflater inflater;

        public ReplyAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        // DevReply has no public constructor, so the greeting entry is built through reflection
        private DevReply createDevReply(String content) {
            // If the lookup or the call fails, the exception is printed and null is returned. The
            // four fixed strings only fill the constructor's other arguments.
            Constructor<DevReply> constructor;
            DevReply reply = null;
            try {
                constructor = DevReply.class.getDeclaredConstructor(String.class, String.class, String.class, String.class, String.class);
                constructor.setAccessible(true);
                reply = constructor.newInstance(content, "appkey", "userid", "feedback_id", "user_name");
            } catch (Exception e) {
                e.printStackTrace();
            }

            return reply;
        }

        // the first row is the greeting message, followed by the replies
        @Override
        public int getCount() {
            // A null reply list still gives one row for the greeting; for example, three replies
            // give four rows.
            List<Reply> list = conversation.getReplyList();
            return list == null ? 1 : list.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return conversation.getReplyList().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows reuse the ViewHolder stored in the view's tag, so findViewById runs
            // only when a row is first inflated.
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.umeng_fb_list_item, null);
                holder = new ViewHolder();
                holder.dateText = ((TextView) convertView.findViewById(R.id.umeng_fb_reply_date));
                holder.contentText = ((TextView) convertView.findViewById(R.id.umeng_fb_reply_content));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Reply item;
            // The greeting is rebuilt from the string resource on every bind of row 0; any other
            // row p shows reply p - 1, so row 3 shows reply index 2.
            if (position == 0) {
                item = createDevReply(getString(R.string.feedback_init_msg));
            } else {
                item = conversation.getReplyList().get(position - 1);
            }
            // A fresh LayoutParams is made on every bind, so a recycled row that used to be on the
            // other side does not keep its old alignment rule.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (item instanceof DevReply) {
                // 开发者的反馈
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                holder.contentText.setLayoutParams(params);
                holder.contentText.setBackgroundResource(R.drawable.chatfrom_bg);
            } else {
                // 用户的反馈
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                holder.contentText.setLayoutParams(params);
                holder.contentText.setBackgroundResource(R.drawable.chatto_bg);
            }

            // The date comes from the reply itself, including the built greeting, and is formatted
            // in the device's default date-time style.
            holder.dateText.setText(SimpleDateFormat.getDateTimeInstance().format(item.getDatetime()));
            holder.contentText.setText(item.getContent());

            return convertView;
        }

        class ViewHolder {
            TextView dateText;
            TextView contentText;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.umeng_fb_activity_conversation);

        try {
            // Everything up to the click handlers is inside one try block, so a failure at any
            // step, such as creating the agent, closes the screen instead of leaving it half set
            // up.
            agent = new FeedbackAgent(this);
            UserInfo info = agent.getUserInfo();
            if (info == null) {
                info = new UserInfo();
            }
            Map<String, String> contact = info.getContact();
            if (contact == null) {
                contact = new HashMap<String, String>();
            }
            // Overwrites any existing "plain" contact with the saved username, or with the default
            // string when none is saved; other contact keys are kept.
            contact.put("plain", ConfigPrefs.getString(this, "username", "未知用户"));
            info.setContact(contact);
            agent.setUserInfo(info);

            conversation = agent.getDefaultConversation();

            refreshListView = (PullRefreshListView) findViewById(R.id.umeng_fb_reply_list);
            // setCanRefresh enables the pull gesture, whose onRefresh sets the flag before syncing
            // so the listener treats the result as a pull; onLoadMore does nothing.
            refreshListView.setCanRefresh(true);
            refreshListView.setPullRefreshListener(new PullRefreshListView.PullRefreshListener() {

                @Override
                public void onRefresh() {
                    refreshing = true;
                    syncConversation();
                }

                @Override
                public void onLoadMore() {

                }

            });
            adapter = new ReplyAdapter(this);
            refreshListView.setAdapter(adapter);

            // The first sync at startup fills the list and sets the refresh-time label without a
            // pull animation.
            syncConversation();

            findViewById(R.id.title_bar_left_iv).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            TextView tvTitle = (TextView) findViewById(R.id.title_bar_title_tv);
            tvTitle.setText(getString(R.string.about_suggest_tickling));
            tvTitle.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            contentEdit = (EditText) findViewById(R.id.umeng_fb_reply_content);
            contentEdit.requestFocus();
            findViewById(R.id.umeng_fb_send).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Input that is empty or only whitespace is ignored, and nothing is sent.
                    String inputText = contentEdit.getEditableText().toString().trim();
                    if (TextUtils.isEmpty(inputText)) {
                        return;
                    }
                    // The box is cleared before the reply is queued; addUserReply stores the
                    // trimmed text and the sync that follows uploads it.
                    contentEdit.getEditableText().clear();
                    conversation.addUserReply(inputText);
                    syncConversation();
                    // The keyboard is hidden only when the input method service is available.
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
                    }
                }
            });
        } catch (Exception e) {
            // Any setup exception ends the activity after printing its stack trace.
            e.printStackTrace();
            finish();
        }

    }

}
