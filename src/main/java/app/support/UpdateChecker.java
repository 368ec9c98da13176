/*
 * Checks a server for a newer app build, offers it in a dialog, downloads the APK with
 * DownloadManager and launches the package installer when the download finishes. checkUpdate
 * either replays a cached result or sends an async request with id 101. The request callbacks show
 * and dismiss a progress dialog, cache the result and pass it to handleResult, which shows the
 * dialog for status 1. startDownload registers DownloadReceiver and records apkPath, which the
 * receiver later reads to build the install intent.
 */
package app.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.velvador.android.dto.SecurityDTO;
import com.velvador.android.utils.HttpUtils;
import com.velvador.minfo.InfoApplication;
import com.velvador.minfo.R;
import com.velvador.minfo.common.InfoConstants;
import com.velvador.minfo.dto.ClientTypeEnum;
import com.velvador.minfo.dto.ClientUpdateDTO;
import com.velvador.minfo.task.MinfoAsyncTask;
import com.velvador.minfo.task.MinfoHttpCallback;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class UpdateChecker implements MinfoHttpCallback {

    /**
     * When true, a progress dialog is shown during the check and a toast reports the no-update and
     * error cases; when false the check stays silent unless an update exists.
     */
    private boolean verbose;

    private Activity activity;

    private DownloadReceiver downloadReceiver;

    private ProgressDialog progressDialog = null;

    /**
     * Written by startDownload and read by DownloadReceiver.
     */
    private String apkPath;

    /**
     * Keeps the last non-network-error result so later checkUpdate calls skip the request.
     */
    private ResultBlockDTO cachedResult;

    public UpdateChecker(final Activity activity, final boolean verbose) {
        this.activity = activity;
        this.verbose = verbose;
    }

    private void handleResult(final ResultBlockDTO resultBlock) {
        final int status = resultBlock.getStatus();
        // Status -1 means no update or a failure, 1 carries update data, and any other status is
        // ignored.
        switch (status) {
            case -1: {
                if (verbose) {
                    // Shows no_new_version when the message enum's name is NO_NEW_VERSION and
                    // net_error for any other message.
                    Toast.makeText(activity, activity.getString(resultBlock.getResultDTO().getMessageEnum().equals(MessageEnum.NO_NEW_VERSION.name())
                            ? R.string.no_new_version : R.string.net_error), 1000).show();
                }
                if (resultBlock.getResultDTO().getMessageEnum().equals(MessageEnum.NO_NEW_VERSION.name())) {
                    Log.i("Minfo.Log", "minfo no new version!");
                } else {
                    Log.e("Minfo.Log", "minfo update data null!");
                }
            }
            break;
            case 1: {
                // The result field is converted to its string form and then parsed as JSON into
                // the update DTO.
                ClientUpdateDTO clientUpdateDTO = JSON.parseObject(resultBlock.getResultField().toString(),
                        ClientUpdateDTO.class);
                showUpdateDialog(clientUpdateDTO);
            }
            break;
            default:
                break;
        }
    }

    private void showUpdateDialog(final ClientUpdateDTO clientUpdateDTO) {
        if (activity != null) {
            AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.update_title_label)
                    .setPositiveButton(R.string.upgrade_label, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            startDownload(clientUpdateDTO);

                        }
                    }).setNegativeButton(R.string.cancel_button_label, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                        }
                    }).setMessage(clientUpdateDTO.getRemark()).create();
            dialog.show();
            AppHelper.styleDialog(dialog);
        }
    }

    public void startDownload(ClientUpdateDTO updateDTO) {
        // The APK goes under the hidden .mInfos folder of the SD root and is named after the
        // version, for example mInfo2.1.apk.
        File apkDir = new File(InfoConstants.SD_ROOT_PATH + "/.mInfos");
        File apkFile = new File(InfoConstants.SD_ROOT_PATH + "/.mInfos/mInfo" + updateDTO.getVersionName() + ".apk");
        // The version name comes from the server, so a value such as ../x would resolve outside
        // .mInfos; such paths are rejected before anything is downloaded.
        if (!isInsideFolder(apkDir, apkFile)) {
            Log.e("Minfo.Log", "minfo update file path invalid!");
            return;
        }
        DownloadManager downloadManager = (DownloadManager) activity
                .getSystemService(Activity.DOWNLOAD_SERVICE);
        // Drops any receiver from an earlier download so only one stays registered.
        unregister();
        downloadReceiver = new DownloadReceiver();
        activity.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        Request request = new Request(Uri.parse(updateDTO.getFilePath()));
        // Allows both mobile data and Wi-Fi.
        request.setAllowedNetworkTypes(Request.NETWORK_MOBILE | Request.NETWORK_WIFI);

        apkPath = apkFile.getPath();
        request.setDestinationUri(Uri.fromFile(apkFile));

        request.setTitle(activity.getString(R.string.app_name));
        request.setDescription(activity.getString(R.string.downloading, updateDTO.getVersionName()));

        // Keeps the system notification visible while downloading and after completion.
        request.setNotificationVisibility(Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        request.setMimeType("application/vnd.android.package-archive");
        downloadManager.enqueue(request);
    }

    /**
     * Compares canonical paths, so .. and symlinks are resolved first. Appending the separator
     * stops a sibling folder with the same prefix from matching: /sd/.mInfos/ is not a prefix of
     * /sd/.mInfos2/a.apk. An IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String folderPath = folder.getCanonicalPath();
            if (!folderPath.endsWith(File.separator)) {
                folderPath = folderPath + File.separator;
            }
            return file.getCanonicalPath().startsWith(folderPath);
        } catch (IOException e) {
            Log.e("Minfo.Log", "minfo update file path e= ", e);
            return false;
        }
    }

    /**
     * Call when the activity is being torn down so the registered receiver is released.
     */
    public void unregister() {
        if (downloadReceiver != null) {
            activity.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
    }

    /**
     * Request id 101 ties this request to the check in both callbacks.
     */
    public void checkUpdate() {
        if (cachedResult != null) {
            handleResult(cachedResult);
        } else {
            SecurityDTO securityDTO = new SecurityDTO();
            ClientUpdateDTO clientInfo = new ClientUpdateDTO();
            clientInfo.setAppName("mInfo");
            clientInfo.setVersionCode(InfoApplication.getVersionCode());
            clientInfo.setClientType(ClientTypeEnum.ANDROID);
            securityDTO.setInfoField(JSON.toJSONString(clientInfo));

            MinfoAsyncTask task = new MinfoAsyncTask(101, securityDTO, this);
            task.setMethodName("request4CheckUpdate");
            task.execute();
        }
    }

    @Override
    public void onRequestBegin(int requestId) {
        // Reuses an existing progress dialog instead of creating another.
        if (verbose && activity != null && requestId == 101) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(activity);
            }
            progressDialog.setMessage(activity.getString(R.string.check_update));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }
    }

    @Override
    public void onRequestComplete(int requestId, ResultBlockDTO resultBlock) {
        if (requestId == 101) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // Network errors are not cached, so the next checkUpdate sends the request again.
            if (resultBlock.getStatus() != HttpUtils.NETWORK_ERROR) {
                cachedResult = resultBlock;
            }
            handleResult(resultBlock);
        }
    }

    /**
     * Triggered for every download-complete broadcast while registered; it installs whatever file
     * is at apkPath if that file exists.
     */
    class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                Log.i("Minfo.Log", " download complete! id : " + downId);

                File file = new File(apkPath);
                if (!file.exists()) {
                    Log.e("Minfo.Log", " download file unexist!");
                    return;
                }

                Intent installIntent = new Intent();
                installIntent.setAction(Intent.ACTION_VIEW);
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                Uri data;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//判读版本是否在7.0以上
                    data = FileProvider.getUriForFile(activity, "com.velvador.minfo.fileprovider", file);
                } else {
                    data = Uri.fromFile(file);
                }

                installIntent.setDataAndType(data, "application/vnd.android.package-archive");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(installIntent, PackageManager.MATCH_DEFAULT_ONLY);

                // Grants Uri access to every package that can handle the install intent, so
                // whichever installer the system picks can read the file.
                for (ResolveInfo resInfo : resInfoList) {
                    String packageName = resInfo.activityInfo.packageName;
                    activity.grantUriPermission(packageName, data, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                activity.startActivity(installIntent);
            }
        }
    }
}
