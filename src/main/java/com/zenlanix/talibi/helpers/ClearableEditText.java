/*
 * The clear icon lives in the right compound-drawable slot. A TextWatcher adds it when the text is
 * non-empty and removes it when the text is empty. onTouchEvent treats an ACTION_UP over the icon
 * as a clear. Clearing sets the text to "", which makes the watcher hide the icon, and then
 * notifies the listener if one is set.
 */
package com.zenlanix.talibi.helpers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * An EditText that shows a clear icon at its end while it holds text; touching the icon empties
 * the field and tells the listener.
 */
public class ClearableEditText extends AppCompatEditText {

    public interface Listener {
        void didClearText();
    }

    private Listener listener;
    private final Drawable clearIcon;

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        clearIcon = ContextCompat.getDrawable(context, android.R.drawable.ic_menu_close_clear_cancel);
        // setCompoundDrawables draws a drawable only within its bounds, so they are set once here
        // to the icon's own size.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        showClearIcon(false);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                showClearIcon(s.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void showClearIcon(boolean visible) {
        Drawable[] drawables = getCompoundDrawables();
        // Only slot 2, the right one, is changed; the left, top and bottom drawables are passed
        // back unchanged.
        setCompoundDrawables(drawables[0], drawables[1], visible ? clearIcon : null, drawables[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The hit area runs from the right padding back by the icon's width. For example, with
        // width 400, right padding 16 and icon width 48, any x from 336 up clears, at any height.
        if (getCompoundDrawables()[2] != null && event.getAction() == MotionEvent.ACTION_UP
                && event.getX() >= getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth()) {
            setText("");
            if (listener != null) listener.didClearText();
            return true;
        }
        // Touches outside the icon, or any non-up action, keep the normal editing behaviour.
        return super.onTouchEvent(event);
    }
}
