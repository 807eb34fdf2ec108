/*
 * A banner view: a RelativeLayout that stacks an auto-scrolling pager and a bottom-centred circle
 * indicator. init reads XML attributes for aspect ratio, size limits, corner radius and indicator
 * visibility, and onMeasure uses the ratio to force an exact size. setBanners, or config for one
 * AdBean, installs an adapter that creates one rounded image per item, loads its image and wires
 * clicks on AdBean items. Page selections go to the lambda given to setOnPageChangeListener, and
 * getCachedView memoizes findViewById lookups until clearCache.
 */
package com.melbenix.shop.view

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.toast.ScreenUtil
import app.image.glide.ImageRequests
import app.prefs.JumpProtocolHelper
import com.lihb.customviewpager.AutoScrollViewPager
import com.lihb.customviewpager.indicator.CirclePageIndicator
import com.lihb.customviewpager.indicator.PageIndicator
import com.melbenix.shop.R
import com.melbenix.shop.bean.AdBean
import kotlin.jvm.JvmOverloads

class AdView : RelativeLayout {
    private lateinit var viewPager: AutoScrollViewPager
    private lateinit var indicator: CirclePageIndicator

    /**
     * Pixel radius copied onto every page image when setBanners' adapter creates it; 0 unless the
     * ad_cornerRadius attribute sets it.
     */
    private var cornerRadius = 0
    
    constructor(context: Context) : super(context) {
        init(context, null, 0)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs, defStyle)
    }

    private var isAutoScroll = true

    /**
     * Passed to the pager once in init and again on each setBanners call with autoPlay, so a
     * change after construction takes effect at the next setBanners.
     */
    var interval: Int = 5000

    /**
     * 传递负数，不设限制最大宽，传递正数，则限制为传递的值
     */
    private var reqLimitWidth = -1
    /**
     * 传递负数，不设限制最大高，传递正数，则限制为传递的值
     */
    private var reqLimitHeight = -1

    private fun init(context: Context, attrs: AttributeSet?, defStyle: Int) {
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.AdView)
            // A ratio of -1 when the attribute is absent leaves onMeasure's ratio branch off,
            // since that branch needs mRatio > 0.
            mRatio = a.getFloat(R.styleable.AdView_ad_ratio, -1f)
            // A missing attribute keeps the -1 default, meaning no limit.
            reqLimitHeight = a.getDimensionPixelSize(R.styleable.AdView_ad_limitHeight, reqLimitHeight)
            reqLimitWidth = a.getDimensionPixelSize(R.styleable.AdView_ad_limitWidth, reqLimitWidth)
            cornerRadius = a.getDimensionPixelSize(R.styleable.AdView_ad_cornerRadius, cornerRadius)
            // Property initializers run before the constructor body, so the default here is true
            // and mRatio's own initializer cannot overwrite the value read above.
            isNeedIndicator = a.getBoolean(R.styleable.AdView_ad_needIndicator, isNeedIndicator)
            a.recycle()
        }

        viewPager = AutoScrollViewPager(context)
        val params0 = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        viewPager.setInterval(interval)
        viewPager.setCycle(true)
        // The pager cycles, so scrolling past the last page wraps back to the first.
        viewPager.setAnimation(null)

        indicator = CirclePageIndicator(context)

        val params1 = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        params1.addRule(CENTER_HORIZONTAL)
        params1.addRule(ALIGN_PARENT_BOTTOM)
        // The indicator sits centred along the bottom edge, 10 dp above it.
        params1.bottomMargin = ScreenUtil.dpToPx(context, 10f)

        indicator.setRadius(ScreenUtil.dpToPx(context, 2.5f).toFloat())
        indicator.setPageColor(0xFFFFFFFF.toInt())
        indicator.setStrokeWidth(0f)
        indicator.setFillColor(Color.parseColor("#F18D00"))

        indicator.setSnap(true)
        indicator.setCentered(true)

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }
            override fun onPageSelected(position: Int) {
               // Reports the newly selected page index together with this view.
               onAdSelectedListener?.invoke(this@AdView, position)
            }
        })

        // The pager is added first, so the indicator, added second, draws on top of the images.
        addView(viewPager, params0)
        addView(indicator, params1)

        if(!isAutoScroll) {
            viewPager.stopAutoScroll()
        }

    }

    /**
     * 配置单个图片广告
     */
    fun config(bean: AdBean) {

        // A one-item list never shows the built-in indicator, because setBanners requires more
        // than one item for it.
        val list = ArrayList<Any>()
        list.add(bean)

        setBanners(list)

    }

    fun stopAutoScroll() {
        isAutoScroll = false
        viewPager.stopAutoScroll()
    }

    fun getAdapterCount(): Int {
        // Returns 0 until setBanners has installed an adapter.
        return viewPager.adapter?.count ?: 0
    }

    /**
     * 指示器的显示与否
     */
    var isNeedIndicator = true

    interface OnItemClickListener  {
        /**
         * 返回true表示已处理，不再跳转；返回false则按AdBean的url跳转
         */
        fun onItemClick(ad: AdBean, index: Int): Boolean
    }

    var onItemClickListener: OnItemClickListener?= null

    private var mRatio: Float = -1f

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var wSpec = widthMeasureSpec
        var hSpec = heightMeasureSpec
        if (mRatio > 0) {

            // Default sizes give 0 for an UNSPECIFIED dimension, and that 0 decides which side
            // drives the ratio below.
            setMeasuredDimension(
                View.getDefaultSize(0, widthMeasureSpec),
                View.getDefaultSize(0, heightMeasureSpec)
            )


            var width: Int = measuredWidth
            var height: Int = measuredHeight
            var widthSize: Int
            var heightSize: Int
            // Height drives the size only when width came out 0, e.g. height 300 with ratio 2
            // gives width 600.
            if (width == 0 && height != 0) {
                // set view dimension by height, calculate width by ratio
                if (reqLimitHeight in 1..height) {
                    height = reqLimitHeight
                }
                widthSize = (height * mRatio).toInt()
                heightSize = height
            } else {
                // A limit applies only when it lies between 1 and the measured width, e.g. width
                // 1080, limit 720, ratio 2 gives 720 by 360; a negative or larger limit is
                // ignored.
                if (reqLimitWidth in 1..width) {
                    width = reqLimitWidth
                }
                // set view dimension by width, calculate height by ratio
                heightSize = try {
                    (width / mRatio).toInt()
                } catch (ignore: Exception) {
                    width
                }
                widthSize = width
            }

            // 超出 MeasureSpec 可表示的最大尺寸时取最大值
            if (heightSize < 1073741823
                && widthSize < 1073741823
            ) {
                // set MeasureSpec
                wSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY)
                // 1073741823 is the largest size a MeasureSpec can hold in its size bits, so
                // anything at or above it is clamped for both sides.
                hSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY)
            } else {
                wSpec = MeasureSpec.makeMeasureSpec(1073741823, MeasureSpec.EXACTLY)
                hSpec = MeasureSpec.makeMeasureSpec(1073741823, MeasureSpec.EXACTLY)
            }
        }

        // With no positive ratio, the incoming specs reach RelativeLayout unchanged.
        super.onMeasure(wSpec, hSpec)
    }


    @JvmOverloads
    fun setBanners(urls: List<Any>?, pageIndicator: PageIndicator? = null, goneWhenEmpty: Boolean = true, noindicator: Boolean = false, scaleType : ImageView.ScaleType = ImageView.ScaleType.CENTER_CROP, autoPlay: Boolean = true) {

        // An empty or null list leaves any earlier adapter in place and only hides the view when
        // goneWhenEmpty is set.
        if (urls == null || urls.isEmpty()) {
            if (goneWhenEmpty) {
                visibility = View.GONE
            }
            return
        }

        visibility = View.VISIBLE

        // The adapter keeps the given list, so its count and items are read from that same list
        // for as long as the adapter is installed.
        viewPager.adapter = object : PagerAdapter() {

            override fun instantiateItem(container: ViewGroup, position: Int): Any {

                val iv = RatioImageView(container.context)
                iv.cornerRadiusPx = cornerRadius
                iv.scaleType = scaleType

                val obj = urls[position]
                val isAD = obj is AdBean
                // An AdBean shows its image field, a String is used as the URL itself, and any
                // other object is loaded from its toString().
                val url = if(isAD) (obj as AdBean).image else {
                    if(obj is String) obj else obj.toString()
                }

                // Only AdBean pages are clickable: a listener returning true consumes the click,
                // while false or no listener opens the bean's url if it is non-empty.
                if(isAD) iv.setOnClickListener{
                    if(onItemClickListener != null) {
                        if(onItemClickListener?.onItemClick(obj as AdBean, position) == false) {
                            if(!TextUtils.isEmpty((obj as AdBean).url)) {
                                JumpProtocolHelper.jump(it.context, obj.url)
                            }
                        }
                    } else {
                        if (!TextUtils.isEmpty((obj as AdBean).url))
                            JumpProtocolHelper.jump(it.context, obj.url)
                    }
                }

                // Each page view is inserted at index 0 of the pager.
                container.addView(iv, 0)

                ImageRequests.with(iv).load(url, true).into(iv)

                return iv
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                // Removes the view that instantiateItem returned, which isViewFromObject matches
                // by identity.
                container.removeView(obj as View)
            }

            override fun isViewFromObject(view: View, obj: Any): Boolean {
                return view == obj
            }

            override fun getCount(): Int {
                return urls.size
            }
        }

        // Keeping every page off screen means each image view is built and loaded once per adapter
        // instead of again on each swipe.
        viewPager.offscreenPageLimit = urls.size
        if (pageIndicator != null) {
            pageIndicator.setViewPager(viewPager)
        } else {
            // The built-in indicator follows the pager only when no external indicator is passed.
            indicator.setViewPager(viewPager)
        }

        // autoPlay false shows this list without turning its pages.
        if (autoPlay) viewPager.startAutoScroll(interval) else viewPager.stopAutoScroll()

        // The built-in indicator shows only when enabled, with more than one item, no external
        // indicator and noindicator false.
        if (isNeedIndicator && urls.size > 1  && (pageIndicator == null) && !noindicator) {
            indicator.visibility = View.VISIBLE
        } else {
            indicator.visibility = View.GONE
        }
        // Redraws the dots after the page count changes.
        indicator.notifyDataSetChanged()
    }

    private var onAdSelectedListener: ((AdView, Int) -> Unit)? = null
    /*
    监听
     */
    fun setOnPageChangeListener(listener : ((AdView, Int) -> Unit)?) {
        this.onAdSelectedListener = listener
    }

    /**
     * Created lazily on the first getCachedView call.
     */
    private var viewCache: HashMap<Int, View?>? = null

    fun getCachedView(id: Int): View?
    {
        if (viewCache == null) {
            viewCache = HashMap()
        }

        var view = viewCache!![id]

        // A lookup that returns null is stored as null, so later calls with that id search the
        // view tree again.
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }

        return view
    }

    fun clearCache()
    {
        // Clearing lets later lookups find views that were added or replaced after they were first
        // cached.
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }
}
