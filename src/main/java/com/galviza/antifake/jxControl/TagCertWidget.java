/*
 * Compound view that inflates a layout with an icon, a title and content text into itself, then
 * forwards values from its setters to those child views; callers create it with the two-argument
 * constructor and then fill in its parts.
 */
package com.galviza.antifake.jxControl;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galviza.antifake.R;

/*
 * 定制认证栏
 */
public class TagCertWidget extends LinearLayout {

    private ImageView iconView;
    private TextView titleView, contentView;

    public TagCertWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Passing this as the root with attach set to true puts the inflated children directly
        // under this LinearLayout, so the findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.widget_tagcert,
                this, true);

        titleView = (TextView) findViewById(R.id.tvCertTitle);
        contentView = (TextView) findViewById(R.id.tvCertContent);
        iconView = (ImageView) findViewById(R.id.ivCertIcon);
    }

    public TagCertWidget(Context context) {
        super(context);
    }

    public void setCertIcon(Drawable d) {
        iconView.setImageDrawable(d);
    }

    public void setContent(String content) {

        contentView.setText(content);
    }

    public void setContentColor(int color) {
        contentView.setTextColor(color);
    }

    public void setContentSize(float size) {
        // The one-argument setTextSize reads size in scaled pixels (sp).
        contentView.setTextSize(size);
    }

    public void setTitle(String title) {

        titleView.setText(title);
    }

}
