/*
 * Static helpers for the app update flow. checkVersion fetches app info from the network, compares
 * its version with the installed version code and decides whether to show UpdateDialog. The other
 * helpers resolve the download URL, the APK file in the external cache directory and its URI, and
 * the ignored-version flag stored in SpHelper. UpdateDialog calls back into these helpers, so
 * download, install and cleanup all share one file name per version.
 */
package app.update.dialog;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.melbenix.shop.base.BaseActivity;
import com.melbenix.shop.bean.AppInfoBean;
import com.melbenix.shop.bean.VersionApiResponse;
import com.melbenix.shop.network.BaseResponse;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import app.toast.AppInfo;
import app.toast.ToastUtils;
import app.update.BaseApkUpdateDialog;
import app.network.NetworkError;
import app.network.NetworkManager;
import app.network.observer.DefObserver;
import com.melbenix.shop.utils.SpHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class UpdateHelper {
    public static void showUpdateDialog(Activity activity, boolean hideIgnoreVersion,
                                        AppInfoBean data, BaseApkUpdateDialog.UpdateListener listener) {
        showDialog(activity, hideIgnoreVersion, data, listener);
    }


    public static String getDownloadUrl(AppInfoBean data) {
        String url = data.getAppUrl();
        // Relative paths are joined to the network base URL, so "/a.apk" becomes base URL plus
        // "/a.apk". Absolute URLs and null are returned unchanged.
        if (url!=null&&url.startsWith("/")){
            url = NetworkManager.getBaseUrl()+url;
        }
        return url;
    }

    public static File getApkFile(AppInfoBean data) {
        // The file name carries the version number, so each version gets its own file; for
        // example, version 12 ends in "_12.apk".
        return new File(getApkDirectory(), "com.melbenix.shop" + "_" + data.getVersion() + ".apk");
    }

    public static boolean isForceUpdate(AppInfoBean data) {
        return data.isForce();
    }

    public static boolean isVersionIgnored(AppInfoBean data) {
        return SpHelper.INSTANCE.isIgnoreVersion(data.getVersion());
    }

    public static boolean isApkDownloaded(AppInfoBean result) {
        File file = getApkFile(result);
        // Only a file larger than 1 MiB (1,048,576 bytes) counts as downloaded, so an existing but
        // smaller file is treated as not yet downloaded.
        return file.exists() && file.length() > 1024 *1024;
    }

    public static void checkUpdate(BaseActivity activity, boolean isShowToast) {
        // A check with no listener that does not override the ignored-version flag.
        checkVersion(activity, isShowToast, false, null);
    }

    public static void checkVersion(final FragmentActivity activity, final boolean isShowToast,
                                    final boolean isHideIgnoreVersion, final BaseApkUpdateDialog.UpdateListener<AppInfoBean> listener) {
        // The request runs on the io scheduler and results arrive on the main thread. AutoDispose
        // ties the subscription to the activity lifecycle.
        NetworkManager.INSTANCE.commonApi()
                .appInfo()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(activity)))

                .subscribe(new DefObserver<VersionApiResponse>(activity, isShowToast, "检查中") {
                    @Override
                    public void onSuccess(@Nullable VersionApiResponse data) {
                        if (data == null) {
                            return;
                        }
                        AppInfoBean result = data.getAndroid();
                        if (result == null) {
                            return;
                        }
                        // Silent mode acts only on a newer version. Forced updates are shown even
                        // if that version was ignored, and other ignored versions are skipped.
                        if (!isShowToast) {
                            if (result.getVersion() <= AppInfo.getVersionCode()) {
                                return;
                            }
                            if (isForceUpdate(result)) {
                                showUpdateDialog(activity, isHideIgnoreVersion, result, listener);
                                return;
                            }
                            if (isVersionIgnored(result)) {
                                return;
                            }
                            if (isApkDownloaded(result)) {
                                showUpdateDialog(activity, isHideIgnoreVersion, result, listener);
                            } else {
                                showUpdateDialog(activity, isHideIgnoreVersion, result, listener);
                            }
                        } else {
                            // Manual mode: isHideIgnoreVersion true overrides the ignore flag.
                            // Example: installed version 10, server version 11 ignored, flag
                            // false; the first test fails, and since 11 > 10 nothing is shown and
                            // no toast appears.
                            if (result.getVersion() > AppInfo.getVersionCode()
                                    && (isHideIgnoreVersion || !isVersionIgnored(result))) {
                                showUpdateDialog(activity, isHideIgnoreVersion, result, listener);
                            } else {
                                if (result.getVersion() <= AppInfo.getVersionCode()) {
                                    // When already up to date, this deletes any leftover APK for
                                    // the server version, logs whether it was removed and shows an
                                    // up-to-date toast.
                                    boolean flag = getApkFile(result).delete();
                                    Log.d("UpdateHelper", "删除更新文件：" + flag);
                                    ToastUtils.showToast("已经是最新版本");
                                }
                            }
                        }
                    }

                    @Override
                    public void onFail(@NotNull BaseResponse<VersionApiResponse> baseResponse) {
                        // Errors are reported through the base observer only in manual mode, so a
                        // silent check fails quietly.
                        if (isShowToast) {
                            super.onFail(baseResponse);
                        }
                    }

                    @Override
                    public void onException(@NotNull NetworkError error, @NotNull Throwable throwable) {
                        if (isShowToast) {
                            super.onException(error, throwable);
                        }
                    }
                });
    }

    /**
     * Skips a finishing activity. The flag is negated before it reaches UpdateDialog, so
     * checkVersion's isHideIgnoreVersion true arrives at the dialog as false.
     */
    public static void showDialog(Activity activity, boolean isShowIgnoreVersion,
                                  AppInfoBean data, BaseApkUpdateDialog.UpdateListener<AppInfoBean> listener) {
        if (!activity.isFinishing()) {
            new UpdateDialog(activity, !isShowIgnoreVersion, data, listener).show();
        }
    }

    /**
     * Always returns true; both parameters are unused.
     */
    public static boolean canShowDialog(Activity activity, AppInfoBean data) {
        return true;
    }

    public static Uri getApkUri(Context context, AppInfoBean result) {
        File file = getApkFile(result);
        // On API 24 and above this builds a FileProvider content URI, whose authority must match a
        // provider declared in the manifest. Older versions use a plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, AppInfo.getApplicationId() + ".file.provider", file);
        }
        return Uri.fromFile(file);
    }

    public static void saveIgnoredVersion(AppInfoBean data) {
        SpHelper.INSTANCE.setIgnoreVersion(data.getVersion());
    }

    public static File getApkDirectory() {
        // The directory for every path built by getApkFile.
        return AppInfo.getApplication().getExternalCacheDir();
    }

    public static final String TAG = "UpdateHelper";
}
