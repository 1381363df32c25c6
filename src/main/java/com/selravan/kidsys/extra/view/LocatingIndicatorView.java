/*
 * Shows a single-line status message after an alert icon, followed by three small dots that can
 * pulse in a repeating fade cycle. startDotAnimation, hideDots and detaching from the window all
 * go through cancelDotAnimation, which is the only place dotAnims is cleared. resetAndShow
 * restores the starting text and visibility but does not start the dots, so callers start the
 * animation separately.
 */
package com.selravan.kidsys.extra.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.DensityUtil;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

public class LocatingIndicatorView extends LinearLayout
{
   private TextView statusText;
   private View dot1, dot2, dot3;
   /**
    * Holds the animators from the latest startDotAnimation call, or null when none are running,
    * which lets cancelDotAnimation skip work.
    */
   private ObjectAnimator[] dotAnims;
   
   public LocatingIndicatorView(Context context)
   {
      super(context);
      
      setOrientation(HORIZONTAL);
      setBackgroundResource(R.drawable.request_location_bg);
      
      // Every size here derives from unit, with integer division. If unit comes out as 80px, the
      // icon is 40px with a 20px right margin, and each dot is 8px with an 8px bottom margin and a
      // 4px left margin.
      int unit = DensityUtil.dip2px(context, 40.0F); 
      
      ImageView msgIcon = new ImageView(context);
      msgIcon.setImageResource(R.drawable.toast_alert);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(unit / 2, unit / 2);
      params.gravity =  Gravity.CENTER_VERTICAL;
      params.setMargins(0, 0, unit / 4, 0);
      addView(msgIcon, params);
      
      statusText = new TextView(context);
      statusText.setText(context.getString(R.string.starting_position));
      statusText.setTextColor(Color.WHITE);
      statusText.setSingleLine(true);
      params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      params.gravity = Gravity.CENTER_VERTICAL;
      addView(statusText, params);
      
      dot1 = new View(context);
      dot2 = new View(context);
      dot3 = new View(context);
      dot1.setBackgroundResource(R.drawable.circle);
      dot2.setBackgroundResource(R.drawable.circle);
      dot3.setBackgroundResource(R.drawable.circle);
      // The three dots share this one params instance, so a later change to it would affect all of
      // them. BOTTOM places them low in the bar rather than centred like the icon and text.
      params = new LinearLayout.LayoutParams(unit / 10, unit / 10);
      params.gravity = Gravity.BOTTOM;
      params.bottomMargin = unit / 10;
      params.leftMargin = unit / 20;
      addView(dot1, params);
      addView(dot2, params);
      addView(dot3, params);
   }   
   
   /**
    * Each call cancels any running dot animators and creates three new infinite ones, which are
    * cancelled when the dots hide or the view is detached.
    */
   public void startDotAnimation() 
   {
      cancelDotAnimation();
      // The three dots fade in one after another, then all fade out
      ObjectAnimator dot1Anim = ObjectAnimator.ofFloat(dot1, "alpha", 1, 1, 1, 0);
      // Four keyframes split each 1600ms cycle into three steps of about 533ms. dot2 reaches full
      // alpha at about 533ms and dot3 at about 1067ms, then all three reach 0 at 1600ms and
      // repeat.
      dot1Anim.setDuration(1600);

      ObjectAnimator dot2Anim = ObjectAnimator.ofFloat(dot2, "alpha", 0, 1, 1, 0);
      dot2Anim.setDuration(1600);
      
      ObjectAnimator dot3Anim = ObjectAnimator.ofFloat(dot3, "alpha", 0, 0, 1, 0);
      dot3Anim.setDuration(1600);      
      
      dot1Anim.setRepeatCount(ValueAnimator.INFINITE);
      dot2Anim.setRepeatCount(ValueAnimator.INFINITE);        
      dot3Anim.setRepeatCount(ValueAnimator.INFINITE);
      
      dotAnims = new ObjectAnimator[] { dot1Anim, dot2Anim, dot3Anim };
      dot1Anim.start();
      dot2Anim.start();
      dot3Anim.start();
   }
   
   private void cancelDotAnimation() {
      if (dotAnims != null) {
         for (ObjectAnimator anim : dotAnims) {
            anim.cancel();
         }
         dotAnims = null;
      }
   }
   
   @Override
   protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      cancelDotAnimation();
   }
   
   public void setStatusText(String text)
   {
      statusText.setText(text);
   }
   
   public void hideDots() {
      cancelDotAnimation();
      // INVISIBLE rather than GONE keeps the dots' space in the row, so the status text does not
      // shift when they hide.
      dot1.setVisibility(View.INVISIBLE);
      dot2.setVisibility(View.INVISIBLE);
      dot3.setVisibility(View.INVISIBLE);
   }
  
   public void resetAndShow() {
      statusText.setText(getContext().getString(R.string.starting_position));
      setVisibility(View.VISIBLE);
      dot1.setVisibility(View.VISIBLE);
      dot2.setVisibility(View.VISIBLE);
      dot3.setVisibility(View.VISIBLE);  
   }

}
