/*
 * Runs a two-step password reset. The first submit sends the entered username to
 * request4ForgetPassToken; on success the screen switches to the CHK_TOKEN step, shows the token
 * and new-password inputs, and locks the username. The second submit validates those inputs in
 * modifyPass, encrypts the password with the app key, and sends username, token and encrypted
 * password in one sec field to request4ChkToken8ModifyPass. When that succeeds, the local database
 * password for that username is replaced with the same encrypted value. canLeavePage blocks the
 * back button while a token has been issued but not yet used.
 */
package com.velvador.minfo.main;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velvador.android.dto.MessageEnum;
import com.velvador.android.dto.ResultBlockDTO;
import com.velvador.android.dto.SecurityDTO;
import com.velvador.android.utils.HttpUtils;
import com.velvador.android.utils.StringUtils;
import com.velvador.minfo.InfoApplication;
import com.velvador.minfo.R;
import com.velvador.minfo.task.MinfoAsyncTask;
import com.velvador.minfo.task.MinfoHttpCallback;

import app.db.InfoDatabase;
import util.CipherUtils;

/**
 * 忘记登录密码界面：实现找回密码功能
 */
public class ForgetManagerActivity extends AbstractActivity implements MinfoHttpCallback {

	/* 标记：获取令牌 */
	private static final int OBTAIN_TOKEN = 1011;
	/* 标记：验证令牌和修改登录密码 */
	private static final int CHK_TOKEN = 1012;

	/* 令牌输入 */
	private EditText codeArea;
	/* 登录名输入 */
	private EditText usernameArea;
	/* 新登录密码 */
	private EditText passwordArea;
	/* 确认登录密码 */
	private EditText passConfirmArea;
	/* 提交按钮 */
	private Button submitBtn;
	/* 令牌提示 */
	private TextView tokenTip;

	/* 进度框 */
	private ProgressDialog progressDialog;

	/* 当前状态 */
	private int currentStatus = OBTAIN_TOKEN;
	/* 是否能够离开当前页面 */
	private boolean canLeavePage = true;
	/* 最终新密码 */
	private String encryptedPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_mgr);

		initComponent();
	}

	private void initComponent() {
		codeArea = (EditText) findViewById(R.id.et_token);
		usernameArea = (EditText) findViewById(R.id.et_cus);
		passwordArea = (EditText) findViewById(R.id.et_cpass);
		passConfirmArea = (EditText) findViewById(R.id.et_comfirmpass);
		submitBtn = (Button) findViewById(R.id.btn_submit);
		submitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// currentStatus selects the step: OBTAIN_TOKEN requests a token, and CHK_TOKEN
				// submits the token together with the new password.
				if (currentStatus == OBTAIN_TOKEN) {
					// A token is only requested when a username was entered; otherwise a toast
					// asks for one.
					if (StringUtils.hasText(String.valueOf(usernameArea.getText()))) {
						obtainCode();
					} else {
						Toast.makeText(ForgetManagerActivity.this, R.string.tip_username_need, 1000).show();
					}
				} else if (currentStatus == CHK_TOKEN) {
					modifyPass();
				}
			}
		});

		tokenTip = (TextView) findViewById(R.id.tv_tip_1);
	}

	/**
	 * 方法描述：修改登录密码
	 */
	private void modifyPass() {
		String token = String.valueOf(codeArea.getText());
		// An empty token marks the token tip in the error color used on failure paths and stops; a
		// filled one resets the tip and hides it.
		if (!StringUtils.hasText(token)) {
			((TextView) findViewById(R.id.tv_token_tip)).setTextColor(Color.parseColor("#ffff4901"));
			findViewById(R.id.tv_token_tip).setVisibility(View.VISIBLE);
			return;
		} else {
			((TextView) findViewById(R.id.tv_token_tip)).setTextColor(Color.parseColor("#ff7f7f7f"));
			findViewById(R.id.tv_token_tip).setVisibility(View.INVISIBLE);
		}
		String passConfirm = String.valueOf(passConfirmArea.getText());
		String pass = String.valueOf(passwordArea.getText());
		// When either password field is empty: the new-password tip gets the error color unless
		// the password has at least six characters, and the confirm tip asks for confirmation when
		// the confirmation is empty or the password is short. Example: password "abc" with an
		// empty confirmation flags both tips and returns.
		if (!StringUtils.hasText(passConfirm) || !StringUtils.hasText(pass)) {
			if (StringUtils.hasText(pass) && pass.length() >= 6) {
				((TextView) findViewById(R.id.tv_newpass_tip)).setTextColor(Color.parseColor("#ff7f7f7f"));
			} else {
				((TextView) findViewById(R.id.tv_newpass_tip)).setTextColor(Color.parseColor("#ffff4901"));
			}
			if (!StringUtils.hasText(passConfirm) || pass.length() < 6) {
				findViewById(R.id.tv_newpassconfirm_tip).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.tv_newpassconfirm_tip)).setText(R.string.tip_fill_pass_confirm);
			}

			return;
		} else if (pass.length() < 6) {
			((TextView) findViewById(R.id.tv_newpass_tip)).setTextColor(Color.parseColor("#ffff4901"));
			return;
		} else {
			((TextView) findViewById(R.id.tv_newpass_tip)).setTextColor(Color.parseColor("#ff7f7f7f"));
		}
		// A mismatched confirmation shows the not-equal message and stops before anything is sent.
		if (!passConfirm.equals(pass)) {
			findViewById(R.id.tv_newpassconfirm_tip).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.tv_newpassconfirm_tip)).setText(R.string.tip_pass_not_equals);
			return;
		}

		findViewById(R.id.tv_newpassconfirm_tip).setVisibility(View.GONE);
		// 最终确认修改密码
		StringBuilder secFieldBuilder = new StringBuilder();
		// Each part is followed by ",,"; for username u, token t and encrypted password e the
		// field becomes "u,,t,,e,,".
		secFieldBuilder.append(usernameArea.getText()).append(",,");
		secFieldBuilder.append(token).append(",,");
		// The encrypted password is kept in the field so a successful CHK_TOKEN completion can
		// store the same value locally.
		encryptedPassword = CipherUtils.encrypt(pass, InfoApplication.appKey);
		secFieldBuilder.append(encryptedPassword).append(",,");
		checkCode(secFieldBuilder.toString());
	}

	/**
	 * 方法描述：验证口令有效
	 * 
	 * @param code
	 */
	private void checkCode(String code) {
		SecurityDTO securityDTO = new SecurityDTO();
		// The whole comma-joined string travels in the sec field; no info field is set.
		securityDTO.setSecField(String.valueOf(code));

		MinfoAsyncTask task = new MinfoAsyncTask(CHK_TOKEN, securityDTO, this);
		task.setMethodName("request4ChkToken8ModifyPass");
		task.execute();
	}

	/**
	 * 方法描述：获取口令
	 */
	private void obtainCode() {
		SecurityDTO securityDTO = new SecurityDTO();
		// The token request sends only the username.
		securityDTO.setSecField(String.valueOf(usernameArea.getText()));

		MinfoAsyncTask task = new MinfoAsyncTask(OBTAIN_TOKEN, securityDTO, this);
		task.setMethodName("request4ForgetPassToken");
		task.execute();
	}

	@Override
	public void onBackPressed() {
		// While a token has been issued but the password change has not finished, back is refused
		// with a toast.
		if (canLeavePage) {
			super.onBackPressed();
		} else {
			Toast.makeText(this, R.string.tip_unfinish_task, 1000).show();
		}
	}

	@Override
	public void onRequestBegin(int reqType) {
		// Both steps share one lazily created dialog and differ only in its title.
		if (reqType == OBTAIN_TOKEN) {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(this);
			}
			progressDialog.setTitle(getString(R.string.progress_title_doing));
			progressDialog.setMessage(getString(R.string.progress_message_req));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		} else if (reqType == CHK_TOKEN) {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(this);
			}
			progressDialog.setTitle(getString(R.string.btn_submit));
			progressDialog.setMessage(getString(R.string.progress_message_req));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}
	}

	@Override
	public void onRequestComplete(int reqType, ResultBlockDTO blockDTO) {
		String msg = "";
		if (reqType == OBTAIN_TOKEN) {
			if (blockDTO.getStatus() == 1) {
				// Once a token is issued the user may not leave until the change finishes or
				// fails.
				canLeavePage = false;
				// 开始输入令牌并重新指定新密码
				submitBtn.setEnabled(true);
				submitBtn.setText(R.string.btn_submit);
				tokenTip.setText(R.string.info_input_token_tip);
				tokenTip.setVisibility(View.VISIBLE);
				findViewById(R.id.ll_input).setVisibility(View.VISIBLE);
				usernameArea.setEnabled(false);
				// Switching the step makes the next click run modifyPass instead of requesting
				// another token.
				currentStatus = CHK_TOKEN;
			} else if (blockDTO.getStatus() == -1) {
				msg = getString(R.string.tip_get_token_failure);
				Toast.makeText(this, msg, 1000).show();
			} else if (blockDTO.getStatus() == HttpUtils.NETWORK_ERROR) {
				msg = getString(R.string.network_error);
				Toast.makeText(this, msg, 1000).show();
			}
		} else if (reqType == CHK_TOKEN) {
			if (blockDTO.getStatus() == 1) {
				canLeavePage = true;
				// 禁用提交并显示成功提示
				submitBtn.setEnabled(false);
				findViewById(R.id.ll_success).setVisibility(View.VISIBLE);
				tokenTip.setText(R.string.info_input_token_tip);
				tokenTip.setVisibility(View.VISIBLE);
				findViewById(R.id.ll_input).setVisibility(View.VISIBLE);

				// 更新密码
				InfoDatabase.getInstance().updatePasswordByUsername(String.valueOf(usernameArea.getText()), encryptedPassword);
			} else if (blockDTO.getStatus() == -1) {
				canLeavePage = true;

				// A RECEIVE_NULL message enum is shown as a token problem, by flagging the token
				// tip and asking for a correct token; any other failure gets the generic failure
				// message.
				if (MessageEnum.RECEIVE_NULL.name().equals(blockDTO.getResultDTO().getMessageEnum())) {
					((TextView) findViewById(R.id.tv_token_tip)).setTextColor(Color.parseColor("#ffff4901"));
					findViewById(R.id.tv_token_tip).setVisibility(View.VISIBLE);
					msg = getString(R.string.tip_token_right_need);
				} else {
					((TextView) findViewById(R.id.tv_token_tip)).setTextColor(Color.parseColor("#ff7f7f7f"));
					findViewById(R.id.tv_token_tip).setVisibility(View.INVISIBLE);
					msg = getString(R.string.tip_get_token_failure);
				}
				Toast.makeText(this, msg, 1000).show();
			} else if (blockDTO.getStatus() == HttpUtils.NETWORK_ERROR) {
				msg = getString(R.string.network_error);
				Toast.makeText(this, msg, 1000).show();
			}
		} else {
			// Unknown request types return before the dialog is touched.
			return;
		}

		// For both known request types the dialog is dismissed whatever the status, including
		// statuses not handled above.
		progressDialog.dismiss();
	}
}
