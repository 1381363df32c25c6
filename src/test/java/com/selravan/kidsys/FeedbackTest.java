/*
 * Exercises the feedback conversation screen under Robolectric, reached either from the about
 * screen or started directly. It lists the conversation's replies, sends the text typed into the
 * reply box and stores it, and a fresh FeedbackAgent reads back what was kept. Each test idles the
 * main looper after an action so posted list updates land before the row count is read.
 */
package com.selravan.kidsys;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.selravan.kidsys.activity.AlterActivity;
import com.selravan.kidsys.activity.ConversationActivity;
import com.selravan.kidsys.extra.ConfigPrefs;
import com.selravan.kidsys.extra.view.PullRefreshListView;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Reply;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Feedback to the makers (ConversationActivity over the feedback stand-in). */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

	@Before
	public void setUp() {
		AppFlow.reset();
		// The saved username should come back as the agent's "plain" contact once feedback has
		// been sent.
		ConfigPrefs.putString2(RuntimeEnvironment.getApplication(), "username", "13800000001");
	}

	private static int rows(ConversationActivity screen) {
		ListView list = (ListView) screen.findViewById(R.id.umeng_fb_reply_list);
		// Header rows are subtracted so only replies count: one (the greeting) before sending and
		// two after.
		return list.getAdapter().getCount() - list.getHeaderViewsCount();
	}

	@Test
	public void aSentFeedbackIsListedAndKept() {
		AlterActivity about = AppFlow.start(AlterActivity.class);
		about.findViewById(R.id.about_feedback_tv).performClick();
		ConversationActivity screen = (ConversationActivity) AppFlow.follow(AppFlow.next(about));
		// Idling lets the screen's posted list fill finish before rows are counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, rows(screen)); // the greeting
		((EditText) screen.findViewById(R.id.umeng_fb_reply_content)).setText("  The map is slow  ");
		screen.findViewById(R.id.umeng_fb_send).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, rows(screen));
		// The reply box is emptied once the text has been sent.
		assertEquals("", ((EditText) screen.findViewById(R.id.umeng_fb_reply_content)).getText().toString());

		FeedbackAgent agent = new FeedbackAgent(RuntimeEnvironment.getApplication());
		List<Reply> kept = agent.getDefaultConversation().getReplyList();
		// A fresh agent reads the same stored conversation, where the trimmed text is the first
		// reply; the greeting shown on screen is not stored before it.
		assertEquals("The map is slow", kept.get(0).getContent());
		assertEquals("13800000001", agent.getUserInfo().getContact().get("plain"));
	}

	@Test
	public void pullingWithNoNewReplyTellsSo() {
		ConversationActivity screen = AppFlow.start(ConversationActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		((PullRefreshListView) screen.findViewById(R.id.umeng_fb_reply_list)).refresh();
		AppFlow.waitForToast(screen, R.string.no_response);
	}

	@Test
	public void blankFeedbackIsNotSent() {
		ConversationActivity screen = AppFlow.start(ConversationActivity.class);
		((EditText) screen.findViewById(R.id.umeng_fb_reply_content)).setText("   ");
		screen.findViewById(R.id.umeng_fb_send).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Text made only of spaces is dropped: the list keeps just the greeting and the agent
		// stores no reply.
		assertEquals(1, rows(screen));
		assertEquals(0, new FeedbackAgent(RuntimeEnvironment.getApplication()).getDefaultConversation().getReplyList().size());
	}
}
