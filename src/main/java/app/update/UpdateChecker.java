package app.update;

import android.content.Context;
import android.content.pm.PackageManager;

import com.mellatec.dafan.R;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.api.VersionCheckUpdateAPI;
import com.mellatec.dafan.core.data.VersionUpdateResult;
import com.mellatec.dafan.core.module.download.DownloadInfo;
import com.mellatec.dafan.core.module.download.DownloadService;

import ui.dialog.ButtonDialog;
import ui.dialog.Dialogs;
import ui.dialog.MessageDialog;

/**
 * 检查更新
 */
public class UpdateChecker {

    /**
     * Asks the server for the latest version. A newer one is offered in a dialog, and accepting
     * it hands the APK download to DownloadService; DownloadBroadcastReceiver installs it when it
     * is done. The callback may be null.
     */
    public static void checkForUpdate(final Context context, final UpdateCallback callback) {
        VersionCheckUpdateAPI.checkUpdate(new BaseAPI.APIRequestListener<VersionUpdateResult>() {
            @Override
            public void onAPIRequestSuccess(VersionUpdateResult result) {
                final VersionUpdateResult.VersionUpdateInfo info = result.getVersionUpdateInfo();
                // Only an update the server flags, with a higher version number than the installed
                // one, counts as new.
                boolean hasNew = info != null && info.getIsUpdate()
                        && info.getVersion() > getVersionCode(context);
                if (callback != null) {
                    callback.onResult(hasNew);
                }
                if (hasNew) {
                    Dialogs.showAlertDialog(context, "发现新版本", info.getContent(), "立即更新", new ButtonDialog.Callback<MessageDialog>() {
                        @Override
                        public void onResult(MessageDialog dialog) {
                            startDownload(context, info);
                        }
                    }, "以后再说", null);
                }
            }

            @Override
            public void onAPIRequestFail(VersionUpdateResult result, String message) {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }

    /**
     * The file name ends in the temp suffix, which DownloadBroadcastReceiver drops before it
     * installs; the update MIME type is what tells it the file is an APK to install.
     */
    private static void startDownload(Context context, VersionUpdateResult.VersionUpdateInfo info) {
        String fileName = DownloadService.APP_DIR + info.getVersion() + ".apk" + DownloadService.TEMP_SUFFIX;
        DownloadInfo downloadInfo = new DownloadInfo(info.getUrl(), context.getString(R.string.app_name), info.getContent(),
                DownloadService.APP_DIR_NAME, fileName, DownloadService.MIME_TYPE_UPDATE);
        DownloadService.startDownload(context, downloadInfo);
    }

    private static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public interface UpdateCallback {
        /**
         * @param hasNew true when a newer version was found
         */
        void onResult(boolean hasNew);

        void onFailure();
    }
}
