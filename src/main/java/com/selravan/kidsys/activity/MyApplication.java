/*
 * Sets up process-wide state when the app starts. It installs itself as the handler for uncaught
 * exceptions and fills GlobalState and Params from resources and the display. It then starts
 * MainService, creates the storage directories and copies the default avatar images out of the
 * assets. When a crash happens, it writes a report to the app's external files directory if
 * external storage is mounted, and it kills the process in every case.
 */
package com.selravan.kidsys.activity;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.DensityUtil;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.IoUtils;
import com.selravan.kidsys.extra.StoragePaths;
import com.selravan.kidsys.extra.net.Params;
import com.selravan.kidsys.extra.push.MainService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyApplication extends Application implements Thread.UncaughtExceptionHandler {

	@Override
	public void onCreate() {
		super.onCreate();

		// Installed first, so a crash during the rest of this setup is written to the crash log
		// too.
		Thread.setDefaultUncaughtExceptionHandler(this);

		// channel must be set before copyDefaultIcons, which picks the avatar files based on it.
		GlobalState.channel = getResources().getString(R.string.channel);
		Params.accountSystem = getResources().getString(R.string.accountSystem);
		// Screen metrics read by dialogs and screens; content = screen width less 30 dp.
		GlobalState.screenWidth = getResources().getDisplayMetrics().widthPixels;
		GlobalState.screenHeight = getResources().getDisplayMetrics().heightPixels;
		GlobalState.contentWidth = GlobalState.screenWidth - DensityUtil.dip2px(this, 30);

		Intent intent = new Intent(this, MainService.class);
		startService(intent);

		createAppDirectories();
		copyDefaultIcons();
	}
	// writes device info and the stack trace to external storage, then kills the process
	public void uncaughtException(final Thread thread, final Throwable t) {

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			try {
				String fileName;
				File errorFile;
				// File names come from the current time to the second, so each crash gets its own
				// report unless two crashes fall within the same second.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault());
				fileName = sdf.format(new Date()) + "_error_log.txt";
				errorFile = new File(getExternalFilesDir(null), fileName);

				PrintStream ps = new PrintStream(new FileOutputStream(errorFile));

				// Each public field of Build is written as name : value; f.get(null) works because
				// these fields are static.
				Field[] fields = Class.forName("android.os.Build").getFields();
				for (Field f : fields) {
					ps.println(f.getName() + " : " + f.get(null));
				}

				ps.println("===========我是分隔线===========");
				ps.println("APP_VERSION_NAME : @string/version");
				ps.println("APP_VERSION_CODE : " + 21000);
				ps.println("===========我是分隔线===========");

				t.printStackTrace(ps);
				ps.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	private void createAppDirectories() {
		File iconFile = new File(StoragePaths.iconDir);
		// mkdirs also creates missing parent directories, and its result is not checked.
		if (!iconFile.exists()) {
			iconFile.mkdirs();
		}
		File tempFile = new File(StoragePaths.tempDir);
		if (!tempFile.exists()) {
			tempFile.mkdirs();
		}
		File chatFile = new File(StoragePaths.chatDir);
		if (!chatFile.exists()) {
			chatFile.mkdirs();
		}
	}

	// copies the default avatar images from assets into the files dir
	private void copyDefaultIcons() {
		// The path is set on every start, but each asset is copied only when its target file is
		// missing, so existing files are never overwritten.
		GlobalState.defaultIconPath = getFilesDir() + "/default_icon.png";
		File file = new File(GlobalState.defaultIconPath);
		if (!file.exists()) {
			try {
				InputStream open = getAssets().open("default_icon.png");
				FileOutputStream fos = new FileOutputStream(file);
				IoUtils.copyStream(open, fos);
				IoUtils.closeQuietly(fos);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// This one channel value selects the "_new" variants of the girl and boy avatars.
		if("一米阳光-WATCHU_Guardian".equals(GlobalState.channel)) {
			GlobalState.defaultGirlIconPath = getFilesDir() + "/default_icon_girl_new.png";
		}else {
			GlobalState.defaultGirlIconPath = getFilesDir() + "/default_icon_girl.png";
		}
		File girlIconFile = new File(GlobalState.defaultGirlIconPath);
		if (!girlIconFile.exists()) {
			try {
				// The asset read here matches the file name chosen above by the same channel test.
				InputStream open = "一米阳光-WATCHU_Guardian".equals(GlobalState.channel) ? getAssets().open("default_icon_girl_new.png") : getAssets().open("default_icon_girl.png");
				FileOutputStream fos = new FileOutputStream(girlIconFile);
				IoUtils.copyStream(open, fos);
				IoUtils.closeQuietly(fos);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if("一米阳光-WATCHU_Guardian".equals(GlobalState.channel)) {
			GlobalState.defaultBoyIconPath = getFilesDir() + "/default_icon_boy_new.png";
		}else {
			GlobalState.defaultBoyIconPath = getFilesDir() + "/default_icon_boy.png";
		}
		File boyIconFile = new File(GlobalState.defaultBoyIconPath);
		if (!boyIconFile.exists()) {
			try {
				InputStream open = "一米阳光-WATCHU_Guardian".equals(GlobalState.channel) ? getAssets().open("default_icon_boy_new.png") : getAssets().open("default_icon_boy.png");
				FileOutputStream fos = new FileOutputStream(boyIconFile);
				IoUtils.copyStream(open, fos);
				IoUtils.closeQuietly(fos);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
