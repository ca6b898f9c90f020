// Stand-in for com.scottyab.showhidepasswordedittext.ShowHidePasswordEditText: a password field
// whose text is hidden at first and shown or hidden again by a tap on its right edge or by
// togglePasswordVisibility().
package com.scottyab.showhidepasswordedittext;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

public class ShowHidePasswordEditText extends EditText {

    /** Width of the strip at the right edge that toggles the visibility, in dp. */
    private static final int TOGGLE_WIDTH_DP = 48;

    private boolean mPasswordVisible = false;

    public ShowHidePasswordEditText(Context context) {
        super(context);
        init();
    }

    public ShowHidePasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShowHidePasswordEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        applyInputType();
    }

    public boolean isPasswordVisible() {
        return mPasswordVisible;
    }

    /** Shows the hidden password, or hides the shown one; the cursor stays where it was. */
    public void togglePasswordVisibility() {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        mPasswordVisible = !mPasswordVisible;
        applyInputType();
        if (start >= 0 && end >= 0) {
            setSelection(start, end);
        }
    }

    private void applyInputType() {
        setInputType(InputType.TYPE_CLASS_TEXT | (mPasswordVisible
                ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                : InputType.TYPE_TEXT_VARIATION_PASSWORD));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // No visibility icon is drawn here, unlike the library, which shows one at the right
            // edge and toggles on taps over it.
            float toggleWidth = TOGGLE_WIDTH_DP * getResources().getDisplayMetrics().density;
            if (event.getX() >= getWidth() - toggleWidth) {
                togglePasswordVisibility();
                event.setAction(MotionEvent.ACTION_CANCEL);
            }
        }
        return super.onTouchEvent(event);
    }
}
