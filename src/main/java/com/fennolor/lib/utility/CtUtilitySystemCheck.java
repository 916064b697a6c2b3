/*
 * Answers device and screen questions from static build properties, display metrics and the
 * package manager, and keeps no state between calls. Device checks compare Build.MODEL,
 * Build.PRODUCT, Build.MANUFACTURER or Build.BRAND with fixed strings, and most of them first pass
 * the values they read to CtUtilityLogger.i. Screen helpers turn DisplayMetrics into inches
 * (pixels over dpi) or dp (pixels over density), and the scale and tablet checks build on those.
 * The build-time helpers read the timestamp stored for the classes.dex entry inside the installed
 * package file.
 */
package com.fennolor.lib.utility;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import java.text.SimpleDateFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class CtUtilitySystemCheck 
{
	private static final String TAG = "CtUtilitySystemCheck";
	
	/**
	 * Tablet thresholds in dp: the longer screen edge must reach 640 and the shorter edge 480,
	 * whichever orientation the metrics report.
	 */
	public static final int MIN_LONG_EDGE_DP_TABLET = 640;
	public static final int MIN_SHORT_EDGE_DP_TABLET = 480;
	
	public static boolean isZiiO()
	{
		CtUtilityLogger.i(TAG, "Product:" + Build.PRODUCT);
		CtUtilityLogger.i(TAG, "Model:" + Build.MODEL);
		
		// True when the model or the product equals any listed name, ignoring case; the product
		// and model names differ for the last device.
		if(Build.MODEL.equalsIgnoreCase("ZiiO7") || Build.MODEL.equalsIgnoreCase("ZiiO10")
				|| Build.PRODUCT.equalsIgnoreCase("ZiiO7") || Build.PRODUCT.equalsIgnoreCase("ZiiO10")
				|| Build.PRODUCT.equalsIgnoreCase("zii_shenbi") || Build.MODEL.equalsIgnoreCase("ZiiO Shenbi"))
			return true;
		else
			return false;
	}
	
	public static boolean isZenTouch2()
	{
		CtUtilityLogger.i(TAG, "Product:" + Build.PRODUCT);
		CtUtilityLogger.i(TAG, "Model:" + Build.MODEL);
		
		if(Build.MODEL.equalsIgnoreCase("earlgrey") || Build.PRODUCT.equalsIgnoreCase("earlgrey") 
				|| Build.MODEL.equalsIgnoreCase("maple") || Build.PRODUCT.equalsIgnoreCase("maple"))
			return true;
		else
			return false;
	}
	
	public static boolean isHongmi()
	{
		CtUtilityLogger.i(TAG, "Manufacturer:" + Build.MANUFACTURER);
		CtUtilityLogger.i(TAG, "Product:" + Build.PRODUCT);
		CtUtilityLogger.i(TAG, "Model:" + Build.MODEL);
	
		// Both parts must hold: the manufacturer must match, and then either the model or the
		// product must equal the same number string.
		if(Build.MANUFACTURER.equalsIgnoreCase("Xiaomi") && 
				(Build.MODEL.equalsIgnoreCase("2013023") || Build.PRODUCT.equalsIgnoreCase("2013023")))
			return true;
		else
			return false;
	}
	
	public static boolean isProblemRFCommConnectBuild()
	{
		CtUtilityLogger.i(TAG, "SDK:" + Build.VERSION.SDK_INT);
		
		// True for API level 10 and lower.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
			return true;
		else
			return false;
	}
	
	public static boolean isCreativeAndroid()
	{
		CtUtilityLogger.i(TAG, "Manufacturer:" + Build.MANUFACTURER);
		
		// startsWith is case-sensitive, so only the capitalised and the all-lowercase form of each
		// prefix match; an all-uppercase manufacturer would not.
		if(Build.MANUFACTURER.startsWith("Creative") 
				|| Build.MANUFACTURER.startsWith("creative")
				|| Build.MANUFACTURER.startsWith("Zii")
				|| Build.MANUFACTURER.startsWith("zii"))
			return true;
		else
			return false;
	}
	
	public static double getPhysicalScreenSize(DisplayMetrics dm)
	{
		float width = dm.widthPixels / dm.xdpi;
		float height = dm.heightPixels / dm.ydpi;
		// Diagonal in inches by Pythagoras; e.g. 1080x1920 px at 480 dpi on both axes gives 2.25
		// and 4.0 in, so sqrt(5.0625 + 16) ≈ 4.59.
		double screenSize = Math.sqrt(Math.pow(width, 2) + Math.pow(height, 2));

		return screenSize;
	}

	public static float getWidthPhysical(DisplayMetrics dm)
	{
		return dm.widthPixels / dm.xdpi;
	}	
	
	public static float getScaleComparedto2InchWidthPhone(DisplayMetrics dm)
	{
		double physical_width = getWidthPhysical(dm);
		
		// Width relative to a 2-inch reference; e.g. 720 px at 320 xdpi is 2.25 in, giving 1.125.
		float scale = (float) (physical_width / 2);
		// Non-tablet screens are capped at 1, so only tablet-sized screens scale above the
		// reference; a tablet 6 in wide keeps 3.0.
		if(!isTabletDimension(dm))
			if(scale > 1)
				scale = 1;
		
		// Very narrow screens shrink further; 1.6 in first gives 0.8, then 0.64.
		if(physical_width < 1.8f)
			scale *= 0.8;
		
		return scale;
	}

	public static float getHeightPhysical(DisplayMetrics dm)
	{
		return dm.heightPixels / dm.ydpi;
	}

	public static float getWidthDp(DisplayMetrics dm)
	{
		return dm.widthPixels / dm.density;
	}
	
	public static float getHeightDp(DisplayMetrics dm)
	{
		return dm.heightPixels / dm.density;
	}

	public static boolean isTabletDimension(DisplayMetrics dm)
	{
		float dpW = getWidthDp(dm);
		float dpH = getHeightDp(dm);
		
		// The longer edge is found first so the check holds in portrait and landscape; e.g.
		// 1280x800 px at density 2 is 640x400 dp and fails because 400 is under 480, while density
		// 1 gives 1280x800 dp and passes.
		if(dpW > dpH)
		{
			if(dpW >= MIN_LONG_EDGE_DP_TABLET && dpH >= MIN_SHORT_EDGE_DP_TABLET)
				return true;
		}
		else
		{
			if(dpH >= MIN_LONG_EDGE_DP_TABLET && dpW >= MIN_SHORT_EDGE_DP_TABLET)
				return true;
		}
		
		return false;
	}
	
	public static boolean hasProblemWithMDSSlider()
	{
		// True only for the two exact brand and model pairs listed, ignoring case.
		if((Build.BRAND.equalsIgnoreCase("samsung") && Build.MODEL.equalsIgnoreCase("GT-P1000"))
			|| (Build.BRAND.equalsIgnoreCase("moto") && Build.MODEL.equalsIgnoreCase("MB860")))
				return true;
		else
			return false;
	}
	
	public static boolean isAppInstalled(Context context, String packageName)
	{
		PackageManager pm = context.getPackageManager();
		boolean installed = false;
		try 
		{
			// Only whether the lookup succeeds matters; the returned info is discarded, and
			// NameNotFoundException signals that the package is absent.
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			installed = true;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			installed = false;
		}
		return installed;
	}
	
	public static long getAppBuildTime(Context context)
	{
		long time = 0;
		
		try 
		{
			// sourceDir is the path of the installed package archive; the time of its classes.dex
			// entry is taken as the build time.
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
			ZipFile zf = new ZipFile(ai.sourceDir);
			ZipEntry ze = zf.getEntry("classes.dex");
			// Any failure, including a missing entry that leaves ze null, lands in the catch and
			// leaves time at 0.
			time = ze.getTime();
			zf.close();
		}
		catch (Exception e) 
		{
			
		}
		
		return time;
	}
	
	public static String getAppBuildTimeString(Context context)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setLenient(false);
	    // The millisecond value is formatted in the default time zone, so a 0 from getAppBuildTime
	    // prints the epoch instant in local time.
	    return sdf.format(getAppBuildTime(context));
	}
}
