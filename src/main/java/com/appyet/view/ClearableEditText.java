/*
 * A text watcher added at construction puts the icon in or takes it out after every change, and
 * setClearIconLocation moves it. onTouchEvent tests a released touch against the icon's area
 * before the normal edit text handling.
 */
package com.appyet.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

/**
 * An edit text with a clear icon on the side asked for, shown while there is text. Tapping the
 * icon clears the text and tells the listener.
 */
public class ClearableEditText extends AppCompatEditText {

    public enum Location {
        LEFT, RIGHT
    }

    public interface Listener {
        void didClearText();
    }

    private Location location = Location.RIGHT;
    private Listener listener;
    private final Drawable clearIcon;

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        clearIcon = init(context);
    }

    private Drawable init(Context context) {
        Drawable clearIcon = ContextCompat.getDrawable(context, android.R.drawable.ic_menu_close_clear_cancel);
        // setCompoundDrawables draws with the bounds a drawable already has, so they are set once
        // here to the icon's natural size.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        // The watcher fires only on later edits, after the field has been assigned. Text set
        // during the super constructor shows no icon until the next edit or a call to
        // setClearIconLocation.
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateClearIcon();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return clearIcon;
    }

    public void setClearIconLocation(Location location) {
        this.location = location;
        updateClearIcon();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The clear icon, or null while it is hidden. */
    private Drawable getClearIcon() {
        return location == Location.LEFT ? getCompoundDrawables()[0] : getCompoundDrawables()[2];
    }

    private void updateClearIcon() {
        Drawable icon = length() > 0 ? clearIcon : null;
        Drawable[] drawables = getCompoundDrawables();
        // The top and bottom drawables are kept and the other side is set to null, so a moved icon
        // does not stay on its old side.
        setCompoundDrawables(location == Location.LEFT ? icon : null, drawables[1],
                location == Location.RIGHT ? icon : null, drawables[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getClearIcon() != null && event.getAction() == MotionEvent.ACTION_UP) {
            // The tap area is the icon plus both paddings. A 48 px icon with 16 px on each side
            // gives 80, so on a 400 px wide field with the icon on the right, a release past x 320
            // clears the text.
            int iconWidth = clearIcon.getBounds().width() + getPaddingLeft() + getPaddingRight();
            boolean onIcon = location == Location.LEFT
                    ? event.getX() < iconWidth
                    : event.getX() > getWidth() - iconWidth;
            if (onIcon) {
                setText("");
                if (listener != null)
                    listener.didClearText();
                // Returning true consumes the release, so the base edit text does not handle it as
                // well.
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
