/*
 * Static helpers shared by the views: Joda-Time date formatting with a pattern taken from string
 * resources, null-tolerant equality, dp-to-pixel conversion and whole days since installation.
 */
package com.drabedex.whatstat.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import com.drabedex.whatstat.R;

import org.joda.time.DateTime;

public class util {
	public static String getDateString(final long Timestamp, final Context context){
		return getDateString(Timestamp, Timestamp, context);
	}
	
	public static String getDateString(final long Timestamp, final long CompareTimestamp, final Context context){
		DateTime Date = new DateTime(Timestamp);
		DateTime CompareDate = new DateTime(CompareTimestamp);
		DateTime Today = new DateTime();
		String formatter;
		// LongDate is used when the date's year differs from the current year or from the compare
		// date's year; the one-argument overload compares the date with itself, so there only the
		// current year decides.
		if(Today.getYear() != Date.getYear() || CompareDate.getYear() != Date.getYear()) formatter = context.getResources().getString(R.string.LongDate);
		else formatter = context.getResources().getString(R.string.MiddleDate);
		return Date.toString(formatter);
	}
	
	public static boolean isEqual(final Object e1, final Object e2){
		if(e1 == null && e2 == null) return true;
		// XOR is true when exactly one side is null, so equals is only reached with a non-null e1.
		if(e1 == null ^  e2 == null) return false;
		return e1.equals(e2);
	}
	
	public static int convertDpToPixel(float dp, final Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    // 160 dpi is Android's baseline density; e.g. 50 dp at 320 dpi gives 100 px, and the int
	    // cast truncates any fraction.
	    float px = dp * (metrics.densityDpi / 160f);
	    return (int) px;
	}
	
	public static float convertDpToPixelFloat(float dp, final Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float px = dp * (metrics.densityDpi / 160f);
	    return px;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static int getDaysInstalled(Context context){
		int days = -1;
		try {
			// firstInstallTime is only read above FROYO; older devices and an unknown package both
			// return -1.
			if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO) {
				PackageInfo packageInfo= context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				// 86400 * 1000 is milliseconds per day, and integer division rounds down, so 36
				// hours gives 1.
				days = (int) ((System.currentTimeMillis() - packageInfo.firstInstallTime) / (86400 * 1000));
			}
		} catch (PackageManager.NameNotFoundException e) {
			
		}
		return days;
	}
}
