/*
 * Shows a message as a toast whose custom view is an IconTextBar holding the text. The two methods
 * differ only in the toast's duration.
 */
package com.selravan.kidsys.extra;

import android.content.Context;
import android.widget.Toast;

import com.selravan.kidsys.extra.view.IconTextBar;

public class ToastUtil {
	public static void showShort(Context context,String msg){
		IconTextBar bar=new IconTextBar(context);
		bar.setText(msg);
		Toast toast=new Toast(context);
		toast.setView(bar);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}
	
	public static void showLong(Context context,String msg){
		IconTextBar bar=new IconTextBar(context);
		bar.setText(msg);
		Toast toast =new Toast(context);
		toast.setView(bar);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}
}
