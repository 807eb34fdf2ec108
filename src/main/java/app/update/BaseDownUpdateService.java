/*
 * Runs downloads for bound clients and reports progress to them over AIDL. A client's download
 * call registers its listener under the url, keeping the three newest, and starts performDownload
 * unless progressCache already holds that url. The subclass then reports through the notify
 * methods, which send each event to the url's listeners and keep progressCache current;
 * getProgress reads that cache as a percent string. Completion and notifyDownloadError drop both
 * the listeners and the cache entry.
 */
package app.update;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.Nullable;
import androidx.annotation.CallSuper;
import androidx.annotation.FloatRange;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * apk版本更新下载服务
 */
public abstract class BaseDownUpdateService extends Service {

    public static final String TAG = "DownUpdateService";
    /**
     * 保存监听进度的Activity
     */
    public Map<String, List<IProgressAidlInterface>> progressListeners = Collections.synchronizedMap(new HashMap<String, List<IProgressAidlInterface>>());

    /**
     * 每个下载的进度的缓存（key：url，value：progress）
     */
    public Map<String, Double> progressCache = Collections.synchronizedMap(new HashMap<String, Double>());


    /**
     * Created on the first bind and returned for every later bind, so all clients share one stub.
     */
    public IDownloadAidlInterface.Stub binder;


    /**
     * 这个方法用来将后台下载进度更新通知给每个进度监听的Activity
     */
    @CallSuper
    public void notifyProgress(String url, @FloatRange(from = 0d, to = 1d) double progress) {
        List<IProgressAidlInterface> listeners = progressListeners.get(url);
        if (listeners != null) {
            for (IProgressAidlInterface progressAidlInterface : listeners) {
                // While listeners exist, 1 becomes 0.9999 before it is sent and cached, so only
                // notifyProgressDone delivers 1 and getProgress shows 99.99% instead of 100.00%.
                if (progress == 1) {
                    // 进度1只在下载完成时通知
                    progress = 0.9999;
                }
                try {
                    // A RemoteException, such as when the client process has died, is printed and
                    // skipped, so the remaining listeners still receive the value.
                    progressAidlInterface.onProgress(progress);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        // Keeping the url in the cache marks it as running, and startDownloadIfAbsent checks for
        // that.
        progressCache.put(url, progress);
    }

    /**
     * 这个方法用来将后台下载完成进度通知给每个进度监听的Activity
     */
    @CallSuper
    public void notifyProgressDone(String url) {
        List<IProgressAidlInterface> listeners = progressListeners.get(url);
        // Dropping the listeners here and the cache entry below ends the run, so a later download
        // call for this url starts a new download.
        progressListeners.remove(url);
        if (listeners != null) {
            for (IProgressAidlInterface progressAidlInterface : listeners) {
                try {
                    progressAidlInterface.onProgress(1);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        progressCache.remove(url);
    }

    /**
     * 这个方法用来将后台下载开始的进度通知给每个进度监听的Activity
     */
    @CallSuper
    public void notifyDownloadStart(String url) {
        List<IProgressAidlInterface> listeners = progressListeners.get(url);
        if (listeners != null) {
            for (IProgressAidlInterface progressAidlInterface : listeners) {
                try {
                    progressCache.put(url, 0.0);
                    progressAidlInterface.onProgress(0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }



    @CallSuper
    public void notifyDownloadError(String url, Throwable throwable) {
        List<IProgressAidlInterface> listeners = progressListeners.get(url);
        // Like completion, an error clears both the listeners and the cache entry for the url;
        // each listener receives the subclass's getErrorMessage text.
        progressListeners.remove(url);
        if (listeners != null) {
            for (IProgressAidlInterface progressAidlInterface : listeners) {
                try {
                    progressAidlInterface.onError(getErrorMessage(throwable));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        progressCache.remove(url);
    }

    /**
     * 这个方法用来将下载失败的信息通知给每个进度监听的Activity
     *
     * @param url     下载链接
     * @param message 失败信息
     */
    @CallSuper
    public void notifyErrorMessage(String url, String message) {
        // Unlike notifyDownloadError, this keeps the listeners registered. Only the cache entry
        // goes, so getProgress returns null for the url.
        progressCache.remove(url);
        List<IProgressAidlInterface> listeners = progressListeners.get(url);
        if (listeners != null) {
            for (IProgressAidlInterface progressAidlInterface : listeners) {
                try {
                    progressAidlInterface.onError(message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    public abstract String getErrorMessage(final Throwable throwable);

    /**
     * Synchronized so two binder threads cannot both start the same url. The first caller puts 0.0
     * before performDownload, and any later caller finds the key and returns.
     */
    private synchronized void startDownloadIfAbsent(String url, String file) {
        if (progressCache.containsKey(url)) {
            return;
        }
        progressCache.put(url, 0.0);
        performDownload(url, file);
    }

    public final int maxListenerCount = 3;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        if (binder == null) {
            binder = new IDownloadAidlInterface.Stub() {
                @Override
                public void download(String url, String file, final IProgressAidlInterface listener) throws
                        RemoteException {
                    List<IProgressAidlInterface> progressAidlInterfaces = progressListeners.get(url);
                    if (progressAidlInterfaces == null) {
                        // Copy-on-write lets the notify methods iterate safely while another
                        // binder call adds or removes listeners.
                        progressAidlInterfaces = new CopyOnWriteArrayList<>();
                    }
                    // A null listener still starts the download, only without any progress
                    // reports.
                    if (listener != null) {
                        progressAidlInterfaces.add(listener);
                    }

                    // 只允许监听下载进度的最大数量
                    while (progressAidlInterfaces.size() > maxListenerCount) {
                        // The oldest listener goes first, so a fourth registration for the url
                        // removes index 0 and keeps the three newest.
                        progressAidlInterfaces.remove(0);
                    }

                    progressListeners.put(url, progressAidlInterfaces);
                    startDownloadIfAbsent(url, file);
                }

                @Override
                public String getProgress(String url) throws RemoteException {
                    if (!progressCache.containsKey(url)) {
                        return null;
                    }
                    return formatPercent(progressCache.get(url));
                }
            };
        }
        return binder;
    }

    /**
     * format double value to percent string and keep 2 decimal holders
     *
     * @param dValue double value
     * @return percent string
     */
    private String formatPercent(Double dValue) {
        // "#.00" keeps two decimals but drops the leading zero, which the checks below restore.
        // For example, 0.0042 becomes 0.42, is formatted as ".42" and ends as "0.42%", while 0.5
        // gives "50.00%".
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
     * 调用开始下载
     */
    public abstract void performDownload(String url, String file);
}
