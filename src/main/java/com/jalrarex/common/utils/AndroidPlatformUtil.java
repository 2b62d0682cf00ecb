/*
 * Static helpers for Android apps: device identity, screen size and unit conversion, soft
 * keyboard, running-task checks, and version and memory lookups. The dp/sp/px conversions and the
 * screen-size getters read Resources.getSystem() display metrics, so each Context overload gives
 * the same result as its twin without one. getDeviceID builds a device id by calling
 * initPhoneDeviceID, which passes the call through CheckPermissionAspect to
 * InitPhoneDeviceIdClosure and then to doInitPhoneDeviceID. The phone id comes back only through
 * the shared static sPhoneDeviceId. The join point that path needs is created once by the static
 * initializer when the class loads.
 */
package com.jalrarex.common.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;

import com.sxu.permission.CheckPermissionAspect;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class AndroidPlatformUtil {
	/**
	 * API levels for Android 3.0 and 4.1, meant for isBuildVersionCompatibleWith.
	 */
	public static final int kBuildVersion30 = 11;
	public static final int kBuildVersion41 = 16;
	public static final int MIN_DEVICE_ID_LEN = 8;
	/**
	 * Written only by doInitPhoneDeviceID and never cleared, so getDeviceID can read an id stored
	 * by an earlier call when the current lookup does not run or fails.
	 */
	private static String sPhoneDeviceId;

	/**
	 * True when the running API level is at or above version; on API 16, kBuildVersion41 passes
	 * and a check for 17 fails.
	 */
	public static boolean isBuildVersionCompatibleWith(int version) {
		return android.os.Build.VERSION.SDK_INT >= version;
	}

	public static void openLocalMarketsContainSpecifiedPackageName(
			Context context, String specified) {
		try {
			// Opens the market page for the specified package. Any failure, such as no activity
			// handling market URIs, is silently ignored.
			String strUri = "market://details?id=" + specified;
			Intent it = new Intent(Intent.ACTION_VIEW);
			it.setData(Uri.parse(strUri));
			context.startActivity(it);
		} catch (Exception e) {

		}
	}

	public static void addShortcut(Context context, int appIcon,
			Class<?> activityClass, String appName) {
		// A launcher that handles this broadcast adds a home-screen shortcut; the inner intent
		// carries MAIN and LAUNCHER, so tapping the shortcut starts activityClass the way the app
		// icon does.
		Intent shortcut = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");

		// 快捷方式名称
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
		shortcut.putExtra("duplicate", false); // 不允许重复创建

		Intent shortcutIntent = new Intent(context, activityClass);
		shortcutIntent.setAction(Intent.ACTION_MAIN);
		shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);

		// 快捷方式的图标
		Parcelable iconResource = Intent.ShortcutIconResource.fromContext(
				context, appIcon);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

		context.sendBroadcast(shortcut);
	}

	private static String generateUUID() {
		UUID uuid = UUID.randomUUID();
		if (uuid != null) {
			return uuid.toString();
		} else {
			return "unknow-" + new Random().nextInt();
		}
	}

	/**
	 * A join point is made from the static part built in initJoinPoints plus this call's
	 * arguments. The phone id lookup happens only when the aspect's around advice proceeds into
	 * the closure, and its result lands in sPhoneDeviceId rather than in a return value.
	 */
	@com.sxu.permission.CheckPermission(permissions = Manifest.permission.READ_PHONE_STATE)
	public static void initPhoneDeviceID(Context context, String deviceId) {
		// 交给权限切面处理，实际逻辑在 doInitPhoneDeviceID 中
		JoinPoint joinPoint = Factory.makeJP(initPhoneDeviceIDJoinPoint, null,
				null, context, deviceId);
		CheckPermissionAspect aspect = CheckPermissionAspect.aspectOf();
		// The index order must match InitPhoneDeviceIdClosure.run, which casts state[0], state[1]
		// and state[2] to Context, String and JoinPoint.
		Object[] state = {context, deviceId, joinPoint};
		aspect.aroundCheckPermission(new InitPhoneDeviceIdClosure(state)
				.linkClosureAndJoinPoint(65536));
	}


	/**
	 * Package-private so the closure in this package can call it. The deviceId argument is
	 * overwritten with the TelephonyManager value. A SecurityException from a missing
	 * READ_PHONE_STATE permission, or any other exception, is printed and leaves sPhoneDeviceId
	 * unchanged.
	 */
	static final void doInitPhoneDeviceID(Context context, String deviceId,
			JoinPoint linkClosureAndJoinPoint) {
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				deviceId = tm.getDeviceId();
				sPhoneDeviceId = deviceId;
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Returns null when there is no WifiManager and an empty string when no address is known or a
	 * call throws. Otherwise it returns the address without colons, so aa:bb:cc:dd:ee:ff becomes
	 * aabbccddeeff.
	 */
	public static String getMacAddress(Context context) {
		try {
			WifiManager mng = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			if (mng == null) {
				return null;
			}
			WifiInfo info = mng.getConnectionInfo();
			String macStr = (info == null ? null : info.getMacAddress());
			macStr = TextUtils.isEmpty(macStr) ? "" : macStr.replaceAll(":",
					"");
			return macStr;
		} catch (Exception e) {
		}
		return "";
	}

	/**
	 * Adding 0.5 before the int cast rounds positive values to the nearest int: 10 dp at density
	 * 2.625 gives 26.25, then 26.75, then 26.
	 */
	public static int dpToPx(int dp,Context context) {
		return (int) ((dp) * Resources.getSystem().getDisplayMetrics().density + 0.5);
	}
	public static int dpToPx(int dp) {
		return (int) ((dp) * Resources.getSystem().getDisplayMetrics().density + 0.5);
	}

	/**
	 * There is no +0.5 here, so the result is truncated: 15 sp at scaledDensity 2.5 gives 37.5,
	 * then 37.
	 */
	public static int spToPx(int sp,Context context) {
		return (int) ((sp) * Resources.getSystem().getDisplayMetrics().scaledDensity);
	}
	public static int spToPx(int sp) {
		return (int) ((sp) * Resources.getSystem().getDisplayMetrics().scaledDensity);
	}
	/**
	 * Also truncates: 100 px at scaledDensity 3 gives 33.
	 */
	public static int pxToSp(int px,Context context) {
		return (int) ((px) / Resources.getSystem().getDisplayMetrics().scaledDensity);
	}
	public static int pxToSp(int px) {
		return (int) ((px) / Resources.getSystem().getDisplayMetrics().scaledDensity);
	}
	/**
	 * densityDpi / 160 is the density factor; 480 px at 480 dpi gives 480 / 3 = 160 dp, kept as a
	 * float.
	 */
	public static float pxToDp(float px,Context context) {
		return (px) / (Resources.getSystem().getDisplayMetrics().densityDpi / 160f);
	}
	public static float pxToDp(float px) {
		return (px) / (Resources.getSystem().getDisplayMetrics().densityDpi / 160f);
	}

	public static void vibrate(int millis, Context context) {
		Vibrator v = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(millis);
	}

	/**
	 * Returns the shorter side in either orientation, for example 1080 for a 1920x1080 landscape
	 * display; getDeviceScreenHeight returns the longer side.
	 */
	public static int getDeviceScreenWidth(Context context  ) {
		DisplayMetrics display = Resources.getSystem().getDisplayMetrics();
		int width = display.widthPixels;
		int height = display.heightPixels;
		return (width <= height ? width : height);
	}
	public static int getDeviceScreenWidth() {
		DisplayMetrics display = Resources.getSystem().getDisplayMetrics();
		int width = display.widthPixels;
		int height = display.heightPixels;
		return (width <= height ? width : height);
	}

	public static int getDeviceScreenHeight() {
		DisplayMetrics display = Resources.getSystem().getDisplayMetrics();
		int width = display.widthPixels;
		int height = display.heightPixels;
		return (width >= height ? width : height);
	}
	public static int getDeviceScreenHeight(Context context) {
		DisplayMetrics display = Resources.getSystem().getDisplayMetrics();
		int width = display.widthPixels;
		int height = display.heightPixels;
		return (width >= height ? width : height);
	}

	/**
	 * The cast throws ClassCastException when the context is not an Activity.
	 */
	@Deprecated
	public static int getStatusHeight(Context activity) {

		Rect rect = new Rect();
		((Activity) activity).getWindow().getDecorView()
				.getWindowVisibleDisplayFrame(rect);
		return rect.top;
	}
	/**
	 * Reads the internal status_bar_height resource id by reflection and converts it to pixels;
	 * any failure is printed and 0 is returned.
	 */
	public static int getStatusBarHeight(Context context) {
		int ret = 0;
		try {
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			int x = Integer.parseInt(field.get(obj).toString());
			Resources resources = Resources.getSystem();
			ret = resources.getDimensionPixelSize(x);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return ret;
	}

	/**
	 * Unlike getVisualKeyHeight, this has no id > 0 guard. When the resource is absent,
	 * getIdentifier returns 0 and getDimensionPixelSize throws Resources.NotFoundException.
	 */
	public static int getNavigationBarHeight(Context context) {
		Resources resources = Resources.getSystem();
		int resourceId = resources.getIdentifier("navigation_bar_height",
				"dimen", "android");
		return resources.getDimensionPixelSize(resourceId);
	}

	/**
	 * Smaller side first, giving "1080*1920" on that display in either orientation.
	 */
	public static String getDeviceRes(Context context) {
		return getDeviceScreenWidth(context) + "*"
				+ getDeviceScreenHeight(context);
	}

	public static float getDeviceDensity() {
		return Resources.getSystem().getDisplayMetrics().density;
	}

	public static int getDeviceDensityDpi() {
		return Resources.getSystem().getDisplayMetrics().densityDpi;
	}

	public static void hideSoftInput(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		View v = activity.getCurrentFocus();
		// Nothing is hidden when no view in the activity has focus, because the window token comes
		// from the focused view.
		if (imm != null && v != null) {
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	public static void hideSoftInput(Context context, View editText) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}

	public static void showSoftInput(View editText, Activity activity) {
		// Focus is requested first so the input method has a focused view to attach to.
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Scans up to 50 tasks and returns true when the top or base activity of any of them belongs
	 * to this package.
	 */
	public static boolean appIsRunning(Application p_application) {
		ActivityManager am = (ActivityManager) p_application
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(50);
		for (ActivityManager.RunningTaskInfo ti : list) {
			if (p_application.getPackageName().equals(
					ti.topActivity.getPackageName())
					|| p_application.getPackageName().equals(
							ti.baseActivity.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Looks only at the most recent task; returns true when its top activity belongs to this
	 * package.
	 */
	public static boolean appIsForeground(Application p_application) {
		ActivityManager am = (ActivityManager) p_application
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = am
				.getRunningTasks(1);
		if (!ListUtils.isEmpty(runningTaskInfos)) {
			String cn = runningTaskInfos.get(0).topActivity.getPackageName();
			return p_application.getPackageName().equals(cn);
		}
		return false;
	}

	/**
	 * targetActivity is compared with getClassName, so it must be the fully qualified name such as
	 * com.example.HomeActivity, not the simple name.
	 */
	public static boolean activityIsForeground(Context p_context,
			String targetActivity) {
		ActivityManager am = (ActivityManager) p_context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = am
				.getRunningTasks(1);
		if (!ListUtils.isEmpty(runningTaskInfos)) {
			String cn = runningTaskInfos.get(0).topActivity.getClassName();
			return targetActivity.equals(cn);
		}
		return false;
	}

	/**
	 * Does nothing when the app is already in front. Otherwise it moves the first task, among up
	 * to 50, whose base activity belongs to this package to the front, then stops.
	 */
	public static void bringToForeground(Application p_application) {
		if (!appIsForeground(p_application)) {
			ActivityManager activityManager = (ActivityManager) p_application
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> list = activityManager
					.getRunningTasks(50);

			if (!ListUtils.isEmpty(list)) {
				for (ActivityManager.RunningTaskInfo ti : list) {
					if (p_application.getPackageName().equals(
							ti.baseActivity.getPackageName())) {
						activityManager.moveTaskToFront(ti.id, 0);
						return;
					}
				}
			}
		}
	}

	public static String getSysModel() {
		return android.os.Build.MODEL;
	}

	public static String getSysVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	/**
	 * These four helpers round to nearest by adding 0.5f and take floats: px2dip(100) at density 3
	 * gives 33.33, then 33.83, then 33.
	 */
	public static int px2dip(float pxValue) {
		final float scale = Resources.getSystem().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	public static int dip2px(float dipValue) {
		final float scale = Resources.getSystem().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	public static int px2sp(float pxValue) {
		final float fontScale = Resources.getSystem().getDisplayMetrics().scaledDensity;
		return (int) (pxValue / fontScale + 0.5f);
	}

	public static int sp2px(float spValue) {
		final float fontScale = Resources.getSystem().getDisplayMetrics().scaledDensity;
		return (int) (spValue * fontScale + 0.5f);
	}

	public static void closeSpecifiedActivity(Context context,
			Class<?> activityClass) {
		ComponentName componentName = new Intent(context, activityClass)
				.resolveActivity(context.getPackageManager());
		if (componentName != null) {
			ActivityManager activityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			if (activityManager != null) {
				List<ActivityManager.RunningTaskInfo> list = activityManager
						.getRunningTasks(5);
				for (int i = 0; i < list.size(); i++) {
					ComponentName name = list.get(i).baseActivity;
					if (name.equals(componentName)) {
						break;
					}
				}
			}
		}
	}

	/**
	 * Matches this process's pid among the running processes; returns null when it is not listed.
	 */
	public static String getProcessName(Context cxt) {
		int pid = android.os.Process.myPid();
		ActivityManager am = (ActivityManager) cxt
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningApps = am
				.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
			if (procInfo.pid == pid) {
				return procInfo.processName;
			}
		}
		return null;
	}

	/**
	 * The qemu.hw.mainkeys override is read only when config_showNavigationBar exists. Without
	 * that resource, the answer is whether the device lacks a permanent menu key.
	 */
	public static boolean checkDeviceHasVisualKey(Context context) {
		// 通过判断设备是否有菜单键(不是虚拟键,是手机屏幕外的按键)来确定是否有navigation bar
		Resources resource = Resources.getSystem();
		boolean hasVisualKey;
		int id = resource.getIdentifier("config_showNavigationBar", "bool",
				"android");
		if (id > 0) {
			//检查是否存在navigation bar
			hasVisualKey = resource.getBoolean(id);

			//系统属性qemu.hw.mainkeys可覆盖上面的配置
			try {
				Class systemPropertiesClass = Class
						.forName("android.os.SystemProperties");
				Method m = systemPropertiesClass.getMethod("get", String.class);
				String navBarOverride = (String) m
						.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
				// "1" turns the bar off and "0" turns it on; any other value, or a failed
				// reflective call, keeps the resource value.
				if ("1".equals(navBarOverride)) {
					hasVisualKey = false;
				} else if ("0".equals(navBarOverride)) {
					hasVisualKey = true;
				}
			} catch (Exception e) {
			}
		} else {
			hasVisualKey = !ViewConfiguration.get(context).hasPermanentMenuKey();
		}
		return hasVisualKey;
	}

	/**
	 * Only an Activity has a decor view to check; any other context yields false.
	 */
	public static boolean visualKeyIsVisible(Context context) {
		//获取navigation bar是否显示
		if (context instanceof Activity)
			return (((Activity) context).getWindow().getDecorView() //需强制转换
					.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0; //SYSTEM_UI_FLAG_HIDE_NAVIGATION是隐藏的标示
		return false;
	}

	public static int getVisualKeyHeight(Context context) {
		//如果该设备要显示navigation bar
		if (checkDeviceHasVisualKey(context) && visualKeyIsVisible(context)) {
			Resources resource = Resources.getSystem();
			//获取navigation bar的高度
			int id = resource.getIdentifier("navigation_bar_height", "dimen",
					"android");
			return (id > 0) ? resource.getDimensionPixelSize(id) : 0;
		} else {
			return 0;
		}
	}

	/**
	 * Uses the same reflective lookup as getStatusBarHeight, for the mz_action_button_min_height
	 * field. When the field or resource is missing, the trace is printed and 0 is returned.
	 */
	public static int getSmartBarHeight() {
		// 获取SmartBar高度
		int ret = 0;
		try {
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("mz_action_button_min_height");
			int x = Integer.parseInt(field.get(obj).toString());
			Resources resources = Resources.getSystem();
			ret = resources.getDimensionPixelSize(x);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 获取版本名
	 */
	public static String getVersionName(Context context) {
		PackageInfo pi = getPackageInfo(context);
		return pi.versionName;
	}

	/**
	 * 获取版本
	 */
	public static int getVersionCode(Context context) {
		PackageInfo pi = getPackageInfo(context);
		return pi.versionCode;
	}

	/**
	 * Returns null when the package lookup throws, after printing the trace.
	 */
	private static PackageInfo getPackageInfo(Context context) {
		PackageInfo pi = null;
		try {
			PackageManager pm = context.getPackageManager();
			pi = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_CONFIGURATIONS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pi;
	}

	/**
	 * Takes the second whitespace-separated token of the first line of /proc/meminfo, the total in
	 * kB, and converts it to whole GB rounding up: 3891932 / 1024 / 1024 = 3.71, so 4. Returns 0
	 * when reading fails.
	 */
	public static int getTotalMemorySize() {
		String dir = "/proc/meminfo";
		FileReader fr = null;
		BufferedReader br = null;
		String memSize = null;
		int totalMemorySize = 0;
		try {
			fr = new FileReader(dir);
			br = new BufferedReader(fr, 8192);
			memSize = br.readLine().split("\\s+")[1];
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
					e.printStackTrace(System.out);
				}
			}
			if (fr != null) {
				try {
					fr.close();
				} catch (Exception e) {
					e.printStackTrace(System.out);
				}
			}
		}

		if (!TextUtils.isEmpty(memSize)) {
			float m = Float.valueOf(memSize).floatValue() / 1024 / 1024;
			totalMemorySize = (int) (Math.ceil(new Float(m).doubleValue()));
		}

		return totalMemorySize;
	}

	/**
	 * Builds the static join point that describes initPhoneDeviceID(Context, String);
	 * initPhoneDeviceID pairs it with each call's arguments.
	 */
	private static void initJoinPoints() {
		Factory factory = new Factory(
				"AndroidPlatformUtil.java", AndroidPlatformUtil.class);
		initPhoneDeviceIDJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("9",
				"initPhoneDeviceID", "com.jalrarex.common.utils.AndroidPlatformUtil",
				"android.content.Context:java.lang.String", "context:deviceId",
				"", "void"), 111);
	}

	static {
		// The field declared below has no initializer, so the value set here stays. An initializer
		// such as = null would run after this block and wipe it.
		initJoinPoints();
	}
	private static JoinPoint.StaticPart initPhoneDeviceIDJoinPoint;

	/**
	 * Joins the phone id and the colon-free MAC as id_mac. With only a MAC, or with a phone id of
	 * "0", the MAC alone is used. A result that is empty or shorter than MIN_DEVICE_ID_LEN is
	 * replaced by a random UUID, which differs on each call. For example, a phone id of "0" with
	 * no MAC stays "0", which has length 1, so a UUID is returned.
	 */
	public static String getDeviceID(Context context) {
		Log.i("out", "========getDeviceId");
		String deviceId = null;
		// deviceId is still null here; the result arrives only through sPhoneDeviceId, read on the
		// next line.
		initPhoneDeviceID(context, deviceId);
		deviceId = sPhoneDeviceId;
		Log.i("out", "========getDeviceId=" + deviceId);
		String deviceIdStr = getMacAddress(context);
		if (!TextUtils.isEmpty(deviceIdStr)) {
			if (!TextUtils.isEmpty(deviceId) && !deviceId.equals("0")) {
				deviceId += "_" + deviceIdStr;
			} else {
				deviceId = deviceIdStr;
			}
		}
		if (TextUtils.isEmpty(deviceId) || deviceId.length() < MIN_DEVICE_ID_LEN) {
			deviceId = generateUUID();
		}
		return deviceId;
	}
}
