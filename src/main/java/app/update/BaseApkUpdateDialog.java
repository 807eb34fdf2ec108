/*
 * Shows a themed dialog that offers an APK update, generic over an update-info type T that
 * subclasses read through the abstract hooks. The constructor builds the view at once and, unless
 * the APK is already on disk, binds the download service so a running download can be resumed on
 * the button. The OK button does one of three things: it launches the installer, hands the URL and
 * target file to the service with a progress callback, or falls back to startUpdate when
 * permission is missing. Progress and failures arrive through an IProgressAidlInterface stub and
 * are posted to the UI thread. Dismissing the dialog reports the "no update" checkbox and releases
 * the binding.
 */
package app.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.CallSuper;
import androidx.annotation.ColorInt;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * T is opaque here: it is only passed back into the abstract hooks and the listener.
 */
public abstract class BaseApkUpdateDialog<T> extends Dialog {
    public static final String TAG = "BaseApkUpdateDialog";

    public TextView okButton;
    /**
     * Stays null until the binding made by bindUpdateService connects; startDownload makes its own
     * short-lived binding when it receives null.
     */
    public IDownloadAidlInterface service;
    /**
     * Its checked state is read on every dismiss, including when showNoUpdate keeps it hidden.
     */
    public CheckBox noUpdateCheckBox;
    public T data;
    public Activity activity;
    public Class serviceClass;
    public boolean showNoUpdate;
    /**
     * Non-null only while the binding from bindUpdateService is held; the dismiss listener unbinds
     * it and sets it back to null.
     */
    public ServiceConnection connection;

    /**
     * For a forced update, onCancel receives cancelable == false, the dialog stays open and onExit
     * runs instead.
     */
    public interface UpdateListener<T> {
        void onConfirm(BaseApkUpdateDialog dialog, T data);

        void onCancel(BaseApkUpdateDialog dialog, T data, boolean cancelable);
    }

    public UpdateListener<T> listener;

    /**
     * @param activity 当前页面的activity
     * @param serviceClass 下载apk的service
     */
    public BaseApkUpdateDialog(@NonNull Activity activity, boolean showNoUpdate, T data, UpdateListener<T> listener, Class<? extends BaseDownUpdateService> serviceClass) {
        super(activity, AppResources.Styles.ApkUpdateDialog);
        this.activity = activity;
        this.serviceClass = serviceClass;
        this.listener = listener;
        this.data = data;
        this.showNoUpdate = showNoUpdate;
        // initView runs inside this constructor, so every abstract hook it calls runs before a
        // subclass's field initializers and constructor body.
        initView();
    }

    /**
     * 显示不再提醒CheckBox选择后，在对话框关闭时回调
     */
    public abstract void onNoUpdateChecked(@NonNull T data);

    /**
     * 是否强制更新
     */
    public abstract boolean isForceUpdate(@NonNull T data);

    /**
     * 强制更新时点击退出按钮的回调
     */
    public abstract void onExit();

    /**
     * 确定按钮是否符合下载申请权限的条件
     * 注意：android6.0以上是运行期权限，安装时未得到权限，
     * 给出一个runtime permission，必须用activity.requestPermissions(String[]);
     * 让用户进行选择
     */
    public abstract boolean checkPermission(@NonNull Activity activity, @NonNull T data);

    public abstract @NonNull
    String getButtonText(@NonNull T data);

    public abstract @Nullable
    String getMessage(@NonNull T data);

    public abstract @NonNull
    File getApkFile(@NonNull T data);

    public abstract @ColorInt
    int getThemeColor();

    /**
     * 获取下载链接
     */
    public abstract @NonNull
    String getDownloadUrl(@NonNull T data);

    /**
     * 如果权限获取不到的话，这个方法会被调用
     * 该方法直接打开浏览器下载
     * 使用方法
     * <p/>
     * Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
     * activity.startActivity(intent);
     */
    public abstract void startUpdate(@NonNull Activity activity, @NonNull T data);

    public abstract String getTitle();

    public abstract String getNoUpdateText();

    /**
     * 安装apk时使用
     *
     * @return 已下载apk的uri
     */
    public abstract @NonNull
    Uri getApkUri(T data);

    /**
     * 检测file是否已经下载好了
     *
     * @param data 更新信息
     * @return 是否已经下载ok
     */
    public abstract boolean isApkDownloaded(@NonNull T data);

    /**
     * The service is started as well as bound, so it keeps running after this binding is released
     * on dismiss.
     */
    private void bindUpdateService() {
        activity.startService(new Intent(activity, serviceClass));
        activity.bindService(new Intent(activity, serviceClass), connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.i(TAG, "onServiceConnected: ");
                BaseApkUpdateDialog.this.service = IDownloadAidlInterface.Stub.asInterface(service);
                try {
                    String progress = BaseApkUpdateDialog.this.service.getProgress(getDownloadUrl(data));
                    // An empty string or the literal "null" means no download is in progress for
                    // this URL. Otherwise the reported progress is shown, the button is locked and
                    // a download request is sent again with a fresh progress listener for this
                    // dialog.
                    if (!TextUtils.isEmpty(progress) && !"null".equals(progress)) {
                        setOkButtonText(progress);
                        okButton.setEnabled(false);
                        startDownload(activity, data, BaseApkUpdateDialog.this.service);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    private void initView() {
        //noinspection InflateParams
        View rootView = LayoutInflater.from(activity).inflate(AppResources.Layouts.dialog_update, null);
        GradientDrawable gradientDrawable = new GradientDrawable();
        // For example, 5 dp at a density of 2.0 gives 10 px.
        int radius = dpToPx(5);
        // The eight values are x/y radius pairs for the top-left, top-right, bottom-right and
        // bottom-left corners, so only the title's top corners are rounded.
        gradientDrawable.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        gradientDrawable.setColor(getThemeColor());
        // setBackground exists only from API 16, so older releases use the deprecated
        // setBackgroundDrawable.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            rootView.findViewById(AppResources.Ids.tv_dialogTitle).setBackground(gradientDrawable);
        } else {
            //noinspection deprecation
            rootView.findViewById(AppResources.Ids.tv_dialogTitle).setBackgroundDrawable(gradientDrawable);
        }

        // Read once, so the cancel behaviour is fixed for the life of the dialog even if data
        // changes later.
        final boolean isForce = isForceUpdate(data);
        setCancelable(!isForce);
        setCanceledOnTouchOutside(!isForce);

        TextView messageTextView = rootView.findViewById(AppResources.Ids.dialog_message);
        okButton = rootView.findViewById(AppResources.Ids.dialog_ok);
        okButton.setTextColor(getThemeColor());

        TextView cancelButton = rootView.findViewById(AppResources.Ids.dialog_no);
        noUpdateCheckBox = rootView.findViewById(AppResources.Ids.cb_versionNoUpdate);
        noUpdateCheckBox.setVisibility(showNoUpdate ? View.VISIBLE : View.GONE);
        noUpdateCheckBox.setText(getNoUpdateText());
        String message = getMessage(data);
        String buttonText = getButtonText(data);
        messageTextView.setText(message);
        okButton.setText(buttonText);
        TextView tv_dialogTitle = rootView.findViewById(AppResources.Ids.tv_dialogTitle);
        tv_dialogTitle.setText(getTitle());
        // For a forced update the cancel button becomes an exit button; its click handler then
        // calls onExit instead of dismissing.
        if (isForce) {
            cancelButton.setText(activity.getString(AppResources.Strings.exit));
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // 点击下载并且已经下载完成之后将直接打开apk文件
                if (isApkDownloaded(data)) {
                    // The install path returns early, so listener.onConfirm is not called when the
                    // APK is already downloaded.
                    Uri uri = getApkUri(data);
                    Intent installAppIntent = new Intent(Intent.ACTION_VIEW);
                    installAppIntent.setDataAndType(uri, "application/vnd.android.package-archive");
                    installAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    //临时授权
                    installAppIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // The grants let the installer open the URI when getApkUri returns a content
                    // URI instead of a file path.
                    installAppIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(installAppIntent);
                    return;
                }

                // 点击下载
                //动态获取读写权限
                if (checkPermission(activity, data)) {
                    // service may still be null if the binding has not connected yet;
                    // startDownload then binds on its own. Without permission, startUpdate takes
                    // over, for example by opening the browser.
                    startDownload(activity, data, service);
                } else {
                    startUpdate(activity, data);
                }

                // Called after either the download request or the startUpdate fallback.
                if (listener != null) {
                    listener.onConfirm(BaseApkUpdateDialog.this, data);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is told before the dialog is dismissed or onExit runs.
                if (listener != null) {
                    listener.onCancel(BaseApkUpdateDialog.this, data, !isForce);
                }
                if (!isForce) {
                    dismiss();
                } else {
                    onExit();
                }

            }
        });

        setContentView(rootView);

        // Only the connection from bindUpdateService is released here; the temporary binding in
        // startDownload unbinds itself once the request is sent.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (noUpdateCheckBox.isChecked()) {
                    onNoUpdateChecked(data);
                }
                if (connection != null) {
                    activity.unbindService(connection);
                    connection = null;
                }
            }
        });

        // When the file already exists, nothing is bound, so service and connection stay null.
        if (!isApkDownloaded(data)) {
            bindUpdateService();
        }
    }


    public void setOkButtonText(String text) {
        if (okButton != null) {
            okButton.setText(text);
        }
    }

    public IDownloadAidlInterface getService() {
        return service;
    }

    /**
     * format double value to percent string
     *
     * @param dValue double value
     * @return percent string
     */
    public String formatPercent(double dValue) {
        // The "#.00" pattern drops the leading zero: 0.005 becomes ".50", then "0.50%", and -0.003
        // becomes "-.30", then "-0.30%". 0.4567 gives "45.67%". With grouping off, 12.5 gives
        // "1250.00%" instead of "1,250.00%".
        final NumberFormat nf = new DecimalFormat("#.00");
        nf.setGroupingUsed(false);
        String dString = nf.format(dValue * 100);
        if (dString.startsWith(".")) {
            dString = "0" + dString;
        }else if(dString.startsWith("-.")){
            dString = "-0" + dString.substring(1,dString.length());
        }
        return dString + "%";
    }

    /**
     * 下载进度
     */
    @CallSuper
    public void onProgress(final double progress) {
        // Callbacks can arrive on a binder thread, so view changes are posted to the UI thread;
        // nothing is posted once the dialog is hidden.
        if(isShowing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only an exact 1.0 counts as finished: it re-enables the button and restores
                    // its label. Any other value, even one above 1, is shown as a percentage.
                    if (progress == 1.0) {
                        okButton.setEnabled(true);
                        setOkButtonText(getButtonText(data));
                    } else {
                        setOkButtonText(formatPercent(progress));
                    }
                }
            });
        }
    }

    /**
     * It can be reached from a click, from a resumed download on connect, or directly by a
     * subclass.
     */
    public void startDownload(@NonNull final Activity activity, @NonNull final T data, @Nullable IDownloadAidlInterface service) {
        // Checked here as well because the resume path in bindUpdateService calls this without
        // checking permission first.
        if (!checkPermission(activity, data)) {
            onDownloadFailed(activity.getString(AppResources.Strings.no_permission));
            return;
        }

        // This stub is handed to the service across the binder; its callbacks forward to this
        // dialog's onProgress and onDownloadFailed.
        final IProgressAidlInterface.Stub progressListener = new IProgressAidlInterface.Stub() {
            @Override
            public void onProgress(double pValue) {
                Log.i(TAG, "onProgerss: " + pValue);
                BaseApkUpdateDialog.this.onProgress(pValue);
            }

            @Override
            public void onError(String message) {
                onDownloadFailed(message);
                // The partial file is removed after a failure; the result of delete is only
                // logged.
                boolean delete = getApkFile(data).delete();
                Log.i(TAG, "下载更新失败，删除下载的文件: " + delete);
            }
        };

        // With no bound service yet, the service is started and bound just long enough to send
        // this one request.
        if (service == null) {
            activity.startService(new Intent(activity, serviceClass));
            activity.bindService(new Intent(activity, serviceClass), new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    IDownloadAidlInterface aidlInterface = IDownloadAidlInterface.Stub.asInterface(service);
                    try {
                        aidlInterface.download(getDownloadUrl(data), getApkFile(data).getAbsolutePath(), progressListener);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        onDownloadFailed(activity.getString(AppResources.Strings.unknown_exception));
                    }
                    // The started service goes on with the download; this binding was only for the request.
                    activity.unbindService(this);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Fires only if the service process dies while this temporary binding is still
                    // held.
                    onDownloadFailed(activity.getString(AppResources.Strings.download_service_disconnected));
                }
            }, Context.BIND_AUTO_CREATE);
        } else {
            try {
                service.download(getDownloadUrl(data), getApkFile(data).getAbsolutePath(), progressListener);
            } catch (RemoteException e) {
                e.printStackTrace();
                // An empty message leaves the button blank but enabled.
                onDownloadFailed("");
            }
        }
    }

    /**
     * 下载失败
     */
    @CallSuper
    public void onDownloadFailed(final String message) {
        // The failure text replaces the button label, and the button is re-enabled so the user can
        // try again.
        if(isShowing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    okButton.setEnabled(true);
                    setOkButtonText(message);
                }
            });
        }
    }

    private int dpToPx(float dpValue) {
        final float scale = activity.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive values to the nearest pixel: 5 dp at a
        // density of 1.5 gives 7.5 + 0.5 = 8.
        return (int) (dpValue * scale + 0.5f);
    }
}
