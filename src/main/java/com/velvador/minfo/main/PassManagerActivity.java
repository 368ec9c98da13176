/*
 * Lets the signed-in user change their password. A button click runs modifyPass. It encrypts the
 * typed old password with the app key and compares it with the stored login password. It then
 * validates the new password and its confirmation, marking whichever field fails. Only when every
 * check passes does submitNewPass encrypt the new password, wrap it with the login token in a
 * SecurityDTO and start an async request tagged CHG_PASSWORD. Results arrive in onRequestBegin and
 * onRequestComplete, and on success the encrypted value kept in newPassword is saved to the local
 * database and to the in-memory login domain.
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

import com.alibaba.fastjson.JSON;
import com.velvador.android.dto.ResultBlockDTO;
import com.velvador.android.dto.SecurityDTO;
import com.velvador.android.utils.HttpUtils;
import com.velvador.android.utils.StringUtils;
import com.velvador.minfo.InfoApplication;
import com.velvador.minfo.R;
import com.velvador.minfo.domain.LoginDomain;
import com.velvador.minfo.dto.UserDTO;
import com.velvador.minfo.task.MinfoAsyncTask;
import com.velvador.minfo.task.MinfoHttpCallback;
import app.db.InfoDatabase;
import util.CipherUtils;

public class PassManagerActivity extends AbstractActivity implements MinfoHttpCallback {

	/**
	 * Task id given to MinfoAsyncTask; both callbacks ignore any other id, so this value is what
	 * routes the results here.
	 */
	private final static int CHG_PASSWORD = 1023;

	private ProgressDialog progressDialog = null;

	private Button submitBtn;

	private EditText oldPassArea,passwordArea,passConfirmArea;

	/**
	 * Ciphertext of the new password, set in submitNewPass and read again in onRequestComplete so
	 * the locally saved value matches the one that was sent.
	 */
	private String newPassword ;

	private void initComponent() {
		oldPassArea = (EditText) findViewById(R.id.userName);
		passwordArea = (EditText) findViewById(R.id.password);
		passConfirmArea = (EditText) findViewById(R.id.passConfirm);
		submitBtn = (Button) findViewById(R.id.registe);
		submitBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				modifyPass();
			}
		});
	}

	private void modifyPass() {
		String oldPassword = String.valueOf(oldPassArea.getText());
		// The stored login password is held in encrypted form, so the typed old password is
		// encrypted with the same app key before the comparison.
		String encryedTxt = CipherUtils.encrypt(oldPassword, InfoApplication.appKey);
		if (!StringUtils.hasText(oldPassword)
				|| !InfoApplication.getLoginDomain().getPassword().equals(encryedTxt)) {
			((TextView) findViewById(R.id.oldPassError)).setTextColor(Color.parseColor("#ffff4901"));
			findViewById(R.id.oldPassError).setVisibility(View.VISIBLE);
			return;
		} else {
			((TextView) findViewById(R.id.oldPassError)).setTextColor(Color.parseColor("#ff7f7f7f"));
			findViewById(R.id.oldPassError).setVisibility(View.INVISIBLE);
		}

		String confirmPassword = String.valueOf(passConfirmArea.getText());
		String password = String.valueOf(passwordArea.getText());
		// Either field empty: mark the fields and stop. Example: password "abc" with an empty
		// confirmation turns the label red and shows the mismatch error; password "abcdef" with an
		// empty confirmation keeps the label grey but still shows the error.
		if (!StringUtils.hasText(confirmPassword) || !StringUtils.hasText(password)) {
			if (!StringUtils.hasText(password) || password.length() < 6) {
				((TextView) findViewById(R.id.passLab)).setTextColor(Color.parseColor("#ffff4901"));
			} else {
				((TextView) findViewById(R.id.passLab)).setTextColor(Color.parseColor("#ff7f7f7f"));
			}
			if (!StringUtils.hasText(confirmPassword) || password.length() < 6) {
				findViewById(R.id.passError).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.passError)).setText(R.string.e_password_mismath);
			}
			return;
		}
		// Both fields are filled: the new password needs at least 6 characters, so "abc12" is
		// rejected here before the match check.
		if (password.length() < 6) {
			((TextView) findViewById(R.id.passLab)).setTextColor(Color.parseColor("#ffff4901"));
			return;
		} else {
			((TextView) findViewById(R.id.passLab)).setTextColor(Color.parseColor("#ff7f7f7f"));
		}
		if (!confirmPassword.equals(password)) {
			findViewById(R.id.passError).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.passError)).setText(R.string.e_password_mismatch);
			return;
		}
		findViewById(R.id.passError).setVisibility(View.GONE);
		submitNewPass();
	}

	private void submitNewPass() {
		SecurityDTO security = new SecurityDTO();
		LoginDomain loginDomain = InfoApplication.getLoginDomain();
		// The login token goes in the security field, and the user name plus the new ciphertext go
		// as JSON in the info field.
		security.setSecField(loginDomain.getUserDTO().getLonginToken());
		
		UserDTO dto = new UserDTO();
		newPassword = CipherUtils.encrypt(String.valueOf(passwordArea.getText()), InfoApplication.appKey);
		dto.setUserName(loginDomain.getUserName());
		dto.setPassword(newPassword);
		security.setInfoField(JSON.toJSONString(dto));
		MinfoAsyncTask asyncTask = new MinfoAsyncTask(CHG_PASSWORD, security, this);
		asyncTask.setMethodName("request4ChgPass");
		asyncTask.execute();
	}

	@Override
	protected void initContentView() {
		setContentView(R.layout.setting_registe);
		initComponent();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onRequestBegin(int taskId) {
		if (taskId == CHG_PASSWORD) {
			// The dialog is created once and reused for repeated submissions.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(this);
			}
			progressDialog.setMessage(getString(R.string.requestHint));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}
	}

	@Override
	public void onRequestComplete(int taskId, ResultBlockDTO blockDTO) {
		if (taskId == CHG_PASSWORD) {
			if (blockDTO.getStatus() == 1) {
				Toast.makeText(this, R.string.hint_su_chgpass, 1000).show();
				// On success the button is disabled so the same change is not sent again. Both the
				// database and the in-memory login domain get the new ciphertext, so a later
				// old-password check compares against it.
				submitBtn.setEnabled(false);
				InfoDatabase.getInstance().updateUserPassword(newPassword);
				InfoApplication.getLoginDomain().setPassword(newPassword);
			} else {
				// Status -1 and the network-error status get their own messages; any other
				// non-success status shows no toast.
				if (blockDTO.getStatus() == -1) {
					Toast.makeText(this, getString(R.string.e_login_error), 1000).show();
				} else if (blockDTO.getStatus() == HttpUtils.NETWORK_ERROR) {
					Toast.makeText(this, getString(R.string.e_unknown_error), 1000).show();
				}
			}
			// Hidden for every completed CHG_PASSWORD request, whether it succeeded or not.
			progressDialog.hide();
		}
	}
}
