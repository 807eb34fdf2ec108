/*
 * Fills in the app-specific parts of the generic update dialog: its texts, theme color, download
 * URL, APK file and URI, and the ignore-version and exit actions. Most answers are delegated to
 * UpdateHelper, so the file naming and download checks match the ones used by the version check.
 * The constructor hands DownUpdateService.class to the base class as the service used for
 * downloading.
 */
package app.update.dialog;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.melbenix.shop.R;
import com.melbenix.shop.bean.AppInfoBean;
import com.melbenix.shop.utils.update.DownUpdateService;

import app.toast.ActivityStack;
import app.update.BaseApkUpdateDialog;

import java.io.File;

/**
 * 默认更新弹出框控件
 *
 */
public final class UpdateDialog extends BaseApkUpdateDialog<AppInfoBean> {

    public UpdateDialog(@NonNull Activity activity, boolean isShowIgnoreVersion,
                        AppInfoBean result, UpdateListener<AppInfoBean> listener) {
        super(activity, isShowIgnoreVersion, result, listener, DownUpdateService.class);
    }

    @Override
    public String getTitle() {
        return "检查升级";
    }

    @Override
    public String getMessage(@NonNull AppInfoBean data) {
        // Uses a fixed default message when the server description is null or empty.
        return TextUtils.isEmpty(data.getUpdateDesc()) ? "发现新版本" : data.getUpdateDesc();
    }

    @NonNull
    @Override
    public String getDownloadUrl(@NonNull AppInfoBean data) {
        return UpdateHelper.getDownloadUrl(data);
    }

    @Override
    public String getNoUpdateText() {
        return "此版本不再提示";
    }

    @Override
    public boolean isApkDownloaded(@NonNull AppInfoBean result) {
        return UpdateHelper.isApkDownloaded(result);
    }

    @Override
    public boolean isForceUpdate(@NonNull AppInfoBean result) {
        return UpdateHelper.isForceUpdate(result);
    }

    @NonNull
    @Override
    public String getButtonText(@NonNull AppInfoBean data) {
        // The label switches to install once UpdateHelper finds an APK file for this version
        // larger than 1 MiB.
        return isApkDownloaded(data) ? "立即安装" : "立即更新";
    }

    @NonNull
    @Override
    public File getApkFile(@NonNull AppInfoBean data) {
        return UpdateHelper.getApkFile(data);
    }

    @Override
    public void startUpdate(@NonNull Activity activity, @NonNull AppInfoBean result) {
        // Starts the download with the service class given to the base constructor.
        startDownload(activity, result, getService());
    }

    @NonNull
    @Override
    public Uri getApkUri(AppInfoBean data) {
        // Uses the activity held by the base class as the context for the FileProvider lookup.
        return UpdateHelper.getApkUri(activity, data);
    }

    @Override
    public int getThemeColor() {
        return ContextCompat.getColor(activity, R.color.colorPrimary);
    }

    @Override
    public void onExit() {
        // Finishes every tracked activity first, then exits the app.
        ActivityStack.finishAllActivities();
        ActivityStack.exitApp();
    }

    @Override
    public void onNoUpdateChecked(@NonNull AppInfoBean data) {
        // Saves the version so that later silent checks skip it, unless it is a forced update.
        UpdateHelper.saveIgnoredVersion(data);
    }

    @Override
    public boolean checkPermission(@NonNull Activity activity, @NonNull AppInfoBean data) {
        // UpdateHelper.canShowDialog always returns true, so this check never blocks.
        return UpdateHelper.canShowDialog(activity, data);
    }
}
