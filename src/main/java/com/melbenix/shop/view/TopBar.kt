/*
 * A custom FrameLayout toolbar that reads its XML attributes into fields, inflates its child
 * layout and then binds every child from those fields. The fixed mode decides which centre view
 * shows: a title, an editable search field, or a tappable search text. Taps on children go through
 * onClick into one callback tagged with an Action, and typing flows through afterTextChanged to
 * update searchText, the clear button and a text listener. Setters change both the field and the
 * matching view, and callbacks are read when each event fires, so they can be registered at any
 * time after construction.
 */
package com.melbenix.shop.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.FloatRange
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import app.toast.KeyboardUtil
import com.melbenix.shop.R

class TopBar
/**
 * Generates the one-, two- and three-argument constructors, so layout inflation from XML can call
 * the (Context, AttributeSet) form.
 */
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), View.OnClickListener, TextWatcher {

    // Tells the click callback which child was tapped; ACTION_CLEAN is reported for both clear
    // buttons.
    enum class Action {
        ACTION_LEFT,
        ACTION_RIGHT,
        ACTION_RIGHT_2,
        ACTION_RIGHT_TEXT,
        ACTION_TV_SEARCH,
        ACTION_CLEAN
    }

    // Each value equals its ordinal, because init turns the tb_mode integer into a Mode by
    // indexing Mode.values().
    enum class Mode(val value: Int) {
        MODE_DEFAULT(0),
        MODE_ET_SEARCH(1),
        MODE_TV_SEARCH(2)
    }

    // Shared by tvSearch and etSearch; afterTextChanged and setSearchText keep it current, and it
    // decides whether a clear button shows.
    private var searchText: CharSequence? = null

    private var title: CharSequence? = null


    private var titleColor: Int = 0
    private var rightTextColor: Int = 0

    private var tvTitle: TextView? = null
    private var tvSearch: TextView? = null
    private var tvRight: TextView? = null
    private var ivLeft: ImageView? = null
    private var ivRight: ImageView? = null
    private var ivRight2: ImageView? = null
    private var etSearch: EditText? = null
    private var ivCleanEt: View? = null
    private var ivCleanTv: View? = null
    private var viewDot: View? = null

    // Resolved on first use, which is the color fallback in init when tb_titleColor or
    // tb_rightTextColor is absent.
    private val defTextColor: Int by lazy { ContextCompat.getColor(context, R.color.text_primary) }
    private var clickAction: ((View, TopBar, Action) -> Unit)? = null
    private var searchTextChangeAction: ((text: Editable?) -> Unit)? = null
    private var onEditorAction: ((v: TextView, actionId: Int, event: KeyEvent?) -> Boolean)? = null

    // Assigned only in init, so the choice of visible centre view stays fixed for the view's
    // lifetime.
    private var currentMode = Mode.MODE_DEFAULT

    // -1 means no resource id was set; once set through setActionIcons, the id takes precedence
    // over the XML drawable.
    @DrawableRes
    private var leftIcon = -1

    @DrawableRes
    private var rightIcon = -1

    @DrawableRes
    private var rightIcon2 = -1

    private var leftIconDrawable: Drawable? = null
    private var rightIconDrawable: Drawable? = null
    private var rightIconDrawable2: Drawable? = null

    private var rightText: CharSequence? = null

    private var searchHint: CharSequence? = null

    init {
        // The attribute array must be recycled after all reads, so every value is copied into a
        // field first.
        context.obtainStyledAttributes(attrs, R.styleable.TopBar, defStyleAttr, 0).apply {
            title = getString(R.styleable.TopBar_tb_title)

            leftIconDrawable = getDrawable(R.styleable.TopBar_tb_leftIcon)
            rightIconDrawable = getDrawable(R.styleable.TopBar_tb_rightIcon)
            rightIconDrawable2 = getDrawable(R.styleable.TopBar_tb_rightIcon2)

            rightText = getString(R.styleable.TopBar_tb_rightText)

            searchHint = getString(R.styleable.TopBar_tb_searchHint)
            searchText = getString(R.styleable.TopBar_tb_searchText)

            titleColor = getColor(R.styleable.TopBar_tb_titleColor, defTextColor)
            rightTextColor = getColor(R.styleable.TopBar_tb_rightTextColor, defTextColor)

            // For example, tb_mode=2 gives Mode.values()[2], which is MODE_TV_SEARCH; a missing
            // attribute gives MODE_DEFAULT.
            currentMode = Mode.values()[getInt(R.styleable.TopBar_tb_mode, Mode.MODE_DEFAULT.value)]

            recycle()
        }
        // Inflation must come before binding, because initDataByCurrentMode finds every child with
        // findViewById.
        LayoutInflater.from(context).inflate(R.layout.view_topbar, this)
        initDataByCurrentMode()
    }

    // Each child is looked up only while its field is null, then given visibility, content and a
    // click listener. Exactly one of tvTitle, etSearch and tvSearch is visible per mode.
    private fun initDataByCurrentMode() {
        if (tvSearch == null) tvSearch = findViewById(R.id.tv_topbar_search)
        tvSearch?.apply {
            isVisible = currentMode == Mode.MODE_TV_SEARCH
            text = searchText
            hint = searchHint
            setOnClickListener(this@TopBar)
        }

        if (tvTitle == null) tvTitle = findViewById(R.id.tv_topbar_title)
        tvTitle?.apply {
            isVisible = currentMode == Mode.MODE_DEFAULT
            text = title
            setTextColor(titleColor)
            setOnClickListener(this@TopBar)
        }

        if (tvRight == null) tvRight = findViewById(R.id.tv_topbar_right)
        tvRight?.apply {
            isVisible = !rightText.isNullOrEmpty()
            text = rightText
            setTextColor(rightTextColor)
            setOnClickListener(this@TopBar)
        }

        if (ivLeft == null) ivLeft = findViewById(R.id.iv_topbar_left)
        ivLeft?.apply {
            isVisible = leftIcon != -1 || leftIconDrawable != null
            // For both image and drawable, the resource id wins; if leftIcon is -1, the XML
            // drawable is used, even when it is null.
            if (leftIcon != -1) setImageResource(leftIcon) else setImageDrawable(leftIconDrawable)
            setOnClickListener(this@TopBar)
        }

        if (viewDot == null) viewDot = findViewById(R.id.view_topbar_dot)

        if (ivRight == null) ivRight = findViewById(R.id.iv_topbar_right)
        ivRight?.apply {
            isVisible = rightIcon != -1 || rightIconDrawable != null
            // The dot belongs to the right icon, so it is hidden whenever that icon is;
            // showRightActionDot refuses to show it in that case.
            if (!isVisible) viewDot?.isVisible = false
            if (rightIcon != -1) setImageResource(rightIcon) else setImageDrawable(rightIconDrawable)
            setOnClickListener(this@TopBar)
        }

        if (ivRight2 == null) ivRight2 = findViewById(R.id.iv_topbar_right_2)
        ivRight2?.apply {
            isVisible = rightIcon2 != -1 || rightIconDrawable2 != null
            if (rightIcon2 != -1) setImageResource(rightIcon2) else setImageDrawable(
                rightIconDrawable2
            )
            setOnClickListener(this@TopBar)
        }

        if (etSearch == null) etSearch = findViewById(R.id.et_topbar_search)
        etSearch?.apply {
            isVisible = currentMode == Mode.MODE_ET_SEARCH
            setText(searchText)
            hint = searchHint
            // After setText, this moves the cursor to the end of the restored text.
            setSelection(text.length)
            // Removing before adding keeps a single registration of this watcher if binding runs
            // again.
            removeTextChangedListener(this@TopBar)
            addTextChangedListener(this@TopBar)
            // Returns false when no handler is set, so the editor's default action handling still
            // applies.
            setOnEditorActionListener { v, actionId, event ->
                return@setOnEditorActionListener onEditorAction?.invoke(v, actionId, event)
                    ?: false
            }
        }

        if (ivCleanEt == null) ivCleanEt = findViewById<View>(R.id.iv_topbar_clean_et)?.apply {
            setOnClickListener(this@TopBar)
        }
        // The clear button appears only in MODE_ET_SEARCH with non-empty text; for example, null
        // or "" hides it.
        ivCleanEt?.isVisible = currentMode == Mode.MODE_ET_SEARCH && searchText.isNullOrEmpty().not()
        if (ivCleanTv == null) ivCleanTv = findViewById<View>(R.id.iv_topbar_clean_tv)?.apply {
            setOnClickListener(this@TopBar)
        }
        ivCleanTv?.isVisible = currentMode == Mode.MODE_TV_SEARCH && searchText.isNullOrEmpty().not()
    }

    // Stores the text as a String, notifies the listener, then refreshes the clear button.
    // Deleting the last character yields "", which hides it.
    override fun afterTextChanged(editable: Editable?) {
        searchText = editable?.toString()
        searchTextChangeAction?.invoke(editable)
        ivCleanEt?.isVisible = currentMode == Mode.MODE_ET_SEARCH && searchText.isNullOrEmpty().not()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    fun doOnEditorAction(
        action: (v: TextView, actionId: Int, event: KeyEvent?) -> Boolean
    ) {
        onEditorAction = action
    }

    fun doOnActionClicked(action: (View, TopBar, Action) -> Unit) {
        clickAction = action
    }

    fun doAfterTextChanged(action: (text: Editable?) -> Unit) {
        searchTextChangeAction = action
    }

    fun getSearchText(): CharSequence? {
        return searchText
    }

    fun getTitle(): CharSequence? {
        return title
    }

    fun setTitle(text: CharSequence?) {
        title = text
        tvTitle?.text = text
    }

    // Does nothing unless the edit field is visible, which in practice means MODE_ET_SEARCH.
    fun showInputWindows() {
        if (etSearch?.isVisible != true) return
        KeyboardUtil.showKeyboard(etSearch)
    }

    fun showRightActionDot() {
        if (ivRight?.isVisible != true) return
        viewDot?.isVisible = true
    }

    fun hideRightActionDot() {
        viewDot?.isVisible = false
    }

    // Reads the callback once, then maps the tapped view's id to an Action. Unknown ids are
    // ignored.
    override fun onClick(view: View?) {
        val handle = clickAction
        when (view?.id) {
            R.id.iv_topbar_left -> handle?.invoke(view, this, Action.ACTION_LEFT)
            R.id.iv_topbar_right -> handle?.invoke(view, this, Action.ACTION_RIGHT)
            R.id.iv_topbar_right_2 -> handle?.invoke(view, this, Action.ACTION_RIGHT_2)
            R.id.tv_topbar_right -> handle?.invoke(view, this, Action.ACTION_RIGHT_TEXT)
            R.id.tv_topbar_search -> handle?.invoke(view, this, Action.ACTION_TV_SEARCH)
            R.id.iv_topbar_clean_et -> {
                etSearch?.run {
                    // Clearing the field fires afterTextChanged, which empties searchText,
                    // notifies the text listener and hides this button before ACTION_CLEAN is
                    // reported.
                    setText(null)
                    KeyboardUtil.showKeyboard(this)
                }
                handle?.invoke(view, this, Action.ACTION_CLEAN)
            }
            R.id.iv_topbar_clean_tv -> {
                // Unlike the edit-field branch, this only reports the tap; searchText and tvSearch
                // keep their text until setSearchText is called.
                handle?.invoke(view, this, Action.ACTION_CLEAN)
            }
        }
    }

    fun setRightActionText(text: CharSequence?) {
        rightText = text
        tvRight?.text = text
        // Matches the binding rule: the text is shown only when it is non-empty.
        tvRight?.isVisible = !text.isNullOrEmpty()
    }

    // Returns early when the state is unchanged. Otherwise it pushes the flag to each child before
    // updating this view itself.
    override fun setSelected(selected: Boolean) {
        if (isSelected == selected) return
        tvSearch?.isSelected = selected
        tvTitle?.isSelected = selected
        tvRight?.isSelected = selected
        ivLeft?.isSelected = selected
        viewDot?.isSelected = selected
        ivRight?.isSelected = selected
        ivRight2?.isSelected = selected
        etSearch?.isSelected = selected
        ivCleanEt?.isSelected = selected
        ivCleanTv?.isSelected = selected
        super.setSelected(selected)
    }

    // Takes a View visibility constant. ACTION_CLEAN controls only the edit field's clear button,
    // not the one beside tvSearch.
    fun setActionVisibility(action: Action, visibility: Int) {
        when (action) {
            Action.ACTION_LEFT -> ivLeft
            Action.ACTION_RIGHT -> ivRight
            Action.ACTION_RIGHT_2 -> ivRight2
            Action.ACTION_RIGHT_TEXT -> tvRight
            Action.ACTION_TV_SEARCH -> tvSearch
            Action.ACTION_CLEAN -> ivCleanEt
        }?.visibility = visibility
    }

    // Each default is the current id, so omitted arguments change nothing; for example,
    // setActionIcons(right = id) touches only ivRight. An icon is updated and forced visible only
    // when its id differs, so passing the current id leaves a hidden icon hidden.
    fun setActionIcons(
            @DrawableRes left: Int = leftIcon,
            @DrawableRes right: Int = rightIcon,
            @DrawableRes right2: Int = rightIcon2
    ) {
        if (left != leftIcon) {
            leftIcon = left
            ivLeft?.setImageResource(leftIcon)
            ivLeft?.isVisible = true
        }
        if (right != rightIcon) {
            rightIcon = right
            ivRight?.setImageResource(rightIcon)
            ivRight?.isVisible = true
        }
        if (right2 != rightIcon2) {
            rightIcon2 = right2
            ivRight2?.setImageResource(rightIcon2)
            ivRight2?.isVisible = true
        }
    }

    // Omitting hint keeps the current hint. Both search views are updated whatever the mode.
    // Because the watcher is attached, setting etSearch's text also runs afterTextChanged and the
    // text listener.
    fun setSearchText(text: CharSequence?, hint: CharSequence? = searchHint) {
        searchText = text
        searchHint = hint
        tvSearch?.apply {
            this.text = text
            this.hint = hint
        }
        etSearch?.apply {
            setText(text)
            this.hint = hint
            setSelection(this.text.length)
        }
        ivCleanEt?.isVisible = currentMode == Mode.MODE_ET_SEARCH && searchText.isNullOrEmpty().not()
        ivCleanTv?.isVisible = currentMode == Mode.MODE_TV_SEARCH && searchText.isNullOrEmpty().not()
    }

    @FloatRange(from = 0.0, to = 1.0)
    fun getTitleAlpha():Float {
        // Falls back to 0 when the title view was not found.
        return tvTitle?.alpha?:0f
    }

    // Changes only the title view's alpha; the stored title text is untouched.
    fun setTitleAlpha(@FloatRange(from = 0.0, to = 1.0) alpha:Float){
        tvTitle?.alpha = alpha
    }
}
