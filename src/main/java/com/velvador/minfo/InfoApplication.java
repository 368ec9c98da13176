/*
 * Holds the app's process-wide state in static fields (domain list, login data, theme, user state,
 * version and device ids) behind static getters and setters, and saves the running Application in
 * instance during onCreate. onCreate continues only when write-storage permission is granted.
 * initApp then prepares the storage directories, the built-in default domain, a one-time import of
 * template apps from the bundled template.xml into the database, the saved theme and the stats
 * service. After that, configs are loaded and screenReceiver is registered. Device and version
 * values are looked up from the system on first use and cached in the static fields.
 */
package com.velvador.minfo;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.velvador.android.utils.StringUtils;
import com.velvador.minfo.common.InfoConstants;
import com.velvador.minfo.common.SDUtils;
import com.velvador.minfo.domain.AppInfo;
import com.velvador.minfo.domain.Domain;
import com.velvador.minfo.domain.LoginDomain;
import com.velvador.minfo.domain.ModelInfo;
import com.velvador.minfo.dto.UserStateEnum;

import app.db.InfoDatabase;
import app.support.AppHelper;
import app.support.DirectoryUtils;
import app.support.TemplateParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InfoApplication extends Application {

	private static UserStateEnum userState = UserStateEnum.UNLOGIN;
	private static List<Domain> domains;
	/**
	 * Filled by initApp with a single built-in model entry; it is cleared first, so a repeated
	 * initApp call does not add a duplicate.
	 */
	private static List<Domain> defaultDomains = new ArrayList<Domain>();
	public static boolean debugMode = false;
	public static String appKey = "MINFO123ABC";
	public static String key = appKey;
	/**
	 * Zero means not read yet; getVersionCode reads the package again while the value is 1 or
	 * less.
	 */
	private static int versionCode=0;
	private static String versionName;
	private static String deviceId;
	public static String headerIconPath = "";
	private static LoginDomain loginDomain;
	/**
	 * Set in onCreate; the static getters that reach system services dereference it, so they throw
	 * NullPointerException if called before onCreate.
	 */
	private static InfoApplication instance;
	private static int themeId = 2;
	private static String deviceUniqueId = null;

	private Date date;

	public InfoApplication() {
		new ScreenStateReceiver();
	}

	/**
	 * Linear scan of the current domain list; returns null when the list is null or empty or no
	 * uuid matches. Each domain must have a non-null uuid.
	 */
	public static Domain findDomainByUuid(String uuid) {
		if(StringUtils.hasChildren(domains)){
			for (Domain domain : domains) {
				if(domain.getUuid().equals(uuid)){
					return domain;
				}
			}
		}
		return null;
	}
	
	public static Domain findDomainByAppName(String appName) {
		if(StringUtils.hasChildren(domains)){
			for (Domain domain : domains) {
				// Every domain is cast to AppInfo, so the list must hold only AppInfo entries
				// here; any other Domain type throws ClassCastException.
				AppInfo tmpDomain = (AppInfo)domain;
				if(tmpDomain.getAppName().equals(appName)){
					return domain;
				}
			}
		}
		return null;
	}
	
	public static List<Domain> getDomains() {
		return domains;
	}

	public static InfoApplication getInstance() {
		return instance;
	}

	public boolean isDataReady() {
		return InfoDatabase.getInstance().isCurrentHigher400();
	}

	public static String getDeviceId2() {
		// Cached after the first read; if the telephony service returns null, a fixed digit string
		// is stored instead, so the result is non-null from then on.
		if(!StringUtils.hasText(deviceId)){
			TelephonyManager tm = (TelephonyManager)instance.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = tm.getDeviceId();
			if(deviceId==null)deviceId="999999999999";
		}
		return deviceId;
	}

	public static List<Domain> getDefaultDomains() {
		return defaultDomains;
	}

	/**设备的唯一id**/
	public static String getDeviceUniqueId() {
		if(!StringUtils.hasText(deviceUniqueId)){//第一次用的时候，才进行设置这个deviceUniqueId
			// Built as ANDROID_ID, an underscore and the device id, e.g. "a1b2_12345", and reused
			// for the life of the process.
			String androidId = Settings.Secure.getString(instance.getContentResolver(), Settings.Secure.ANDROID_ID);
			deviceUniqueId = androidId+"_"+getDeviceId2();
		}
		return deviceUniqueId;
	}
	
	public static int getThemeId(){
		return themeId;
	}

	public static LoginDomain getLoginDomain() {
		return loginDomain;
	}

	public static int getVersionCode() {
		// A failed lookup stores 1, which is still ≤ 1, so the next call asks the package manager
		// again; a real code above 1 stays cached.
		if(versionCode<=1){
			PackageManager pm = instance.getPackageManager();
			try {
				versionCode = pm.getPackageInfo(instance.getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				versionCode = 1;
			}
		}
		return versionCode;
	}

	public static String getVersionName() {
		if(!StringUtils.hasText(versionName)){
			PackageManager pm = instance.getPackageManager();
			try {
				versionName = pm.getPackageInfo(instance.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				// The fixed fallback name has text, so it is not looked up again on later calls.
				versionName = "4.0.4";
			}
		}
		return versionName;
	}

	 private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
             String action = intent.getAction();
             // A "homekey" reason or the screen turning off sets homePressed, which stays true
             // until setHomePressed clears it.
             if(Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)){
                 String reason = intent.getStringExtra("reason");
                 Log.d("Minfo.Log", "close dialog reason is: "+reason);
                 Log.d("Minfo.Log", "ACTION_CLOSE_SYSTEM_DIALOGS,reason="+reason);
                 if(SYSTEM_HOME_KEY.equals(reason)){
                 	InfoApplication.this.homePressed = true;
				}
             }else if(Intent.ACTION_SCREEN_OFF.equals(action)){
            	 InfoApplication.this.homePressed = true;
            	 Log.d("Minfo.Log", "screen off ......");
             }
         }
	 };

	 protected boolean homePressed = false;
	 
	 private final static String SYSTEM_HOME_KEY = "homekey";
	 
	 private void initTemplateDomains() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// The flag is committed before importing. If the import throws, the catch block sets it
		// back to false so the import runs again on the next start; a successful import is not
		// repeated.
		boolean hasInitThisVersion = pref.getBoolean("has_init_this_version", false);
		if(!hasInitThisVersion){
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("has_init_this_version", true);
			editor.commit();
		}else return;
		
		// Template apps already in the database are dropped from the parsed list by app name, so a
		// retry after a partial import does not insert them twice.
		List<Domain> existingDomains = InfoDatabase.getInstance().queryTemplateApps();
		InputStream in = null;
		try {
			in = instance.getAssets().open("template.xml");
			TemplateParser parser = new TemplateParser();
			List<AppInfo> templateDomainList = parser.parse(in);
			removeExistingDomains(existingDomains, templateDomainList);
			if(StringUtils.hasChildren(templateDomainList)){
				for (AppInfo templateApp : templateDomainList) {
					InfoDatabase.getInstance().insertTemplateApp(templateApp);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			pref.edit().putBoolean("has_init_this_version", false).commit();
		}finally{
			if(in!=null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static void setDebugMode(boolean newDebugMode) {
	}

	public static void setDomains(List<Domain> domains) {
		// The previous list is emptied in place before it is replaced, so a caller must not keep
		// using a list it handed in earlier. Passing null leaves domains null, and the finders
		// then return null.
		if(StringUtils.hasChildren(InfoApplication.domains)){
			InfoApplication.domains.clear();
			InfoApplication.domains = null;
		}
		InfoApplication.domains = domains;
	}

	public static void setThemeId(int newThemeId) {
		// The preference is written only when the id changes; the field is updated either way.
		if(themeId != newThemeId){
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(instance);
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("themeId", newThemeId);
			editor.commit();
		}
		themeId = newThemeId;
	}

	public static void setLoginDomain(LoginDomain loginDomain) {
		InfoApplication.loginDomain = loginDomain;
	}

	public static void setUserState(UserStateEnum userState) {
		InfoApplication.userState = userState;
	}

	public static void showUserStateToast() {
		// Each listed state overwrites this value; any other state, such as UNLOGIN, returns
		// without showing a toast.
		int toastNum = R.string.common_network_error;
		switch (userState) {
		case USERNAME_PASSWORD_ERROR_OR_EXIST:
			toastNum = R.string.add_minfos_service_user_login_failure;
			break;
		case USERNAME_PASSWORD_ERROR:
			toastNum = R.string.register_user_error_pass_key;
			break;
		case EXISTED:
			toastNum = R.string.register_user_exists;
			break;
		case NAME_PASS_NULL:
			toastNum = R.string.register_user_error_user_pass_null;
			break;
		case NET_WORK_ERROR:
			toastNum = R.string.common_network_error;
			break;
		case USER_NOT_EXIST:
			toastNum = R.string.user_status_user_not_exist;
			break;
		default:
			//UNLOGIN
			return;
		}
		Toast.makeText(instance, toastNum, Toast.LENGTH_SHORT).show();
	}

	/**注册home监听广播*/
	public void registerScreenReceiver() {
  	IntentFilter filter = new IntentFilter();
      filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
      filter.addAction(Intent.ACTION_SCREEN_OFF);
      registerReceiver(screenReceiver, filter);
	}

	private void removeExistingDomains(List<Domain> existingAppInfo,
			List<AppInfo> templateApps) {
		// Matches are collected and removed after the loops, because removing from templateApps
		// while iterating over it would throw ConcurrentModificationException. Existing entries
		// must be AppInfo with non-null names.
		List<AppInfo> removing = new ArrayList<AppInfo>();
		for (AppInfo parsedAppInfo : templateApps) {
			for (Domain existingDomain : existingAppInfo) {
				if(((AppInfo)existingDomain).getAppName().equals(parsedAppInfo.getAppName())){
					removing.add(parsedAppInfo);
					break;
				}
			}
		}
		templateApps.removeAll(removing);
	}

	public void initApp() {
		// The SD root is set first because headerIconPath below is built from it.
		InfoConstants.SD_ROOT_PATH = SDUtils.getInternalSdAbsolutePath();
		Log.w("Minfo.Log", "SD_PATH="+InfoConstants.SD_ROOT_PATH);
		Log.w("Minfo.Log", "SD_PATH1="+SDUtils.getInternalSdAbsolutePath());
		DirectoryUtils.createDirectory("/.mInfos/.db");
		DirectoryUtils.createDirectory("/.mInfos/temp");
		DirectoryUtils.createDirectory("/.mInfos/icon");
		DirectoryUtils.createDirectory("/.mInfos/.imgvids");
		defaultDomains.clear();
		defaultDomains.add(new ModelInfo(getString(R.string.model_info_name),
				"", R.drawable.domain_model_info, R.color.model_grid_item_bg));

		headerIconPath = InfoConstants.SD_ROOT_PATH + "/.mInfos/icon/myheader.jpg";

		initTemplateDomains();

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		themeId = pref.getInt("themeId", 2);

		StatService.setAuthorizedState(InfoApplication.this, false);
		StatService.start(InfoApplication.this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		
		// 判断是否具有写存储权限
		int hasWriteSDpower = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Without write-storage permission the whole setup is skipped: no directories, default
		// domains, configs or receiver registration happen in this process.
		if (hasWriteSDpower == PackageManager.PERMISSION_GRANTED) {
			initApp();
			AppHelper.loadConfigs();
			registerScreenReceiver();
		}
	}

	@Override
	public void onTerminate() {
		unregisterReceiver(screenReceiver);
		super.onTerminate();
	}

	public boolean isHomePressed() {
		return homePressed;
	}

	public void markDataReady() {
		InfoDatabase.getInstance().markUpdatedHigher400();
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public void setHomePressed(boolean homePressed) {
		this.homePressed = homePressed;
	}

	public Date getDate() {
		return date;
	}

	private class ScreenStateReceiver extends BroadcastReceiver {
		private String lastAction = null;
		@Override
		public void onReceive(Context context, Intent intent) {
			lastAction = intent.getAction();
			// 只记录最近的动作，不做其它处理
			if(Intent.ACTION_SCREEN_ON.equals(lastAction)){
			}else if(Intent.ACTION_SCREEN_OFF.equals(lastAction)){
			}else if(Intent.ACTION_USER_PRESENT.equals(lastAction)){
			}
		}
	}
}
