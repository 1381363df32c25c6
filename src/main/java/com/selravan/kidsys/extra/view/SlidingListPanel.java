/*
 * Holds a pull-to-refresh list pinned to the panel's right edge at a fixed 110dp width, and passes
 * adapter, click, long-click and refresh hooks straight to that list. slideIn and slideOut move
 * the whole panel vertically by its own height over 600ms, while hide is the instant form without
 * animation.
 */
package com.selravan.kidsys.extra.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.DensityUtil;

public class SlidingListPanel extends RelativeLayout
{
   private PullRefreshListView listView;
   
   public SlidingListPanel(Context context)
   {
      super(context);
      initViews(context);
   }
   
   private void initViews(Context context) {
      setBackgroundColor(getResources().getColor(R.color.select_person_bg));
      listView = new PullRefreshListView(context);
      // The dividers are transparent, so this divider height acts only as a 10dp gap between
      // items.
      listView.setDividerHeight(DensityUtil.dip2px(context, 10.0F));
      listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
      listView.setBackgroundColor(Color.TRANSPARENT);
      listView.setSelector(R.drawable.transparent);
      listView.setVerticalScrollBarEnabled(false);      
      listView.setCanRefresh(true);
      LayoutParams params = new LayoutParams(DensityUtil.dip2px(context, 110.0F), LayoutParams.MATCH_PARENT);
      params.addRule(ALIGN_PARENT_RIGHT);
      addView(listView, params);
   }
   
   public void refreshList() {
      listView.refresh();
   }
   
   public void finishRefresh(String time) {
      listView.finishRefresh(time);
   }
   
   /**
    * The panel starts one full height above its place and slides down to 0; a 400px tall panel,
    * for example, begins 400px higher. Setting VISIBLE right after starting the animation is what
    * makes a hidden panel appear.
    */
   public void slideIn() {      
      // Slides down from above its own position
      Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, 
         Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1, 
         Animation.RELATIVE_TO_SELF, 0);
      anim.setDuration(600);
      anim.setInterpolator(new AccelerateDecelerateInterpolator());
      startAnimation(anim);
      setVisibility(View.VISIBLE);
   }
   
   public void slideOut() {
      // This moves the panel from 0 up to minus its own height. A view animation only changes
      // drawing, so the end listener sets INVISIBLE; without it the panel would reappear at its
      // real position when the animation ends.
      Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, 
         Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, 
         Animation.RELATIVE_TO_SELF, -1);
      anim.setAnimationListener(new Animation.AnimationListener()
      {
         
         @Override
         public void onAnimationStart(Animation animation)
         {
         }
         
         @Override
         public void onAnimationRepeat(Animation animation)
         {
         }
         
         @Override
         public void onAnimationEnd(Animation animation)
         {
            setVisibility(View.INVISIBLE);
         }
      });
      anim.setDuration(600);
      anim.setInterpolator(new AccelerateDecelerateInterpolator());
      startAnimation(anim);
   }
   
   /**
    * Unlike slideOut, this does not animate, and it does not cancel a slide in progress; that
    * slide's end listener would set INVISIBLE again anyway.
    */
   public void hide() {
      setVisibility(View.INVISIBLE);
   }
   
   public void setAdapter(BaseAdapter adapter) {
      listView.setAdapter(adapter);
   }
   
   public void setLvItemClickListener(AdapterView.OnItemClickListener listener){
      listView.setOnItemClickListener(listener);
   }
   
   public void setLvItemLongClickListener(AdapterView.OnItemLongClickListener listener){
      listView.setOnItemLongClickListener(listener);
   }
   
   public void setRefreshListener(PullRefreshListView.PullRefreshListener listener) {
      listView.setPullRefreshListener(listener);
   }

}
