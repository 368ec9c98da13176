/*
 * Runs the sign-in screen, which either logs a user in or registers a new account, and lets the
 * user switch between the two forms through the options menu. In onCreate the first stored login
 * row is read, and whether one exists decides the login path: with a stored user the password is
 * checked against the local database, otherwise it goes to the server. Server requests run as
 * MinfoAsyncTask jobs tagged with a request id, and onRequestBegin and onRequestComplete use that
 * id to pick the progress message and result handler. A successful registration or server login
 * wipes local users, app tables and the backup directory, then stores the new user and seeds
 * tables from a spreadsheet asset. On success the screen either starts MainActivity or returns
 * RESULT_OK, and then finishes.
 */
package com.velvador.minfo.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.velvador.android.dto.ResultBlockDTO;
import com.velvador.android.dto.SecurityDTO;
import com.velvador.android.utils.HttpUtils;
import com.velvador.android.utils.StringUtils;
import com.velvador.minfo.InfoApplication;
import com.velvador.minfo.R;
import com.velvador.minfo.common.InfoConstants;
import com.velvador.minfo.common.SDUtils;
import com.velvador.minfo.domain.AppInfo;
import com.velvador.minfo.domain.Domain;
import com.velvador.minfo.domain.Login3rd;
import com.velvador.minfo.domain.LoginDomain;
import com.velvador.minfo.dto.UserDTO;
import com.velvador.minfo.dto.UserStateEnum;
import com.velvador.minfo.task.MinfoAsyncTask;
import com.velvador.minfo.task.MinfoHttpCallback;

import app.ui.domain.DomainAdapter;
import app.db.InfoDatabase;
import app.support.AppHelper;
import app.support.DebugLog;
import app.support.ExcelHelper;
import enums.ThirdPartyType;
import util.CipherUtils;
import util.FileCopier;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Serves as the click listener for the buttons and the forgot-password link, as the callback for
 * both server requests, and as the view builder for the third-party login grid.
 */
public class LoginActivity extends AbstractActivity implements
		OnClickListener, MinfoHttpCallback ,DomainAdapter.ViewInfoUpdater{

	private static final String TAG = "Minfo.Log";

	private Button							loginBtn, registerBtn;

	private TextView						forgetPassword;

	private EditText						userName, passwordArea,
			passConfirmArea,emailInput;
	
	private View thirdloginArea;

	private View emailArea;
	/**
	 * True when onCreate found a stored login row; it decides whether login() checks locally or
	 * calls the server, and whether the register menu item asks before switching modes.
	 */
	private boolean	isRegisted			= false;

	private String												imei = "";

	/**
	 * Read from the isFromBoot intent extra, defaulting to true; on success, true starts
	 * MainActivity and false returns RESULT_OK to the caller, and both then finish this activity.
	 */
	private boolean								isFromBoot = true;

	/**
	 * 数据库
	 */
	private InfoDatabase					userManager;
	
	/**
	 * First stored login row, or null when none; the grid click handler and both switch dialogs
	 * read its user name and third-party type.
	 */
	private LoginDomain currentExistDomain;
	
	private GridView loginGrid;
	
	/**
	 * 三方登陆适配器
	 */
	private DomainAdapter listAdapter;
	
	/**
	 * Request id passed to MinfoAsyncTask and echoed back to onRequestBegin and onRequestComplete
	 * to pick the registration message and handler.
	 */
	private static final int REGISTER_USER = 1;
	
	/**
	 * Request id that request4Login uses; the callbacks match it to show the logging-in message
	 * and route to handleLoginResult.
	 */
	private static final int LOGIN_DATA_DELETE = 2;
	
	/**
	 * Created by the first onRequestBegin and reused for later requests; onRequestComplete hides
	 * it, so onRequestBegin must have run for the same request first.
	 */
	private ProgressDialog progressDialog = null;
	
	/**
	 * 菜单位置
	 */
	private int showMenuPosition = 0;

	// 注册用户
	private void createUser() {
		// Registration is asynchronous: this only starts the server request, and the outcome
		// arrives later through onRequestComplete.
		request4Register();
	}
	
	/**
	 * Binds the form views and starts in login mode, hiding the confirm, email-label and
	 * password-warning views and the email area until toRegister shows them; passConfirmArea is
	 * not looked up here but in toRegister.
	 */
	private void initComponents() {

		// 登录按钮
		loginBtn = (Button) findViewById(R.id.login_Button);
		loginBtn.setOnClickListener(this);
		
		//注册按钮
		registerBtn = (Button) findViewById(R.id.loginbtn_register);
		registerBtn.setOnClickListener(this);

		// 用户名和密码输入框
		userName = (EditText) findViewById(R.id.logindialog_edittext_name);
		passwordArea = (EditText) findViewById(R.id.logindialog_edittext_pwd);
		((TextView) findViewById(R.id.password_label))
				.setText(R.string.pwd_tip);
		//提示标签
		((TextView) findViewById(R.id.login_tip)).setText(R.string.login_with);
		((TextView) findViewById(R.id.login_tip)).setTextColor(Color.parseColor("#ffffab00"));
		findViewById(R.id.confirm).setVisibility(View.GONE);
		findViewById(R.id.regiester_email).setVisibility(View.GONE);
		findViewById(R.id.warn_password).setVisibility(View.GONE);
		
		forgetPassword = (TextView) findViewById(R.id.forget_pasword);
		// Adds the underline flag to the text paint so the forgot-password label is drawn
		// underlined.
		forgetPassword.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		forgetPassword.setOnClickListener(this);
		emailArea = findViewById(R.id.emailview);
		emailArea.setVisibility(View.GONE);
		emailInput = (EditText) findViewById(R.id.email_imput);
		
		thirdloginArea = findViewById(R.id.thirdlogin);
		
		loginGrid = (GridView) findViewById(R.id.second_bar);
		// The adapter gets each cell's view from updateViewInfo on this activity, so the updater
		// is set before the adapter is attached to the grid.
		listAdapter = new DomainAdapter();
		listAdapter.setViewUpdater(this);
		loginGrid.setAdapter(listAdapter);
		loginGrid.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				final Login3rd domain = (Login3rd) listAdapter
						.getItem(position);
				// Logs in directly when no user is stored, or when the tapped provider has the
				// same type as the stored user; any other tap, including one made while a plain
				// account with a null type is stored, opens the confirm dialog. Example: stored QQ
				// user taps QQ and goes straight on, taps SINA and gets the dialog.
				if ((isRegisted && (domain.getThirdTypeEnum() != null && domain
						.getThirdTypeEnum() == currentExistDomain
						.getThirdTypeEnum()))
						|| !isRegisted) {
					thirdLogin(domain);
				}else{
					exchange3rdDialog(domain);
				}
				
			}
		});
		initGridData();
	}

	/**
	 * Fills the grid with four providers in a fixed order, each entry pairing a background, a
	 * label string, an icon and its ThirdPartyType.
	 */
	private void initGridData() {
		List<Domain> domains = new ArrayList<Domain>();
		domains.add(new Login3rd(R.drawable.second_bar_bg,R.string.baidu_app_str,
				R.drawable.icon_baidu_logo, ThirdPartyType.BAIDU));
		domains.add(new Login3rd(R.drawable.second_bar_bg,R.string.sina_app_str,
				R.drawable.icon_sina_logo, ThirdPartyType.SINA));
		domains.add(new Login3rd(R.drawable.second_bar_bg,R.string.qq_app_str,
				R.drawable.icon_qq_logo, ThirdPartyType.QQ));
		domains.add(new Login3rd(R.drawable.second_bar_bg,R.string.renren_app_str,
				R.drawable.icon_renren_logo, ThirdPartyType.RENREN));
		listAdapter.setDomains(domains);
	}
	
	/**
	 * Asks before replacing the stored user with a third-party login. The message starts as
	 * user_exchange_tip with the stored name and is replaced by res_tip naming the stored user's
	 * provider when that user has a third-party type.
	 */
	private void exchange3rdDialog(final Login3rd thridDoamin){
		AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
		SpannableString  title = new SpannableString(getString(R.string.user_reset));
		// Colors the whole title by spanning from 0 to its length.
		title.setSpan(new ForegroundColorSpan(Color.RED), 0, title.length() ,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		String message = getString(R.string.user_exchange_tip, currentExistDomain.getUserName());
		
		if(currentExistDomain.getThirdTypeEnum() != null){
			switch (currentExistDomain.getThirdTypeEnum()) {
			case RENREN:
				message = getString(R.string.res_tip,getString(R.string.renren_app_str),currentExistDomain.getUserName());
				break;
			case QQ:
                message = getString(R.string.res_tip,getString(R.string.qq_app_str),currentExistDomain.getUserName());
				break;
			case SINA:
                message = getString(R.string.res_tip,getString(R.string.sina_app_str),currentExistDomain.getUserName());
				break;
			case BAIDU:
                message = getString(R.string.res_tip,getString(R.string.baidu_app_str),currentExistDomain.getUserName());
				break;

			default:
				break;
			}
		}
		// 切换
		AlertDialog getNameDialog = builder.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.btn_sure,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,int which) {
								//清除头像
								File oldHeader = new File(InfoApplication.headerIconPath);
								// Deletes the stored user's header icon before switching accounts;
								// exists() avoids deleting a missing file.
								if(oldHeader.exists()){
									oldHeader.delete();
								}
								thirdLogin(thridDoamin);
							}
						})
				.setNegativeButton(R.string.btn_cancel, null).create();
		getNameDialog.show();
		AppHelper.styleDialog(getNameDialog);
	}
	
	private void thirdLogin(final Login3rd thridDoamin){
	}
	
	/**
	 * Routes on the server status: 1 is success, -1 a rejected registration,
	 * HttpUtils.NETWORK_ERROR a connection failure; any other status is dropped with no message.
	 * result must be non-null, since getStatus is called on it directly.
	 */
	private void handleRegisterResult(ResultBlockDTO result){
		switch (result.getStatus()) {
		case 1:
			// 跳转
			handleRegisterSuccess(result);
			break;
		case -1:
			handleRegisterFailure(result);
			break;
		case HttpUtils.NETWORK_ERROR:
			handleNetworkError(result);
			break;
		default:
			break;
		}
	}
	
	private void handleNetworkError(ResultBlockDTO result) {
		// Sets the shared user state first because showUserStateToast shows the message for
		// whatever state is current.
		InfoApplication.setUserState(UserStateEnum.NET_WORK_ERROR);
		InfoApplication.showUserStateToast();
		return;
	}

	private void handleRegisterFailure(ResultBlockDTO result) {
		// Maps the server's message enum name onto UserStateEnum; valueOf throws
		// IllegalArgumentException for a name that matches no constant and NullPointerException
		// for null.
		UserStateEnum userStateEnum = UserStateEnum.valueOf(result.getResultDTO().getMessageEnum());
		switch (userStateEnum) {
			case EXISTED:
				InfoApplication.setUserState(UserStateEnum.EXISTED);
				break;
			case NAME_PASS_NULL:
			// CREATE_FAILURE falls through and is shown with the same NAME_PASS_NULL message; any
			// other value returns before the toast.
			case CREATE_FAILURE:
				InfoApplication.setUserState(UserStateEnum.NAME_PASS_NULL);
				break;
			default:
				return;
		}
		InfoApplication.showUserStateToast();
	}

	/**
	 * Used by both registration and server login. It clears local users, app tables and the backup
	 * directory, then stores the user from the result. Only CREATE_SUCCESS goes on to set the
	 * session, seed tables and leave; EXISTED shows a toast and stays; any other state does
	 * nothing more.
	 */
	private void handleRegisterSuccess(ResultBlockDTO result) {
		InfoDatabase.getInstance().deleteAllUsers();
		// 删除所有的信息表信息
		InfoDatabase.getInstance().deleteAllApps();
		// 删除备份文件
		File file = new File(SDUtils.getExternalSdAbsolutePath() + InfoConstants.BACKUP_DIR_NAME);
		if (file.exists()) {
			FileCopier.deleteFile(file);
		}
		// 将数据存入数据库表中
		UserDTO userDTO = JSON.parseObject(result.getResultField().toString(),
				UserDTO.class);
		LoginDomain loginUser = new LoginDomain(userDTO.getUserName(),
				userDTO.getPassword(), false, new Date());
		loginUser.setUserDTO(userDTO);
		UserStateEnum stateEnum = userManager.insertLoginUser(loginUser);
		Log.e(TAG,"registerState= " + stateEnum );
		if (stateEnum == UserStateEnum.EXISTED) {
			InfoApplication.setUserState(UserStateEnum.EXISTED);
			InfoApplication.showUserStateToast();
		} else if (stateEnum == UserStateEnum.CREATE_SUCCESS) {
			// 表初始化
			try {
				LoginDomain loginDomain = new LoginDomain(userDTO.getUserName(),
						userDTO.getPassword());
				loginDomain.setUserDTO(userDTO);
				InfoApplication.setLoginDomain(loginDomain);
				tableInit();
			} catch (IOException e) {
				Log.e(TAG,"table init se= " ,e);
			}
			// 登录成功后，跳转到主页面
			if (isFromBoot) {
				startActivity(new Intent(getApplicationContext(), MainActivity.class));
			}else {
				setResult(Activity.RESULT_OK);
			}
			
			this.finish();
		}
	}
	
	/**
	 * A successful server login (status 1) takes the same path as registration, so it too clears
	 * local data before storing the user. -1 becomes USERNAME_PASSWORD_ERROR_OR_EXIST and a
	 * network error NET_WORK_ERROR, both shown as a toast; other statuses are ignored.
	 */
	private void handleLoginResult(ResultBlockDTO result){
		UserStateEnum userStateEnum = null;
		switch (result.getStatus()) {
		case 1:
			handleRegisterSuccess(result);
			return;
		case HttpUtils.NETWORK_ERROR:
			userStateEnum = UserStateEnum.NET_WORK_ERROR;
			break;
		case -1:
			userStateEnum = UserStateEnum.USERNAME_PASSWORD_ERROR_OR_EXIST;
			break;
		default:
            return;
		}
		InfoApplication.setUserState(userStateEnum);
		InfoApplication.showUserStateToast();
	}

	/**
	 * 注册按钮的动作
	 */
	private void register() {
			// Checks run in order and stop at the first failure: a name of at least six
			// characters, a non-empty email, an email containing @, both passwords present with
			// the password at least six long, then matching passwords. A failing check colors its
			// label with the warning color and a passing one restores the normal color. Example:
			// name "abc" has length 3, so the email label is colored and nothing is sent.
			String name = userName.getText().toString();
			if(!StringUtils.hasText(name)  || name.length()< 6){
				((TextView) findViewById(R.id.regiester_email)).setTextColor(Color.parseColor("#ffff4901"));
				return;
			}else{
				((TextView) findViewById(R.id.regiester_email)).setTextColor(Color.parseColor("#ff7f7f7f"));
			}
			String email = emailInput.getText().toString();
			
			if (!StringUtils.hasText(email)) {
				TextView v = ((TextView) findViewById(R.id.claim));
				v.setText(getString(R.string.email_claim));
				v.setTextColor(Color.parseColor("#ffff4901"));
				return;
			} else {
				((TextView) findViewById(R.id.claim)).setTextColor(Color.parseColor("#ff7f7f7f"));
			}
			
			// Only the presence of @ is tested; for example "a@b" passes.
			if(!email.contains("@")){
				TextView v = ((TextView) findViewById(R.id.claim));
				v.setText(getString(R.string.email_claim_tips));
				v.setTextColor(Color.parseColor("#ffff4901"));
				return;
			}
			
			TextView v = ((TextView) findViewById(R.id.claim));
			String confirmPassword = passConfirmArea.getText().toString();
			String password = passwordArea.getText().toString();
			// When either password field is empty, both warnings are refreshed and the method
			// returns even if the other field is fine.
			if(!StringUtils.hasText(confirmPassword) || !StringUtils.hasText(password)){
				//提醒是否有密码
				if (StringUtils.hasText(password) && password.length() >= 6) {
					((TextView) findViewById(R.id.warn_password)).setTextColor(Color.parseColor("#ff7f7f7f"));
				} else {
					((TextView) findViewById(R.id.warn_password)).setTextColor(Color.parseColor("#ffff4901"));
				}
				//提醒是否是同意密码
				if (!StringUtils.hasText(confirmPassword) || password.length() < 6) {
					findViewById(R.id.warn_confirm).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.warn_confirm)).setText(R.string.pwd_length_warn);
				}
				return;
			}else{
				// With both fields filled, a password under six characters is rejected before the
				// match test.
				if (password.length() < 6) {
					((TextView) findViewById(R.id.warn_password)).setTextColor(Color.parseColor("#ffff4901"));
					return;
				}
				((TextView) findViewById(R.id.warn_password)).setTextColor(Color.parseColor("#ff7f7f7f"));
			}
			
			//不匹配
			if (!confirmPassword.equals(password)) {
				findViewById(R.id.warn_confirm).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.warn_confirm)).setText(R.string.pwd_not_same);
				return;
			} else {
				findViewById(R.id.warn_confirm).setVisibility(View.GONE);
				//创建用户
				createUser();
			}

	}

	/**
	 * 登录按钮的动作
	 */
	private void login() {
		// The password is encrypted with InfoApplication.appKey before checking, so the local
		// database compares encrypted values; request4Login encrypts the field text itself the
		// same way.
		String pwd = CipherUtils.encrypt(passwordArea.getText().toString(),InfoApplication.appKey);
		String user = userName.getText().toString();
		// With a stored user the check is local only; the server is called only when no user is
		// stored.
		if (isRegisted) {
			// 本地数据库登录
			UserStateEnum state = userManager.login(user,pwd);
			UserStateEnum stateEnum;
			switch (state) {
			case LOGIN_SUCCESS:
				if (isFromBoot) {
					startActivity(new Intent(getApplicationContext(), MainActivity.class));
				} else {
					setResult(Activity.RESULT_OK);
				}
				this.finish();
				return;
			case USERNAME_PASSWORD_ERROR:
				stateEnum = UserStateEnum.USERNAME_PASSWORD_ERROR;
				break;
			case USER_NOT_EXIST:
				stateEnum = UserStateEnum.USER_NOT_EXIST;
				break;
			// Any other state returns without a toast.
			default:
				return;
			}
			
			InfoApplication.setUserState(stateEnum);
			InfoApplication.showUserStateToast();
		} else {
			// 去服务器上登录
			request4Login();
		}
	}

	// 表初始化
	private void tableInit() throws IOException {
		// 从Excel获取预置信息表的信息
		List<AppInfo> appList = (List) ExcelHelper.readWorkbook(getAssets().open("table_init.xls"),"table_init");

		// Icons are matched to sheet rows by index, so table_app_path needs at least as many
		// entries as the sheet has apps, or iconPaths[i] throws ArrayIndexOutOfBoundsException.
		String[] iconPaths = getResources().getStringArray(R.array.table_app_path);
		for (int i = 0; i < appList.size(); i++) {

			AppInfo appInfo = appList.get(i);
			appInfo.setIconPath(iconPaths[i]);

			// Each app has its own try, so a constraint violation for one app is printed and the
			// loop moves on to the next.
			try {
				// 创建信息表，并保存初始化信息
				InfoDatabase.getInstance().insertAppInfo(appInfo);
				// Column names are read back right after the app is inserted and reused for every
				// row of that app.
				String[] columns = InfoDatabase.getInstance().queryColumnNames(appInfo.getAppName());

				if (StringUtils.hasText(appInfo.getExcelContents())) {
					// Rows in the cell are separated by a tab followed by a newline, and fields by
					// single tabs. Example: "a\tb\t\nc\td" gives rows "a\tb" and "c\td", each
					// split into two fields.
					String[] rows = appInfo.getExcelContents().split("\t\n");

					if (rows.length > 0) {

						for (String row : rows) {
							if (!StringUtils.hasText(row))
								continue;

							String[] singleRow = row.split("\t");
							if (singleRow.length >= 1) {
								// Rows whose first field is empty are skipped.
								if (StringUtils.hasText(singleRow[0])) {
									// Fields are encrypted in place, then given to add2NewArray
									// with offset 2 into an array from createIdArray two slots
									// longer; three fields make a five-item row.
									AppHelper.encryptAll(singleRow);
									String[] rowItem = AppHelper.createIdArray(singleRow.length + 2);
									StringUtils.add2NewArray(rowItem, 2,singleRow);
									InfoDatabase.getInstance().insertIntoTable(appInfo.getAppName(), columns, rowItem);
								}
							}

						}
					}
				}

			} catch (SQLiteConstraintException e) {
				e.printStackTrace();
			}
		}
		// Logs how many app rows the sheet produced.
		DebugLog.log("ExcelUtils", "" + appList.size());
	}

	/**
	 * 切换为登录状态
	 */
	private void toLogin() {
		// Puts the form back in login mode: clears and refocuses the name field, sets the password
		// IME action to Done, hides the confirm field assigned in toRegister along with the email
		// and warning views, and shows the third-party area.
		registerBtn.setVisibility(View.GONE);
		forgetPassword.setVisibility(View.VISIBLE);
		loginBtn.setVisibility(View.VISIBLE);
		
		userName.setText("");
		userName.setHint(getString(R.string.login_name_hint));
		userName.requestFocus();

		passwordArea.setImeOptions(EditorInfo.IME_ACTION_DONE);
		passwordArea.setText("");
		
		passConfirmArea.setVisibility(View.GONE);
		
		findViewById(R.id.confirm).setVisibility(View.GONE);
		findViewById(R.id.regiester_email).setVisibility(View.GONE);
		findViewById(R.id.warn_password).setVisibility(View.GONE);
		
		emailArea.setVisibility(View.GONE);
		
		thirdloginArea.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 切换为注册状态
	 */
	private void toRegister() {
		// Mirrors toLogin for register mode; the password IME action becomes Next so the keyboard
		// moves on to the confirm field, which is looked up and shown here.
		forgetPassword.setVisibility(View.GONE);
		loginBtn.setVisibility(View.GONE);
		registerBtn.setVisibility(View.VISIBLE);
		
		userName.setText("");
		userName.setHint("");
		userName.requestFocus();

		passwordArea.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		passwordArea.setText("");
		
		passConfirmArea = (EditText) findViewById(R.id.confirm_pwd);
		passConfirmArea.setVisibility(View.VISIBLE);
		passConfirmArea.setImeOptions(EditorInfo.IME_ACTION_DONE);
		
		findViewById(R.id.confirm).setVisibility(View.VISIBLE);
		findViewById(R.id.regiester_email).setVisibility(View.VISIBLE);
		findViewById(R.id.warn_password).setVisibility(View.VISIBLE);
		
		emailArea.setVisibility(View.VISIBLE);
		
		thirdloginArea.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id; the login and register ids are also used as menu item ids in
		// onOptionsItemSelected.
		switch (v.getId()) {
		case R.id.login_Button:
			login();
			break;
		case R.id.loginbtn_register:
			register();
			break;
		case R.id.forget_pasword: 
			// Opens ForgetManagerActivity without finishing this screen.
			startActivity(new Intent(getBaseContext(), ForgetManagerActivity.class));	
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_dialog);
		
		imei = InfoApplication.getDeviceId2();
		userManager = InfoDatabase.getInstance();
		// 判断是否注册过
		currentExistDomain = userManager.queryFirstLogin();
		// The first stored login decides isRegisted before the views and their handlers are set
		// up.
		isRegisted = currentExistDomain != null;
		// 初始化窗体
		initComponents();
		//是否是从开机进入
		isFromBoot = getIntent().getBooleanExtra("isFromBoot", true);
		
		// A stored user without a third-party type gets the name prefilled and focus on the
		// password field; a third-party user gets an empty form.
		if (isRegisted && !currentExistDomain.isIs3rd()) {
			userName.setText(currentExistDomain.getUserName());
			// 看了绑定的用户名密码后，聚集在密码框，等待输入
			passwordArea.setImeOptions(EditorInfo.IME_ACTION_DONE);
			passwordArea.requestFocus();
		}
	}

	@Override
	protected void initActionBar() {
		// Hides the home icon in the action bar.
		getActionBar().setDisplayShowHomeEnabled(false);
	}

	public boolean isFromBoot() {
		return isFromBoot;
	}

	@Override
	public void onBackPressed() {
		// Back clears the session user and sets the state to UNLOGIN before finishing without
		// setResult, so a caller waiting for a result gets RESULT_CANCELED.
		Log.i(TAG,"onBackPressed...");
		// 设置登录用户为空
		InfoApplication.setLoginDomain(null);
		InfoApplication.setUserState(UserStateEnum.UNLOGIN);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		userManager = null;
		loginBtn = null;
		passConfirmArea = null;
		passwordArea = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The password field is emptied whenever the screen leaves the foreground, so it must be
		// typed again on return.
		passwordArea.setText("");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		// showMenuPosition picks which of the first two menu items is visible: 0 shows item 0,
		// anything else item 1. Each mode switch calls invalidateOptionsMenu so this runs again.
		if(showMenuPosition == 0){
			menu.getItem(0).setVisible(true);
			menu.getItem(1).setVisible(false);
		}else{
			menu.getItem(0).setVisible(false);
			menu.getItem(1).setVisible(true);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.login_Button:
				showMenuPosition = 0;
				toLogin();
				invalidateOptionsMenu();
				break;
				
			case R.id.loginbtn_register:
				//显示切换用户对话框
				if(isRegisted){
					exchangeDialog();
				}else{
					showMenuPosition = 1;
					toRegister();
					invalidateOptionsMenu();
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Confirming switches to register mode and flips the menu; the stored user is not deleted
	 * here, only in handleRegisterSuccess once a registration or server login succeeds.
	 */
	private void exchangeDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
		SpannableString  title = new SpannableString(getString(R.string.user_reset));
		title.setSpan(new ForegroundColorSpan(Color.RED), 0, title.length() ,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		// 切换
		AlertDialog getNameDialog = builder.setTitle(title)
				.setMessage(getString(R.string.user_exchange_tip, currentExistDomain.getUserName()))
				.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,int which) {
								showMenuPosition = 1;
								toRegister();
								invalidateOptionsMenu();
							}
						})
				.setNegativeButton(R.string.btn_cancel, null).create();
		getNameDialog.show();
		AppHelper.styleDialog(getNameDialog);
	}
	/**
	 * 访问服务器 注册用户
	 */
	public void request4Register() {
		// Packs the form into a UserDTO with the password encrypted by appKey and both imei and
		// phone number taken from getDeviceId2, then sends it as a JSON string in SecurityDTO's
		// info field; results come back under REGISTER_USER.
		MinfoAsyncTask task = null;
		SecurityDTO securityDTO = new SecurityDTO();
		UserDTO userDTO = new UserDTO();
		// 注册用户信息
		userDTO.setUserName(userName.getText().toString());
		userDTO.setPassword(CipherUtils.encrypt(passwordArea.getText().toString(), InfoApplication.appKey));
		userDTO.setImei(InfoApplication.getDeviceId2());
		userDTO.setEmail(emailInput.getText().toString());
		userDTO.setPhoneNumber(InfoApplication.getDeviceId2());
		securityDTO.setInfoField(JSON.toJSONString(userDTO));

		task = new MinfoAsyncTask(REGISTER_USER, securityDTO,this);
		task.setMethodName("request4Register");
		task.execute();
	}

	/**
	 * 访问服务器 登录
	 */
	public void request4Login() {
		// Same packing as registration but with only the name, the encrypted password and an empty
		// email; results come back under LOGIN_DATA_DELETE.
		MinfoAsyncTask task = null;
		SecurityDTO securityDTO = new SecurityDTO();
		UserDTO userDTO = new UserDTO();
		userDTO.setUserName(userName.getText().toString());
		userDTO.setPassword(CipherUtils.encrypt(passwordArea.getText().toString(), InfoApplication.appKey));
		userDTO.setEmail("");
		securityDTO.setInfoField(JSON.toJSONString(userDTO));
		task = new MinfoAsyncTask(LOGIN_DATA_DELETE,securityDTO, this);
		task.setMethodName("request4Login");
		task.execute();
	}

	@Override
	public void onRequestBegin(int requestId) {
		// Shows a non-cancelable, indeterminate progress dialog with a message for the request
		// type; unknown ids show nothing.
		switch(requestId){
		case REGISTER_USER:
			if(progressDialog == null){
				progressDialog = new ProgressDialog(this);
			}
			progressDialog.setMessage(getString(R.string.register_ing));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
			break;
		case LOGIN_DATA_DELETE:
			if(progressDialog == null){
				progressDialog = new ProgressDialog(this);
			}
			progressDialog.setMessage(getString(R.string.user_loging));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
			break;
		}
		
	}

	@Override
	public void onRequestComplete(int requestId, ResultBlockDTO result) {
		// Logs the status, printing null when there is no result, then hides the progress dialog
		// and hands the result to the handler for the request id; unknown ids are ignored.
		Log.e("LoginDebug", "blockDTO status:" + (result == null ? null : result.getStatus()));
		switch(requestId){
		case REGISTER_USER:
			// hide() keeps the dialog object so the next onRequestBegin can show it again.
			progressDialog.hide();
			//注册完成
			handleRegisterResult(result);
			break;
		case LOGIN_DATA_DELETE:
			progressDialog.hide();
			//数据返回
			handleLoginResult(result);
			break;
		}
		
	}

	@Override
	public View updateViewInfo(Domain info, int position,View convertView, ViewGroup parent) {
		View view = null;
		if(convertView == null){
			view = getLayoutInflater().inflate(R.layout.second_bar_grid_item, null, false);
		}else{
			view = convertView;
		}
		Login3rd login3rd = (Login3rd) info;
		Drawable drawable = getResources().getDrawable(login3rd.getIconRes());
		// setCompoundDrawables draws nothing without bounds, so the icon is fixed at 48 by 48
		// pixels and placed above the label.
		drawable.setBounds(0,0,48,48);
		((TextView)view.findViewById(R.id.second_bar_text)).setCompoundDrawables(null, drawable, null, null);
		((TextView)view.findViewById(R.id.second_bar_text)).setText(login3rd.getAppStr());
		return view;
	}

}
