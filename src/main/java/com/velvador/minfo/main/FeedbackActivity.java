/*
 * Shows a chat-style feedback thread between this device and the server, and sends new messages
 * into it. onCreate builds the views and starts loopHandler, which polls request4Feedbacks every
 * ten seconds until onDestroy removes the pending message. Each request runs as a MinfoAsyncTask
 * that reports back through onRequestBegin and onRequestComplete, keyed by the REQ_4_* codes.
 * Results are merged into domainList without duplicates and drawn row by row by updateViewInfo
 * through DomainAdapter. The shared feedbackId, set by the first successful submit or by a poll,
 * decides whether the send button posts a new feedback or an answer to the existing one.
 */
package com.velvador.minfo.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.velvador.android.dto.ResultBlockDTO;
import com.velvador.android.dto.SecurityDTO;
import com.velvador.android.utils.HttpUtils;
import com.velvador.android.utils.StringUtils;
import com.velvador.minfo.InfoApplication;
import com.velvador.minfo.R;
import com.velvador.minfo.domain.Domain;
import com.velvador.minfo.domain.LoginDomain;
import com.velvador.minfo.dto.FeedbackAnswerDTO;
import com.velvador.minfo.dto.FeedbackDTO;
import com.velvador.minfo.task.MinfoAsyncTask;
import com.velvador.minfo.task.MinfoHttpCallback;

import app.support.DebugLog;
import app.ui.domain.DomainAdapter;
import util.BitmapUtils;
import util.DateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 反馈Activity，以聊天形式与你沟通
 */
public class FeedbackActivity extends AbstractActivity implements View.OnClickListener, DomainAdapter.ViewInfoUpdater, MinfoHttpCallback {

	/* 标记-日志标签 */
	private static final String TAG = "Minfo.Log";
	/* 标记-请求提交反馈 */
	private static final int REQ_4_FEEDBACK = 0;
	/* 标记-请求我的反馈信息 */
	private static final int REQ_4_FEEDBACKS = 1;
	/* 标记-请求回复信息 */
	private static final int REQ_4_FEEDBACK_ANSWER = 2;
	/* 标记-循环数据请求 */
	private static final int REQ_4_FEEDBACKS_TASK = -1;

	/* 输入区域 */
	private EditText mInputMsg;
	/* list区：数据区域 */
	private ListView mListView;
	/* 按钮：发送反馈 */
	private Button mBtnSend;

	/* 特制公告文字 */
	private TextView customizedTxt;
	/* 数据：我的反馈信息 */
	private FeedbackDTO mFeedbackDTO;
	/* 数据：我的回复信息 */
	private FeedbackAnswerDTO mFeedbackAnswerDTO;
	/* 我的头像 */
	private Drawable myHeader;
	/* 系统头像 */
	private Drawable systemHeader;
	/* 计数：请求时间 */
	private int requestTimes = 0;
	/* 自定义数据适配器 */
	private DomainAdapter listAdapter;
	/* list数据集 */
	private List<Domain> domainList = new ArrayList<Domain>();
	/* 进度条 */
	private ProgressDialog progressDialog = null;
	/* 标题：根据应用、设备等信息 */
	private String userTitle = "";
	/* 反馈信息的标识ID */
	private int feedbackId = 0;
	/* 登陆领域对象 */
	private LoginDomain loginDomain;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_minfo_feedback);

		// Every FeedbackDTO sent, and every poll query, carries this title, so the server sees the
		// same app and device label on each of them.
		userTitle = "App:minfo;Imei:" + InfoApplication.getDeviceUniqueId();
		Log.d(TAG, "userTitle = " + userTitle);
		// Views, the adapter and loginDomain must exist before any request completes, because
		// onRequestComplete and request4Anwser use them.
		initEvent();

		// The first poll is queued with no delay, so it runs soon after onCreate returns; after
		// that the handler reschedules itself.
		loopHandler.sendEmptyMessage(REQ_4_FEEDBACKS_TASK);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the queued message breaks the self-rescheduling chain in loopHandler, so no
		// further polls are started after destruction.
		loopHandler.removeMessages(REQ_4_FEEDBACKS_TASK);
		progressDialog.dismiss();
	}

	/**
	 * Two FeedbackDTOs count as the same when both time and comment strings are equal, and two
	 * FeedbackAnswerDTOs when time and answer are equal; a feedback never matches an answer. An
	 * empty list or a null domain gives false. This lets a message added locally after a
	 * successful send and the same message returned by a later poll appear only once.
	 */
	private boolean hasThisItem(List<Domain> old, Domain domain) {
		if (StringUtils.hasChildren(old) && null != domain) {
			for (Domain item : old) {
				Log.e(TAG, "domain= " + item + " item=" + domain);
				boolean allEquals = false;
				if (item instanceof FeedbackDTO && domain instanceof FeedbackDTO) {
					allEquals = ((FeedbackDTO) item).getTime().equals(((FeedbackDTO) domain).getTime())
							&& ((FeedbackDTO) item).getComment().equals(((FeedbackDTO) domain).getComment());
					if (allEquals) {
						return true;
					}
				} else if (item instanceof FeedbackAnswerDTO && domain instanceof FeedbackAnswerDTO) {
					allEquals = ((FeedbackAnswerDTO) item).getTime().equals(((FeedbackAnswerDTO) domain).getTime())
							&& ((FeedbackAnswerDTO) item).getAnswer().equals(
									((FeedbackAnswerDTO) domain).getAnswer());
					if (allEquals) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Every insertion into domainList goes through here, from local sends and from polls alike, so
	 * the list never gains an item that hasTithItem reports as already present; each call scans
	 * the whole list.
	 */
	public void add2List(List<Domain> old, Domain domain) {
		if (!hasThisItem(old, domain)) {
			old.add(domain);
		}
	}

	private void initEvent() {
		File head = new File(InfoApplication.headerIconPath);
		Bitmap headIcon = null;
		// A stored header image is preferred; without one the bundled default picture becomes the
		// user's avatar.
		if (head.exists()) {
			headIcon = BitmapFactory.decodeFile(InfoApplication.headerIconPath);
		} else {
			headIcon = BitmapFactory.decodeResource(getResources(), R.drawable.default_header);
		}
		initHeader(headIcon);

		mBtnSend = (Button) findViewById(R.id.btn_send);
		mBtnSend.setOnClickListener(this);

		mInputMsg = (EditText) findViewById(R.id.et_usermsg);
		customizedTxt = (TextView) findViewById(R.id.tip_customized);
		String customizedString = getString(R.string.tip_customized);
		SpannableString s = new SpannableString(customizedString);
		// Colors only the first five characters of the tip; the string must be at least five
		// characters long or setSpan throws IndexOutOfBoundsException.
		s.setSpan(new ForegroundColorSpan(getColor(R.color.blue_96c148)), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		customizedTxt.setText(s);

		mListView = (ListView) findViewById(R.id.list_lv);
		// The adapter is given the domainList instance itself, so later add2List calls become
		// visible after notifyDataSetChanged; the field must not be reassigned to a new list.
		listAdapter = new DomainAdapter(domainList);
		// Registers this activity as the adapter's ViewInfoUpdater, so row views come from
		// updateViewInfo below.
		listAdapter.setViewUpdater(this);
		mListView.setAdapter(listAdapter);

		loginDomain = InfoApplication.getLoginDomain();
	}

	private void initHeader(Bitmap bitmap) {
		// The avatar is shaped by BitmapUtils.toHeaderBitmap and given square bounds whose side
		// comes from the header_small_icon_width resource.
		myHeader = new BitmapDrawable(BitmapUtils.toHeaderBitmap(bitmap));
		int width = getResources().getInteger(R.integer.header_small_icon_width);
		myHeader.setBounds(0, 0, width, width);
	}

	@Override
	public void onClick(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden before any button is handled, so it closes even when the send
		// leads to an error toast.
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		switch (v.getId()) {
		case R.id.btn_send:
			// A FeedbackDTO is built on every click, even when an answer is sent; it stays in the
			// field so a successful REQ_4_FEEDBACK completion can add exactly this object to the
			// list.
			mFeedbackDTO = new FeedbackDTO();
			mFeedbackDTO.setComment(mInputMsg.getText().toString());
			// Time is kept to the minute, and hasThisItem compares this exact string, so a poll
			// returning the same minute and text is recognized as this message.
			mFeedbackDTO.setTime(DateUtils.format(new Date(), "yyyy-MM-dd HH:mm"));
			mFeedbackDTO.setTitle(userTitle);
			mFeedbackDTO.setUsername(InfoApplication.getDeviceUniqueId());
			// feedbackId becomes positive once a thread exists, either from the first submit's
			// reply or from a poll, and from then on every send is an answer to that thread.
			if (feedbackId > 0) {// 已提交，则回答
				mFeedbackAnswerDTO = new FeedbackAnswerDTO();
				mFeedbackAnswerDTO.setUsername(InfoApplication.getDeviceUniqueId());
				mFeedbackAnswerDTO.setAnswer(mInputMsg.getText().toString());
				mFeedbackAnswerDTO.setFeedbackId(feedbackId);
				mFeedbackAnswerDTO.setTime(DateUtils.format(new Date(), "yyyy-MM-dd HH:mm"));

				request4Anwser(mFeedbackAnswerDTO);
			} else {// 未提交，则反馈
				request4Feedback(mFeedbackDTO);
			}
			break;
		}
	}

	@Override
	public void onRequestBegin(int reqType) {
		// One ProgressDialog is created lazily and reused for all request types.
		if (null == progressDialog) {
			progressDialog = new ProgressDialog(this);
		}

		switch (reqType) {
		case REQ_4_FEEDBACK:
		case REQ_4_FEEDBACK_ANSWER:
			progressDialog.setMessage(getString(R.string.progress_message_req));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
			break;
		case REQ_4_FEEDBACKS:
			// The post-increment shows the loading dialog only for the very first poll: on the
			// first call 0 < 1 is true and the count becomes 1, on the next 1 < 1 is false, so the
			// ten-second background polls stay silent.
			if (requestTimes++ < 1) {
				progressDialog.setMessage(getString(R.string.progress_message_loading));
				progressDialog.setCancelable(false);
				progressDialog.setIndeterminate(true);
				progressDialog.show();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onRequestComplete(int reqType, ResultBlockDTO blockDTO) {
		// The dialog is hidden for every completion, including polls that never showed it.
		progressDialog.hide();
		DebugLog.debug(TAG, "status=" + blockDTO.getStatus() + " blockDTO=" + blockDTO);
		String msg = "";
		switch (reqType) {
		case REQ_4_FEEDBACK:
		case REQ_4_FEEDBACK_ANSWER:
			// Status 1 means success and -1 failure; HttpUtils.NETWORK_ERROR means no response,
			// and any other status leaves the switch with no toast.
			if (blockDTO.getStatus() == 1) {
				// Adds whichever DTO the last click built for this request type, so the message
				// only enters the thread once the server accepted it.
				add2List(domainList, reqType == REQ_4_FEEDBACK ? mFeedbackDTO : mFeedbackAnswerDTO);
				mListView.setSelection(domainList.size() - 1);
				listAdapter.notifyDataSetChanged();
				mInputMsg.setText("");

				if (reqType == REQ_4_FEEDBACK) {// 第一次提交
					// The first submit's reply carries the new thread id as the result comment; it
					// must be a decimal integer string, or parseInt throws NumberFormatException.
					feedbackId = Integer.parseInt(blockDTO.getResultDTO().getComment());
				}

				msg = getString(R.string.tip_submit_success);
			} else if (blockDTO.getStatus() == -1) {
				msg = getString(R.string.tip_submit_failure);
			} else if (blockDTO.getStatus() == HttpUtils.NETWORK_ERROR) {
				msg = getString(R.string.tip_submit_noresponse);
			} else {
				break;
			}

			Toast.makeText(FeedbackActivity.this, msg, 1000).show();
			break;
		case REQ_4_FEEDBACKS:
			if (blockDTO.getStatus() == 1) {
				// The result field is turned back into text and re-parsed as a typed FeedbackDTO
				// list.
				List<FeedbackDTO> resultList = JSON.parseArray(blockDTO.getResultField().toString(), FeedbackDTO.class);
				DebugLog.debug(TAG, "status=" + blockDTO.getStatus() + " ResultField=" + blockDTO.getResultField().toString());
				if (StringUtils.hasChildren(resultList)) {
					// The first returned feedback defines the thread that later sends answer to.
					feedbackId = resultList.get(0).getFeedbackId();
					// Each feedback is followed by its answers, so on the first load the list
					// reads feedback, its answers, next feedback; on later polls already-known
					// items are skipped and only new ones are appended at the end.
					for (FeedbackDTO item : resultList) {
						add2List(domainList, item);

						// 遍历回复
						if (StringUtils.hasChildren(item.getFeedbackAnswerDTOs())) {
							// If the answer list holds elements that are not really
							// FeedbackAnswerDTO instances, the loop's implicit cast throws
							// ClassCastException; the catch then re-parses the list's JSON text
							// into typed answers and adds those instead.
							try {
								if (StringUtils.hasChildren(item.getFeedbackAnswerDTOs())) {
									DebugLog.debug(TAG, "getFeedbackAnswerDTOs=" + item.getFeedbackAnswerDTOs());
									for (FeedbackAnswerDTO feedbackAnswerDTO : item.getFeedbackAnswerDTOs()) {
										DebugLog.debug(TAG, "feedbackAnswerDTO=" + feedbackAnswerDTO);
										add2List(domainList, feedbackAnswerDTO);
									}
								}
							} catch (ClassCastException e) {
								Log.e(TAG, "ClassCastException e= ", e);
								if (StringUtils.hasChildren(item.getFeedbackAnswerDTOs())) {
									List<FeedbackAnswerDTO> feedbackAnswerDTOs = JSON.parseArray(item
											.getFeedbackAnswerDTOs().toString(), FeedbackAnswerDTO.class);
									for (FeedbackAnswerDTO feedbackAnswerDTO : feedbackAnswerDTOs) {
										add2List(domainList, feedbackAnswerDTO);
									}
								}
							}
						}
					}

					DebugLog.debug(TAG, "domainList=" + domainList.size() + "\ndomainList=" + domainList);
					listAdapter.notifyDataSetChanged();
					mListView.setSelection(domainList.size() - 1);
				}
			} else if (blockDTO.getStatus() == -1 || blockDTO.getStatus() == HttpUtils.NETWORK_ERROR) {
				msg = getString(R.string.network_error);
				Toast.makeText(FeedbackActivity.this, msg, 1000).show();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 
	 * 方法描述：发送回复信息
	 * 
	 * @param feedbackAnswerDTO
	 */
	public void request4Anwser(FeedbackAnswerDTO feedbackAnswerDTO) {
		// The answer is serialized to JSON in the info field and sent under the logged-in user's
		// token; the REQ_4_FEEDBACK_ANSWER code routes the result back to the answer branch of
		// onRequestComplete.
		SecurityDTO securityDTO = new SecurityDTO();
		// The lock screen's user has no server account (UserDTO): it sends an empty token, as a stored user does.
		securityDTO.setSecField(loginDomain.getUserDTO() == null ? "" : loginDomain.getUserDTO().getLonginToken());
		securityDTO.setInfoField(JSON.toJSONString(feedbackAnswerDTO));

		DebugLog.debug(TAG, "mFeedbackDTO=" + securityDTO.getInfoField());
		MinfoAsyncTask task = new MinfoAsyncTask(REQ_4_FEEDBACK_ANSWER, securityDTO, this);
		task.setMethodName("request4Answer");
		task.execute();
		// The running task is handed to addTask from AbstractActivity.
		addTask(task);
	}

	/**
	 * 
	 * 方法描述：发送反馈信息
	 * 
	 * @param feedbackDTO
	 */
	public void request4Feedback(FeedbackDTO feedbackDTO) {
		// New feedback goes to request4Feedback with a fixed sec field string instead of a user
		// token.
		SecurityDTO securityDTO = new SecurityDTO();
		securityDTO.setSecField("YOUR_FEEDBACK_TOKEN");
		securityDTO.setInfoField(JSON.toJSONString(feedbackDTO));

		MinfoAsyncTask task = new MinfoAsyncTask(REQ_4_FEEDBACK, securityDTO, this);
		task.setMethodName("request4Feedback");
		task.execute();
		addTask(task);
	}

	/**
	 * 
	 * 方法描述：获取所有的反馈信息
	 */
	public void request4Feedbacks() {
		// The poll query carries only title and username, matching the values used on submit, so
		// the server can find this device's threads.
		FeedbackDTO feedbackDTO = new FeedbackDTO();
		feedbackDTO.setTitle(userTitle);
		feedbackDTO.setUsername(InfoApplication.getDeviceUniqueId());
		SecurityDTO securityDTO = new SecurityDTO();
		securityDTO.setSecField("YOUR_FEEDBACK_TOKEN");
		securityDTO.setInfoField(JSON.toJSONString(feedbackDTO));

		MinfoAsyncTask task = new MinfoAsyncTask(REQ_4_FEEDBACKS, securityDTO, this);
		task.setMethodName("request4MyFeedbacks");
		task.execute();
		addTask(task);
	}

	/**
	 * Each REQ_4_FEEDBACKS_TASK message starts one poll and queues the next one 10 * 1000 = 10000
	 * ms later; a poll does not wait for the previous one to finish.
	 */
	Handler loopHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case REQ_4_FEEDBACKS_TASK:
				request4Feedbacks();

				loopHandler.sendEmptyMessageDelayed(REQ_4_FEEDBACKS_TASK, 10 * 1000);
				break;

			default:
				break;
			}
		}

	};

	@Override
	public View updateViewInfo(Domain domain, int pos, View convertView, ViewGroup parent) {
		if (domain instanceof FeedbackDTO) {
			FeedbackDTO feedbackDTO = (FeedbackDTO) domain;
			View view = null;
			if (feedbackDTO.getUsername().equals(InfoApplication.getDeviceUniqueId())) {
				view = getLayoutInflater().inflate(R.layout.chatting_item_msg_text_right, null, true);
				ImageView imageView = (ImageView) view.findViewById(R.id.iv_userhead);
				imageView.setImageDrawable(myHeader);
			} else {
				view = getLayoutInflater().inflate(R.layout.chatting_item_msg_text_left, null, true);
				ImageView imageView = (ImageView) view.findViewById(R.id.chatting_avatar_iv);
				imageView.setImageResource(R.drawable.ic_launcher);
			}

			TextView timeTextView = (TextView) view.findViewById(R.id.tv_time);
			timeTextView.setText(feedbackDTO.getTime());

			TextView msgTextView = (TextView) view.findViewById(R.id.tv_chatcontent);
			msgTextView.setText(feedbackDTO.getComment());
			return view;
		} else if (domain instanceof FeedbackAnswerDTO) {
			FeedbackAnswerDTO feedbackAnswerDTO = (FeedbackAnswerDTO) domain;

			View view = null;
			if (feedbackAnswerDTO.getUsername().equals(InfoApplication.getDeviceUniqueId())) {
				view = getLayoutInflater().inflate(R.layout.chatting_item_msg_text_right, null, true);
				ImageView imageView = (ImageView) view.findViewById(R.id.iv_userhead);
				imageView.setImageDrawable(myHeader);
			} else {
				view = getLayoutInflater().inflate(R.layout.chatting_item_msg_text_left, null, true);
				ImageView imageView = (ImageView) view.findViewById(R.id.chatting_avatar_iv);
				imageView.setImageResource(R.drawable.ic_launcher);
			}

			TextView timeTextView = (TextView) view.findViewById(R.id.tv_time);
			timeTextView.setText(feedbackAnswerDTO.getTime());

			TextView msgTextView = (TextView) view.findViewById(R.id.tv_chatcontent);
			msgTextView.setText(feedbackAnswerDTO.getAnswer());
			return view;
		}

		// Any other Domain type gets the recycled view back unchanged.
		return convertView;
	}

}
