/*
 * Turns byte counts reported during an upload into a stream of percentages for an RxJava
 * Observable. subscribe stores the emitter, setTotalBytes fixes the denominator, each
 * onBytesWritten adds to a running total and pushes the new percentage, and reset clears the
 * counts before the next upload.
 */
package app.network.upload;

import app.toast.LogUtils;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 上传项目百分比进度累积器,
 * <p>
 * 处理进度的累积显示,最终值需要累积的来源。
 *
 */
public class ProgressEmitter implements ObservableOnSubscribe<Double> {

    public long totalBytes = 0;

    public AtomicLong bytesWritten = new AtomicLong();
    public ObservableEmitter<Double> emitter;
    public double lastPercent = 0;

    @Override
    public void subscribe(ObservableEmitter<Double> emitter) {
        this.emitter = emitter;

    }


    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }


    /**
     * The percentage is cumulative bytes over totalBytes. With a total of 4096, two 2048-byte
     * writes emit 50.0 and then 100, which completes the stream. With no total set the value is 0,
     * which equals the starting lastPercent, so nothing is emitted.
     */
    public void onBytesWritten(long write_length) {
        bytesWritten.addAndGet(write_length);
        if (totalBytes <= 0) {
            emitPercent(0);
        } else {
            emitPercent(bytesWritten.get() * 100.0 / totalBytes);
        }
    }

    public long getTotalBytes() {
        return totalBytes;
    }


    /**
     * 发送上传进度百分比, 与上次相同时忽略, 达到 100 时结束
     *
     * @param percent 当前百分比
     */
    private void emitPercent(double percent) {
        // Progress reported before subscribe has run is dropped, not queued.
        if (emitter == null) {
            return;
        }

        if (percent == lastPercent) {
            return;
        }

        LogUtils.log("", (int) percent + "" + percent);
        lastPercent = percent;
        if (percent >= 100) {
            emitter.onNext(100.00);
            emitter.onComplete();
        } else {
            emitter.onNext(percent);
        }
    }


    /**
     * 重制一些参数,给下一次操作提供支持
     */
    public void reset() {
        lastPercent = 0;
        bytesWritten = new AtomicLong();
        totalBytes = 0;
    }


}
