package com.mellelix.dev3.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A tab: a label that shows whether it is the selected tab. Clicks arrive with the tab itself as
 * the view, so its id and tag are the tab's. android:text from a layout becomes the label.
 */
public class StateTabText extends LinearLayout {
    private TextView textView;

    public StateTabText(Context context) {
        this(context, null);
    }

    public StateTabText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setSingleLine(true);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        textView.setText(a.getText(0));
        a.recycle();
        setState(false);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    /**
     * Selected tabs are dark with white text, the others light with dark text.
     */
    public void setState(boolean selected) {
        setSelected(selected);
        setBackgroundColor(selected ? Color.rgb(0, 139, 139) : Color.rgb(224, 224, 224));
        textView.setTextColor(selected ? Color.WHITE : Color.DKGRAY);
    }

    public void setTabOnClickListener(View.OnClickListener listener) {
        setOnClickListener(listener);
    }

    public void setTabTextSize(int unit, float size) {
        textView.setTextSize(unit, size);
    }
}
