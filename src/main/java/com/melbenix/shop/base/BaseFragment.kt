package com.melbenix.shop.base

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import com.trello.rxlifecycle2.android.FragmentEvent
import com.trello.rxlifecycle2.components.support.RxFragment
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The fragments' base, the twin of BaseActivity: inflates getLayoutId() and calls onViewReady()
 * once the view exists, so the synthetic views can be used there.
 */
open class BaseFragment : RxFragment(), View.OnClickListener {

    lateinit var mContext: Context

    val mBundle: Bundle?
        get() = arguments

    @LayoutRes
    open fun getLayoutId(): Int = 0

    open fun onViewReady() {}

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return if (getLayoutId() != 0) inflater.inflate(getLayoutId(), container, false)
        else super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onViewReady()
    }

    override fun onClick(v: View?) {}

    /**
     * Work is subscribed on the io scheduler and delivered on the main thread; the stream ends
     * when the fragment's view is destroyed.
     */
    fun <T> getObservableTransformer(): ObservableTransformer<T, T> = object : ObservableTransformer<T, T> {
        override fun apply(upstream: Observable<T>): Observable<T> {
            return upstream.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .compose(this@BaseFragment.bindUntilEvent(FragmentEvent.DESTROY_VIEW))
        }
    }
}
