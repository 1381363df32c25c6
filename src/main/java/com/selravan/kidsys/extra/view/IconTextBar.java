/*
 * Builds a horizontal bar with a fixed alert icon followed by a text label, both centred
 * vertically on a play-control background. setText changes only the label, and onMeasure replaces
 * the measured height, so the bar's height does not follow its content.
 */
package com.selravan.kidsys.extra.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.DensityUtil;

public class IconTextBar extends LinearLayout
{
   private TextView label;
   
   public IconTextBar(Context context)
   {
      super(context);
      setOrientation(HORIZONTAL);
      setBackgroundResource(R.drawable.play_control_bg);

      // This one unit sets the side padding and the icon's width and height, and half of it sets
      // the gap between the icon and the label.
      int unit = DensityUtil.dip2px(context, 20.0F);
      setPadding(unit, 0, unit, 0);
      
      ImageView icon = new ImageView(context);
      icon.setImageResource(R.drawable.toast_alert);      
      LayoutParams params = new LayoutParams(unit, unit);
      params.gravity = Gravity.CENTER_VERTICAL;
      params.setMargins(0, 0, unit / 2, 0);
      addView(icon, params);

      label = new TextView(context);
      label.setTextColor(getResources().getColor(R.color.text1));
      // A fresh wrap-content params object is used for the label, so the icon's right margin does
      // not carry over.
      params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      params.gravity = Gravity.CENTER_VERTICAL;
      addView(label, params);
   }
   
   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
   {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      // Height is always fixed at 50dp
      setMeasuredDimension(getMeasuredWidth(), DensityUtil.dip2px(getContext(), 50.0F));
   }

   public void setText(String text) {
      label.setText(text);
   }
   
}
