/*
 * Sets up process-wide state when the app starts and exposes it through the static getInstance.
 * onCreate records the debuggable flag into DEBUG and creates the MainController. It then opens
 * the private preferences and configures the image loader, crash reporting and the UserVoice
 * feedback library, in that order. Other code reaches the controller and preferences through the
 * instance and tracks visible activities with a start/stop counter. When the UI is hidden, polling
 * is stopped.
 */
package com.rallerex.cyphr.comm.util;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.rallerex.cyphr.model.User;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.UserVoice;

import io.fabric.sdk.android.Fabric;

public class GFApplication extends Application {

	public static final int LOCKOUT_TIME_LIMIT = 901000; /* 15 min */
	public static final Object memoryLock = new Object();
	public static final Object messagingLock = new Object();
	public static String CYPHR_PREFS = "CyphrPrefs";
	public static String CYPHR_PREFS_FIRST_OPEN = "cyphrFirstOpen";
	public static String CYPHR_PREFS_BASE_URL = "cyphrBaseUrl";
	/**
	 * Set in onCreate from the manifest's debuggable flag; GFLog's log methods print nothing while
	 * it is false.
	 */
	public static boolean DEBUG;
	private static GFApplication instance;
	/** Shared preferences for Cyphr settings not protected by password */
	private static SharedPreferences cyphrSharedPreferences;
	private MainController controller;
	private int numberAttempts = 0;
	/**
	 * Counts started minus stopped activities, so it stays accurate only if every
	 * registerActivityStart is matched by a registerActivityStop.
	 */
	private volatile int activityCounter = 0;
	private static String userVoiceUrlString = "support.example";


	@Override
	public void onCreate() {
		super.onCreate();

		DEBUG = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

		// The instance is published before the controller is built, so code run by the
		// MainController constructor can already reach getInstance, though cyphrSharedPreferences
		// is still null at that point.
		GFApplication.instance = this;

		this.controller = new MainController(getApplicationContext());

		cyphrSharedPreferences = getApplicationContext().getSharedPreferences(CYPHR_PREFS, MODE_PRIVATE);

		// An absent value reads as the empty string, which differs from the fixed base URL, so the
		// first launch stores it too.
		String cyphrBaseUrl = cyphrSharedPreferences.getString(CYPHR_PREFS_BASE_URL, "");

		// maintain updated base url
		if (!cyphrBaseUrl.equals("https://api.app.example")) {
			cyphrSharedPreferences.edit().putString(CYPHR_PREFS_BASE_URL, "https://api.app.example").apply();
		}

		// check to see if first time opening application
		int firstOpen = cyphrSharedPreferences.getInt(CYPHR_PREFS_FIRST_OPEN, 0);

		if (firstOpen == 0) {
			// add first open if 0
			cyphrSharedPreferences.edit().putInt(CYPHR_PREFS_FIRST_OPEN, 0);
		}

		BitmapFactory.Options resizeOptions = new BitmapFactory.Options();
		resizeOptions.inSampleSize = 4; // decode at a quarter of the original width and height
		resizeOptions.inScaled = true;

		DisplayImageOptions defaultImageOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(false) //to save memory
				.cacheOnDisc(true)
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.decodingOptions(resizeOptions)
				.considerExifParams(true)
				.build();

		// Disk cache files are named by an MD5 hash of the image URI, and the cache lives
		// unbounded in the app's cache directory.
		ImageLoaderConfiguration displayImageConfig = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.memoryCacheExtraOptions(480, 320)// max width, max height
				.memoryCache(new WeakMemoryCache())
				.diskCacheExtraOptions(1000, 1000, null)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.defaultDisplayImageOptions(defaultImageOptions)
				.threadPoolSize(3)
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.taskExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
				.diskCache(new UnlimitedDiskCache(StorageUtils.getCacheDirectory(this)))
				.tasksProcessingOrder(QueueProcessingType.FIFO)
				.build();

		ImageLoader.getInstance().init(displayImageConfig);

		// start crash reporting unless the current user has turned it off
		if (User.getCurrentUser(controller) == null || User.getCurrentUser(controller).getCrashReportingEnabled()) {
			Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
		}

		Config config = new Config(userVoiceUrlString);
		config.setForumId(171209);
		config.setCategoryId(83780);
		config.setCategoryName("Cyphr - Android");
		config.setShowContactUs(false);
		config.setShowKnowledgeBase(false);
		UserVoice.init(config, this);
	}

	/**
	 * Reads the versionCode of this app's own package; looking up its own name is not expected to
	 * fail, and if it did the error is rethrown unchecked.
	 */
	public int getAppVersion() {

		try {
			PackageInfo packageInfo = getApplicationContext().getPackageManager()
					.getPackageInfo(getApplicationContext().getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	public static GFApplication getInstance() {
		return instance;
	}

	public MainControllerInterface getController() {
		return this.controller;
	}

	public SharedPreferences getSharedPreferences() {
		return cyphrSharedPreferences;
	}

	@Override
	public void onTrimMemory(int level) {
		//application showed UI but is now hidden
		if (level == TRIM_MEMORY_UI_HIDDEN) {
			setBackground(true);
		}
	}


	/**
	 * Only true has an effect, stopping the controller's polling manager; false does nothing here.
	 */
	public void setBackground(boolean set) {

		if (set) {
			GFApplication.getInstance().getController().getPollingManager().stop();
		}
	}

	public int getNumberAttempts() {
		return numberAttempts;
	}

	public void setNumberAttempts(int numberAttempts) {
		this.numberAttempts = numberAttempts;
	}

	public void incrementNumberAttempts() {
		this.numberAttempts += 1;
	}

	public void registerActivityStart() {
		activityCounter += 1;
	}

	public void registerActivityStop() {
		activityCounter -= 1;
	}

	/**
	 * True when no activity sits between a start and a stop, e.g. after two starts and two stops.
	 */
	public boolean isInBackground() {
		return activityCounter == 0;
	}
}
