/*
 * Tests the feedback chat against a local test server. Messages sent from the screen must reach
 * the server as one feedback thread. A manager answer added on the server must appear in the chat
 * after time passes. With the server stopped, the screen must report a network error when it opens
 * and no response when sending. AsyncTasks run inline, so each request finishes before the next
 * step.
 */
package com.velvador.minfo.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velvador.android.utils.HttpUtils;
import com.velvador.minfo.AppTestSupport;
import com.velvador.minfo.R;

import com.velvador.minfo.dto.FeedbackAnswerDTO;
import com.velvador.minfo.dto.FeedbackDTO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.time.Duration;
import java.util.List;

import server.MinfoServer;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

	@Before
	public void runRequestsInTurn() {
		// Runs each AsyncTask on the calling thread, so requests complete in order before the test
		// goes on.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private static void send(FeedbackActivity feedback, String message) {
		EditText input = (EditText) feedback.findViewById(R.id.et_usermsg);
		shadowOf(feedback).setCurrentFocus(input); // the person taps the field
		input.setText(message);
		feedback.findViewById(R.id.btn_send).performClick();
		AppTestSupport.idle();
	}

	/** The texts of the chat list, top to bottom. */
	private static String chat(FeedbackActivity feedback) {
		ListView list = (ListView) feedback.findViewById(R.id.list_lv);
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Builds each row fresh and reads its chat text, e.g. "The export is slow|With 500
			// rows|".
			texts.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_chatcontent)).getText())
					.append('|');
		}
		return texts.toString();
	}

	@Test
	public void messagesReachTheServerAndItsAnswerComesBack() throws Exception {
		AppTestSupport.firstRun();
		MinfoServer server = AppTestSupport.server();
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		AppTestSupport.idle();

		send(feedback, "The export is slow");
		assertEquals(feedback.getString(R.string.tip_submit_success), ShadowToast.getTextOfLatestToast());
		send(feedback, "With 500 rows");
		assertEquals(feedback.getString(R.string.tip_submit_success), ShadowToast.getTextOfLatestToast());

		List<FeedbackDTO> received = server.getFeedbacks();
		// The newest thread on the server holds the first message as its comment and the second as
		// its first answer.
		FeedbackDTO thread = received.get(received.size() - 1);
		assertEquals("The export is slow", thread.getComment());
		FeedbackAnswerDTO second = thread.getFeedbackAnswerDTOs().get(0);
		assertEquals("With 500 rows", second.getAnswer());

		server.addManagerAnswer(thread.getFeedbackId(), "Fixed in the next version");
		// Advancing the main looper by ten seconds runs work the screen has posted with a delay,
		// after which the manager's answer shows last in the chat.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		AppTestSupport.idle();
		assertEquals("The export is slow|With 500 rows|Fixed in the next version|", chat(feedback));
	}

	@Test
	public void sendingWithTheServerDownShowsNoResponse() throws Exception {
		AppTestSupport.firstRun();
		MinfoServer server = AppTestSupport.server();
		server.stop();
		try {
			FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
			AppTestSupport.idle();
			// The screen's first request fails when it opens, so the network error toast shows.
			assertEquals(feedback.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());

			send(feedback, "Hello");
			assertEquals(feedback.getString(R.string.tip_submit_noresponse), ShadowToast.getTextOfLatestToast());
		} finally {
			// The server is restarted on the port of HttpUtils.HOST, so later tests find it
			// running.
			server.start(new URL(HttpUtils.HOST).getPort());
		}
	}
}
