/*
 * An EditText that shows a base text as both hint and content while it is empty and unfocused, and
 * removes it on focus. The constructor reads baseText and isPassword from XML attributes, saves
 * the input type declared in XML, and then switches to plain text. onFocusChanged swaps between
 * the plain base text and that saved type. initWithHiddenKeyboard and showKeyboard hold back the
 * soft keyboard until the field is clicked, and isEmpty treats the base text as empty.
 */
package com.ralnorex.BazarKG.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.ralnorex.BazarKG.R;

public class MyEditText  extends EditText{

    private String baseText = "";
    private boolean isPassword = false;
    private boolean isEmail = false;
    private int lastInputType;

    public MyEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.MyEditText);
        // getString gives null when the attribute is absent, which the fallback below handles.
        baseText = a.getString(R.styleable.MyEditText_baseText);
        isPassword = a.getBoolean(R.styleable.MyEditText_isPassword,false);
        a.recycle();

        // Captured before setInputType(TYPE_CLASS_TEXT) below, so focus and showKeyboard can later
        // restore the input type from XML, such as a password type.
        lastInputType = this.getInputType();
        if (baseText==null) {
            // Without a baseText attribute, whatever text the XML gave the field becomes the base
            // text.
            baseText = this.getText().toString();
        }
        if (baseText!=null&&!baseText.equals("")) {
            // For example, a base text of "Email" becomes both the hint and the visible content.
            this.setHint(baseText);
            this.setText(baseText);
        }
        // The base text shows as plain text even in a password field.
        setInputType(InputType.TYPE_CLASS_TEXT);
    }

    public String getBaseText() {
        return baseText;
    }

    public void setBaseText(String baseText) {
        this.baseText = baseText;
    }

    public MyEditText(Context context) {
        this(context, null);
    }

    public MyEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction,
                                  Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // On focus the saved type is restored and the base text is cleared, so typing starts in an
        // empty field, while text the user typed stays.
        if (focused) {
            setInputType(lastInputType);
            if (getText().toString().equals(getBaseText())) {
                setText("");
            }
        } else {
            // On blur with only whitespace left, the base text returns as plain text, so a
            // password field shows it readably.
            if (getText().toString().trim().equals("")) {
                setInputType(InputType.TYPE_CLASS_TEXT);
                setText(getBaseText());
            }
        }
    }
    void initWithHiddenKeyboard() {

        // The keyboard is held back unless this is a password field that already holds user text.
        // TYPE_NULL stops the soft keyboard from opening until a click.
        if (((getInputType()&InputType.TYPE_TEXT_VARIATION_PASSWORD)==0) || isEmpty()) {
            this.setInputType(InputType.TYPE_NULL);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The first click opens the keyboard; showKeyboard then removes this listener.
                    showKeyboard();
                }
            });
        }
    }
    void showKeyboard() {
        // The listener is cleared first, so the performClick below does not call showKeyboard
        // again.
        setOnClickListener(null);
        // Restoring the saved type undoes the TYPE_NULL set by initWithHiddenKeyboard, so the
        // keyboard can attach.
        setInputType(lastInputType);
        requestFocus();
        performClick();
          Context context = getContext();
      InputMethodManager imm =
              (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.showSoftInput(this, 0);
    }

    public boolean isEmpty() {
        // With a base text of "Email", both "" and "Email" count as empty, so a field still
        // showing its label reads as unfilled.
        return getText().toString().equals("") || getText().toString().equals(baseText);
    }

    public void setBaseInputType() {
        // Restores the type saved from XML without touching the text.
        this.setInputType(lastInputType);
    }
}
