/*
 * Checks a server for a newer app version and walks the user through downloading and installing
 * it. request4CheckUpdate sends the current version code through MinfoAsyncTask, and this object
 * receives the task's callbacks. A reply with status 1 opens a dialog, and accepting it starts
 * download, which queues the APK with DownloadManager and registers a completion receiver. The
 * receiver installs the file only if it exists and is signed like the installed app. The reply is
 * cached in blockDTO, and apkFileName is shared between download and the receiver. release()
 * unregisters the receiver and should be called before the activity goes away.
 */
package com.velvador.minfo.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.velvador.android.dto.MessageEnum;
import com.velvador.android.dto.ResultBlockDTO;
import com.velvador.android.dto.ResultDTO;
import com.velvador.android.dto.SecurityDTO;
import com.velvador.minfo.InfoApplication;
import com.velvador.minfo.R;
import com.velvador.minfo.dto.ClientTypeEnum;
import com.velvador.minfo.dto.ClientUpdateDTO;
import com.velvador.minfo.task.MinfoAsyncTask;
import com.velvador.minfo.task.MinfoHttpCallback;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class UpgradeParser implements MinfoHttpCallback {
    private static final String TAG = "Minfo.Log";

    /**
     * Callbacks with any other task id are ignored by onRequestBegin and onRequestComplete.
     */
    private static final int UPDATE_TASK = 101;

    private Activity mActivity;

    private ProgressDialog progressDialog = null;
    //  when true, shows the progress dialog and the "no new version" toast.
    private boolean showProgress = false;

    /**
     * Last server reply. Once set, request4CheckUpdate reuses it instead of sending another
     * request, and nothing in this class resets it.
     */
    private ResultBlockDTO blockDTO;

    /**
     * Written by download and read by the receiver, so a later download replaces the file the
     * receiver checks.
     */
    private String apkFileName;

    /**
     * At most one receiver is kept. download replaces it and release unregisters it.
     */
    private DownloadCompleteReceiver receiver;

    public UpgradeParser(Activity context, boolean showProgress) {
        this.mActivity = context;
        this.showProgress = showProgress;
    }

    /**
     *  request for update from server
     */
    public void request4CheckUpdate() {
        // A repeated call handles the cached reply again, for example reopening the new-version
        // dialog, without contacting the server.
        if (blockDTO != null) {
            hadleResult(blockDTO);
        } else {
            SecurityDTO securityDTO = new SecurityDTO();
            ClientUpdateDTO clientUpdateDTO = new ClientUpdateDTO();
            clientUpdateDTO.setAppName("mInfo");
            clientUpdateDTO.setVersionCode(InfoApplication.getVersionCode());
            clientUpdateDTO.setClientType(ClientTypeEnum.ANDROID);
            // The app name, current version code and client type travel as a JSON string in the
            // security DTO's info field.
            securityDTO.setInfoField(JSON.toJSONString(clientUpdateDTO));
            MinfoAsyncTask minfoAsyncTask = new MinfoAsyncTask(UPDATE_TASK, securityDTO, this);
            minfoAsyncTask.setMethodName("request4CheckUpdate");
            minfoAsyncTask.execute();
        }
    }

    public void download(final ClientUpdateDTO updateDTO) {
        DownloadManager downloadManager = (DownloadManager) mActivity.getSystemService(
                Context.DOWNLOAD_SERVICE);
        /*
         *  DownLoad File
         */
        release();
        // release() runs first, so an earlier receiver is unregistered before the new one is
        // registered.
        receiver = new DownloadCompleteReceiver();
        mActivity.registerReceiver(
                receiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        DownloadManager.Request down = new DownloadManager.Request(
                Uri.parse(updateDTO.getFilePath()));
        // The download may run over either Wi-Fi or mobile data.
        down.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        // With version name "4.1.3", the target is SD_PATH + "/.mInfos/mInfo4.1.3.apk".
        apkFileName = InfoConstants.SD_PATH + "/.mInfos/mInfo" + updateDTO.getVersionName() + ".apk";
        File file = new File(apkFileName);
        down.setDestinationUri(Uri.fromFile(file));
        down.setTitle(mActivity.getString(R.string.minfo_app_no_translate));
        down.setDescription(mActivity.getString(R.string.update_downloading, updateDTO.getVersionName()));
        // The system notification stays visible after the download finishes.
        down.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        down.setMimeType("application/vnd.android.package-archive");
        downloadManager.enqueue(down);
    }

    @Override
    public void onRequestBegin(int taskId) {
        // The dialog appears only for the update task, with showProgress set and an activity
        // present. It is indeterminate and cannot be cancelled, so it stays up until the reply
        // arrives.
        if (showProgress && mActivity != null && taskId == UPDATE_TASK) {
            if(progressDialog == null) {
                progressDialog = new ProgressDialog(mActivity);
            }
            progressDialog.setMessage(mActivity.getString(R.string.check_upgradeing));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }
    }

    @Override
    public void onRequestComplete(int taskId, ResultBlockDTO blockDTO) {
        if (taskId == UPDATE_TASK) {
            if (progressDialog != null) {
                // The dialog is nulled after dismissing, so the next request builds a new one.
                progressDialog.dismiss();
                progressDialog = null;
            }
            // The reply is cached before it is handled, so later calls to request4CheckUpdate
            // reuse it.
            this.blockDTO = blockDTO;
            hadleResult(blockDTO);
        }
    }

    private void hadleResult(ResultBlockDTO blockDTO) {
        // Status -1 means no update is offered and 1 means an update is available. Any other
        // status falls through without feedback.
        switch (blockDTO.getStatus()) {
            case -1: {
                if (showProgress) {
                    Toast.makeText(mActivity, mActivity.getString(R.string.no_new_version), 1000).show();
                }
                ResultDTO resultDTO = blockDTO.getResultDTO();
                // The message enum name only picks between the two log lines. Neither case shows
                // anything beyond the optional toast.
                if (resultDTO.getMessageEnum().equals(MessageEnum.NO_NEW_VERSION.name())) {
                    Log.i(TAG, "minfo no new version!");
                } else {
                    Log.e(TAG, "minfo update data null!");
                }
                break;
            } case 1: {
                // The result field is turned into a string and parsed as JSON into the update
                // details.
                ClientUpdateDTO updateDTO = JSON.parseObject(blockDTO.getResultField().toString(), ClientUpdateDTO.class);
                showNewVersionDlg(updateDTO);
                break;
            }
        }


    }

    /**
     * The dialog shows the update's remark as its message. Confirming starts download, and
     * cancelling just closes it. Nothing happens when no activity is set.
     */
    private void showNewVersionDlg(final ClientUpdateDTO updateDTO) {
        if (mActivity != null) {
            AlertDialog dialog = new AlertDialog.Builder(mActivity).setTitle(R.string.tip_new_version)
                    .setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            download(updateDTO);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).setMessage(updateDTO.getRemark()).create();
            dialog.show();
            InfoHelper.setCustomAlertDialogStyle(dialog);
        }
    }

    /**
     * The archive must parse, carry signatures and have this app's package name. Its signature
     * array must then equal the installed package's array element by element, in order. A missing
     * installed package yields false.
     */
    private boolean isSignedLikeInstalledApp(File file) {
        try {
            PackageManager pm = mActivity.getPackageManager();
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
            if (archiveInfo == null || archiveInfo.signatures == null
                    || !mActivity.getPackageName().equals(archiveInfo.packageName)) {
                return false;
            }
            PackageInfo installedInfo = pm.getPackageInfo(mActivity.getPackageName(), PackageManager.GET_SIGNATURES);
            return installedInfo.signatures != null
                    && Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void release() {
        if (receiver != null) {
            // Setting the field to null makes repeated calls do nothing after the first.
            mActivity.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                long downId =
                        intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                Log.i(TAG, " download complete! id : " + downId);
                File file = new File(apkFileName);
                // Installation goes ahead only after both the existence and the signature checks
                // pass.
                if (!file.exists()) {
                    Log.e(TAG, " download file unexist!");
                } else if (!isSignedLikeInstalledApp(file)) {
                    Log.e(TAG, " download file package or signature mismatch!");
                }else {
                    Intent installIntent = new Intent();
                    installIntent.setAction(Intent.ACTION_VIEW);
                    // NEW_TASK is set so the installer opens as its own task.
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Uri uri;
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                        uri= FileProvider.getUriForFile(mActivity,
                                "com.velvador.minfo.fileprovider",
                                file);
                    }else {
                        uri=Uri.fromFile(file);
                    }
                    installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
                /*
                 *  grant every matching installer access to the apk uri
                 */
                    List<ResolveInfo> resInfoList = mActivity.getPackageManager()
                            .queryIntentActivities(installIntent,PackageManager.MATCH_DEFAULT_ONLY);
                    // Every activity that can handle the install intent gets read and write access
                    // to the URI, so whichever installer opens can read the APK.
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        mActivity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    mActivity.startActivity(installIntent);
                }
            }
        }
    }


}
