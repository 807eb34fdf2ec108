/*
 * A PIN entry widget made of an inflated EditText and a row of ImageView indicators, one for each
 * allowed character. init reads the max length, input type and indicator image from XML
 * attributes. It then caps the EditText to that length, sets its input type and builds the
 * indicators. An internal TextWatcher selects one indicator per entered character and forwards
 * every callback to the single watcher set through setTextChangedListener.
 */
package app.ui.pininput;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.melbenix.shop.R;

public class PinInputView extends FrameLayout {

    public PinInputView(@NonNull Context context) {
        super(context);
        init(context, null, 0);
    }

    public PinInputView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public PinInputView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    public EditText getEt() {
        return et;
    }

    public int getInputType() {
        return inputType;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public Editable getText() {
        return et.getText();
    }

    /**
     * Updates both the stored field and the EditText so getInputType stays in step. The public
     * maxLength field is applied only in init, so assigning it later changes neither the length
     * filter nor the indicator count.
     */
    public void setInputType(int inputType) {
        this.inputType = inputType;
        et.setInputType(inputType);
    }

    public void setText(@StringRes int resid) {
        et.setText(resid);
    }

    public void setText(CharSequence text) {
        et.setText(text);
    }

    /**
     * Keeps a single watcher and replaces any earlier one. Passing null stops forwarding, while
     * the indicators keep updating.
     */
    public void setTextChangedListener(TextWatcher textChangedListener) {
        this.textWatcher = textChangedListener;
    }

    public int inputType = InputType.TYPE_CLASS_NUMBER;
    public int maxLength = 4;
    public int itemBackgroundRes = 0;

    public EditText et;
    public LinearLayout container;
    public TextWatcher textWatcher;

    /**
     * Every constructor calls this, and the order matters. Attributes are read first because the
     * filter and addIndicators use maxLength, and the layout must be inflated before et and
     * container are looked up.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.PINInputView, defStyle, 0);

        maxLength = a.getInt(R.styleable.PINInputView_android_maxLength, maxLength);
        inputType = a.getColor(R.styleable.PINInputView_android_inputType, inputType);
        // A default of 0 means no image is set on the indicators.
        itemBackgroundRes = a.getResourceId(R.styleable.PINInputView_pin_itemBackground, 0);

        a.recycle();

        LayoutInflater.from(context).inflate(R.layout.view_pin_input, this);
        this.et = findViewById(R.id.et);
        this.container = findViewById(R.id.container);

        // The LengthFilter also caps pasted text, so the text never has more characters than there
        // are indicators.
        et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        et.setInputType(inputType);

        addIndicators();

        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (textWatcher != null) {
                    textWatcher.beforeTextChanged(s, start, count, after);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (textWatcher != null) {
                    textWatcher.onTextChanged(s, start, before, count);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: with maxLength 4 and text "12", indicators 0 and 1 are selected and 2
                // and 3 are not. Deleting a character deselects the last one again.
                int length = s.length();

                // mark one indicator as selected per entered character
                for (int i = 0; i < container.getChildCount(); i++) {
                    container.getChildAt(i).setSelected(i < length);
                }
                // This runs after the indicators are updated, so the external watcher sees them
                // already in step with the text.
                if (textWatcher != null) {
                    textWatcher.afterTextChanged(s);
                }
            }
        });
    }

    /**
     * Clears the row, then adds maxLength ImageViews, each with width 0 and weight 1 so they share
     * the width equally. A maxLength of 0 leaves the row empty.
     */
    private void addIndicators() {
        container.removeAllViews();

        for (int i = 0; i < maxLength; i++) {
            ImageView item = new ImageView(getContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.weight = 1F;
            item.setImageResource(itemBackgroundRes);

            container.addView(item, layoutParams);
        }
    }
}
