/*
 * Loads bitmaps from the assets graphics folder or from files, downsamples them for the screen,
 * keeps them in one LRU cache sized from the heap, and sets them scaled onto views and image
 * views. The cache and the screen size live in static fields. getBitmapById and getBitmapByFile
 * fill those fields on first use, and every display helper goes through those two methods. Loading
 * copies the asset out or checks the file, then calls decodeFile. decodeFile reads the bounds
 * first and then decodes a second time with a sample size. The view helpers either run at once or
 * wait for a global layout pass, so that the view's width and height are known.
 */
package com.fennolor.lib.utility;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

public class CtUtilityGraphics {
    
    static final String TAG = "CtUtilityGraphics";

    /**
     * Shared by asset and file loads: asset images are keyed by name, files by absolute path. It
     * is null until calculateRequiredWidthAndHeight runs, and that method also replaces it with a
     * fresh, empty cache.
     */
    private static LruCache<String, Bitmap> mMemoryCache;

    /**
     * Screen size in pixels. Zero means not yet measured, which makes the next getBitmap call
     * rebuild the cache and measure again.
     */
    static int mDeviceWidth = 0;

    static int mDeviceHeight = 0;

    /**
     * Reference screen size: decodeFile scales each image dimension by device size over these
     * values. For example, an 800-pixel-wide image on an 800-wide screen targets 800 * 800 / 1600
     * = 400 pixels before the memory factor.
     */
    static int mBaseWidth = 1600;

    static int mBaseHeight = 2560;

    static Integer defaultQuality = 100;

    /**
     * Set by setQuality to a value from 1 to 100, and reset to defaultQuality at each decodeFile
     * call.
     */
    private static AtomicInteger quality = new AtomicInteger(defaultQuality);

    /**
     * Shrink factor used by the default-scaling paths. It is 0.93 until
     * calculateRequiredWidthAndHeight recomputes it from the screen height.
     */
    static float magicRatio = (float) 0.93;
    
    static String graphics = "graphics";
    
    /**
     * Null until isTabletLayout first runs; after that the answer is kept in this static field.
     */
    static Boolean mTablet = null;

    /**
     * Builds a new memory cache and measures the default display. It is called only when the cache
     * or the screen size is missing.
     */
    private static void calculateRequiredWidthAndHeight(Context mActivity) {

        // Use an eighth of the maximum heap, in kilobytes, for the cache.
        final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;
        // Capacity and entry sizes are both in kilobytes. A 64 MB heap gives 65536 / 8 = 8192 KB
        // of capacity, and a bitmap under 1 KB counts as 0.
        mMemoryCache = new LruCache<String, Bitmap>(memClass) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                
                // The cache size will be measured in kilobytes rather than
                // number of items.
                if (Build.VERSION.SDK_INT >= 12) {
                    CtUtilityLogger.d(TAG, "Byte count final: "+value.getByteCount());
                    return value.getByteCount() / 1024;
                    
                } else {
                    CtUtilityLogger.d(TAG, "Byte count final: "+(value.getRowBytes() * value.getHeight()));
                    return (value.getRowBytes() * value.getHeight() / 1024);
                }

               
            }
        };

        WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
        // getSize needs API 13; older releases read the deprecated getWidth and getHeight.
        if (Build.VERSION.SDK_INT >= 13) {
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);
            mDeviceWidth = size.x;
            mDeviceHeight = size.y;
        } else {
            mDeviceWidth = wm.getDefaultDisplay().getWidth();
            mDeviceHeight = wm.getDefaultDisplay().getHeight();

        }

        // Calculates the magic ratio
        float angle = (mDeviceHeight - 800) / (float) 10000;
        // Both branches subtract the distance from 800. Height 1280 gives 0.93 - 0.048 = 0.882,
        // and height 600 gives 0.93 - 0.02 = 0.91.
        if (angle > 0)
            magicRatio = (float) 0.93 - angle;
        else
            magicRatio = (float) 0.93 + angle;

    }

    public static void setQuality(Integer qualityVal) {
        // Accepts 1 to 100 inclusive. Any other value throws RuntimeException and leaves the
        // stored quality unchanged.
        if (qualityVal < 1 || qualityVal > 100) {
            throw new RuntimeException("Quality value must be between 1 to 100");
        } else {
            quality.set(qualityVal);
        }
    }

    /**
     * Writes a PNG copy of srcImage to dstImage, downsampled by a power of two chosen from the
     * longest side.
     */
    public static void createScaledBitmapFromFile(Context context, File srcImage, File dstImage, int longestLen) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        FileInputStream fis = new FileInputStream(srcImage);
        BitmapFactory.decodeStream(fis, null, options);
        fis.close();

        double scale = 1;
        // The sample size is 2 raised to the rounded number of halvings from the longest side down
        // to longestLen. Going from 4000 to 1000 is 2 halvings, so the scale is 4. Going from 1400
        // to 1000 rounds to 0 halvings, so the output stays 1400. Images already within longestLen
        // keep scale 1.
        if (options.outHeight > longestLen || options.outWidth > longestLen) {
            scale = Math.pow(2, (int) Math.round(Math.log(longestLen / (double) Math.max(options.outHeight, options.outWidth))
                / Math.log(0.5)));
        }

        BitmapFactory.Options options2 = new BitmapFactory.Options();
        options2.inSampleSize = (int) scale;
        Bitmap scaledBitmap = BitmapFactory.decodeStream(new FileInputStream(srcImage), null, options2);

        // An existing destination is deleted first. Otherwise its parent folders are created so
        // that the output stream can open.
        if (dstImage.exists()) {
            dstImage.delete();
        } else {
            File dirFile = new File(dstImage.getParent());
            dirFile.mkdirs();
        }

        FileOutputStream out = new FileOutputStream(dstImage);
        try {
            // PNG is lossless, so the quality argument 100 does not change the output.
            scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * The cache exists only after getBitmapById or getBitmapByFile has run, so call this after one
     * of them.
     */
    public static void clearBitmapFromMemoryCache(String sName) {
        mMemoryCache.remove(sName);
    }

    /**
     * Returns the asset image named sName from the cache, loading and caching it on a miss. A
     * failed load returns null and is not cached, so the next call tries again.
     */
    public static Bitmap getBitmapById(String sName, Context context) {

        // Check if there is no cache then calculate the optimum size
        if (mMemoryCache == null || (mDeviceHeight == 0) || (mDeviceWidth == 0)) {
            // Calculates the width suitable to screen
            calculateRequiredWidthAndHeight(context);

        }

        // Check if we have that image in the cache
        if (mMemoryCache.get(sName) == null) {
            // we do not have and we add the image to the cache
            Bitmap bitmapImage = getBitmapFromAssets(sName, context);
            // LruCache does not accept null values, so failed loads are left out.
            if (bitmapImage != null)
                mMemoryCache.put(sName, bitmapImage);

            return bitmapImage;
        } else
            return mMemoryCache.get(sName);

    }

    /**
     * Same flow as getBitmapById, keyed by the file's absolute path. A missing path or a path that
     * is not a file returns null.
     */
    public static Bitmap getBitmapByFile(File f, Context context) {
        // Check if there is no cache then calculate the optimum size
        if (mMemoryCache == null || (mDeviceHeight == 0) || (mDeviceWidth == 0)) {
            // Calculates the width suitable to screen
            calculateRequiredWidthAndHeight(context);
            
        }

        // Check if we have that image in the cache
        if (mMemoryCache.get(f.getAbsolutePath()) == null) {
            // we do not have and we add the image to the cache
            Bitmap bitmapImage = getBitmapFromFile(f);
            if (bitmapImage != null)
                mMemoryCache.put(f.getAbsolutePath(), bitmapImage);

            return bitmapImage;
        } else
            return mMemoryCache.get(f.getAbsolutePath());
    }

    /**
     * Copies the named PNG from assets/graphics to the cache directory and decodes it.
     */
    private static Bitmap getBitmapFromAssets(String sName, Context context) {

        // The asset is copied to a temporary file in the cache directory because decodeFile takes
        // a File that it can reopen. The copy is deleted after decoding.
        String filename = sName + ".png";

        try {
            File theFile = new File(context.getCacheDir() + "/" + filename);
            CtUtilityFile.copyFileFromAssets(context, graphics+"/" + filename, theFile);
            Bitmap bmap = decodeFile(theFile);
            theFile.delete();

            return bmap;
        } catch (Exception ex) {
            // Any failure, whether from copying or decoding, is logged and turns into a null
            // result.
            CtUtilityLogger.e(TAG, "Error fetching image from assets/graphics. " + ex.getMessage());
            return null;
        }
    }

    private static Bitmap getBitmapFromFile(File f) {
        // Directories and missing paths return null without any attempt to decode.
        if (f.isFile()) {
            try {
                return decodeFile(f);
            } catch (Exception ex) {

                CtUtilityLogger.e(TAG, "Error fetching image: " + ex.getMessage());
                return null;
            }
        }

        return null;
    }

    /**
     * Decodes in two passes over the same stream. The first pass reads the bounds only; the second
     * decodes the pixels in RGB_565 at a power-of-two sample size chosen against a target scaled
     * to the screen.
     */
    private static Bitmap decodeFile(File filename) throws Exception {

        BufferedInputStream localBufferedInputStream = new BufferedInputStream(new FileInputStream(filename), 8192);

        int myWidth = 0;
        int myHeight = 0;
        BitmapFactory.Options options = new BitmapFactory.Options();

        // Decode image size only
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(localBufferedInputStream, null, options);

        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;

        // Check if bitmap returned has no size at all.
        if (imageWidth == -1 && imageHeight == -1) {
            return null;
        }

        // Calculate the limit width in which the image will have
        myWidth = (mDeviceWidth * imageWidth) / (mBaseWidth);
        myHeight = (mDeviceHeight * imageHeight) / (mBaseHeight);

        // Determine maximum limit of image before compressing it based on
        // available memory
        float qualityRatio = (int) ((float) defaultQuality * (Runtime.getRuntime().freeMemory() / Runtime.getRuntime()
            .maxMemory())) / 100.0F;

        // Make sure quality ratio is not 0
        if (qualityRatio <= 0) {
            // A ratio of 0 or less becomes 1. After the doubling below, that makes the target
            // twice the screen-scaled size.
            qualityRatio = 1;
        }

        // Make sure we have more memory margin
        qualityRatio = qualityRatio * 2;

        // Scale the target size by the quality ratio
        myHeight = (int) (myHeight * qualityRatio);
        myWidth = (int) (myWidth * qualityRatio);

        int scale = 1;
        quality.set(defaultQuality);

        // Example with a 500 x 400 target and a 4000 x 3000 image: three fifths of the size stays
        // at or above the target through 2000 x 1500, 1000 x 750 and 500 x 375. Then 300 < 500
        // stops the loop with scale 8. The checks against 1 stop the loop for tiny images.
        while (true) {
            // Halve the image until it is no longer at least 5/3 of the
            // target size in both dimensions.
            if (((float) (imageWidth * 3 / 5) < myWidth) || ((float) (imageHeight * 3 / 5) < myHeight)
                || imageWidth <= 1 || imageHeight <= 1)
                break;

            imageWidth /= 2;
            imageHeight /= 2;
            scale *= 2;
        }

        try {

            // The bounds pass consumed the stream. reset rewinds it, and if rewinding fails the
            // file is reopened, so the second pass starts from the beginning.
            localBufferedInputStream.reset();
        } catch (Exception e) {
            CtUtilityLogger.e(TAG, e.getMessage());
            localBufferedInputStream.close();
            localBufferedInputStream = new BufferedInputStream(new FileInputStream(filename), 8192);
        }

        // Now, simply decode it for real!
        BitmapFactory.Options options2 = new BitmapFactory.Options();
        // RGB_565 uses 2 bytes per pixel, half of ARGB_8888, and has no alpha channel.
        options2.inPreferredConfig = Bitmap.Config.RGB_565;
        options2.inSampleSize = scale;
        options2.inJustDecodeBounds = false;
        options2.inDither = true;
        options2.inPurgeable = true;
        options2.inInputShareable = true;

        Bitmap drawable = BitmapFactory.decodeStream(localBufferedInputStream, null, options2);
        localBufferedInputStream.close();

        return drawable;

    }

    /**
     * Converts width and height from dp to pixels, then on each global layout stretches the image
     * to that size times magicRatio. For example, 100 dp at density 2 is 200 px, which becomes 176
     * with ratio 0.882. The listener is never removed.
     */
    public static void setBackgroundImageByWidthHeightDP(final String id, final Context context, final View v, final int width,
        final int height, final Integer gravity) {

        final int newWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, context.getResources()
            .getDisplayMetrics());
        final int newHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, context.getResources()
            .getDisplayMetrics());

        ViewTreeObserver vto = v.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Get the bitmap from cache
                Bitmap orig = getBitmapById(id, context);

                // Resize it
                Bitmap resizeImage = Bitmap.createScaledBitmap(orig, (int) (newWidth * magicRatio), (int) (newHeight * magicRatio), true);
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(), resizeImage);
                if (gravity != null)
                    drawable.setGravity(gravity);

                setBackgroundDrawable(v, drawable);

            }

        });

    }

    /*
     * This method is just an interface that makes sure that the height and width attributes are set first before the set image resizing
     * calculation are computed.
     */
    public static void setBackgroundImage(final String id, final Context context, final View v, final Integer gravity, final ScaleType type) {

        // The listener stays registered, so the background is rebuilt on every global layout from
        // the view's current size.
        ViewTreeObserver vto = v.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                setBackgroundImageImmediate(id, context, v, gravity, type);
            }

        });

    }

    /**
     * Sets the view background from the cached image, scaled to the view.
     * 
     * @param id
     *            the image name
     * @param context
     *            the context
     * @param v
     *            the view
     * @param gravity
     *            the gravity
     * @param type
     *            the scale type
     */

    public static void setBackgroundImageImmediate(String id, Context context, View v, Integer gravity, ScaleType type) {

        // Container Size or the targeted width and height
        int iBWidth = v.getWidth();
        int iBHeight = v.getHeight();

        // Stays null when no branch matches, such as a scale type other than FIT_XY or FIT_CENTER,
        // or a view with no size. In that case the image is set unscaled.
        Bitmap resizeImage = null;

        if (type != null) {
            // FIT_XY stretches the image to both sides and needs both sizes known. FIT_CENTER
            // handles only the case where one side is missing, and scales the other side to keep
            // the aspect ratio.
            if (iBWidth > 0 && iBHeight > 0 && type.equals(ScaleType.FIT_XY)) {


                // Get the bitmap from cache
                Bitmap orig = getBitmapById(id, context);

                // Resize it
                resizeImage = Bitmap.createScaledBitmap(orig, iBWidth, iBHeight, true);
               
            } else if (iBWidth <= 0 && iBHeight > 0 && type.equals(ScaleType.FIT_CENTER)) {


                Bitmap orig = getBitmapById(id, context);

                // The width follows the height ratio: a 300 x 600 image in a 400-high view becomes
                // 200 x 400.
                int adjustWidth = (int) (orig.getWidth() * ((float) iBHeight / orig.getHeight()));

                resizeImage = Bitmap.createScaledBitmap(orig, adjustWidth, iBHeight, true);

               
            } else if (iBWidth > 0 && iBHeight <= 0 && type.equals(ScaleType.FIT_CENTER)) {

                Bitmap orig = getBitmapById(id, context);

                int adjustHeight = (int) (orig.getHeight() * ((float) iBWidth / orig.getWidth()));

                // Resize it
                resizeImage = Bitmap.createScaledBitmap(orig, iBWidth, adjustHeight, true);

            }

        } else {
            // This block is for the default size

            if (iBWidth > 0) {

                // Default scaling: the image width becomes the view width times magicRatio, and
                // the height follows the aspect ratio.
                resizeImage = getResizedBitmap(getBitmapById(id, context), (int) (iBWidth * magicRatio));
                
            } else if (iBHeight > 0) {

                Bitmap templateBMP = getBitmapById(id, context);

                int newHeight = (int) (iBHeight * magicRatio);

                // With only a height known, the width is scaled by newHeight over the image
                // height, so getResizedBitmap lands on that height. A 300 x 600 image in a
                // 500-high view with ratio 0.9 gives 225 x 450.
                float ratio = calculateWidthRatio(templateBMP.getHeight(), newHeight);

                resizeImage = getResizedBitmap(templateBMP, (int) (templateBMP.getWidth() * ratio));


            }

        }

        // Fall back to the unscaled image
        if (resizeImage == null) {
            resizeImage = getBitmapById(id, context);

        }

        android.graphics.drawable.BitmapDrawable texture = new android.graphics.drawable.BitmapDrawable(context.getResources(), resizeImage);
        if (gravity != null)
            texture.setGravity(gravity);

        setBackgroundDrawable(v, texture);

    }

    /**
     * Scales bm to newWidth while keeping its aspect ratio. scaleHeight reduces to newWidth /
     * width, so both factors match: 400 x 200 scaled to 100 uses 0.25 on each axis and gives 100 x
     * 50.
     */
    private static Bitmap getResizedBitmap(Bitmap bm, int newWidth) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float aspecratio = ((float) width) / height;
        float scaleHeight = (((float) newWidth) / aspecratio) / height;

        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
        return resizedBitmap;
    }

    /**
     * Sets the image view image once the view has been laid out.
     * 
     * @param id
     *            the image name
     * @param context
     *            the context
     * @param iView
     *            the image view
     * @param type
     *            the scale type
     */
    public static void setImageViewImage(final String id, final Context context, final ImageView iView, final ScaleType type) {

        ViewTreeObserver vto = iView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself before setting the image, so the image is set once,
                // on the first layout pass.
                iView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                setImageViewImageImmediate(id, context, iView, type);
            }

        });
    }

    /**
     * Both overloads fetch through the cache and pass the bitmap, or null, to
     * setImageViewImageImmediateUI.
     */
    public static void setImageViewImageImmediate(String id, Context context, ImageView iView, ScaleType type) {

            setImageViewImageImmediateUI(getBitmapById(id, context), context, iView, type);

    }

    public static void setImageViewImageImmediate(File f, Context context, ImageView iView, ScaleType type) {
     

            setImageViewImageImmediateUI(getBitmapByFile(f, context), context, iView, type);

    }

    /**
     * Scales the bitmap to the image view and sets it; a null bitmap clears the view's image.
     */
    private static void setImageViewImageImmediateUI(Bitmap resizeImage, Context context, ImageView iView, ScaleType type) {

        if (resizeImage == null) {
            iView.setImageDrawable(null);
            return;
        }

        if (type != null) {

            // Container Size or the targeted width and height
            int iBWidth = iView.getWidth();
            int iBHeight = iView.getHeight();

            // Follows the same scale-type rules as setBackgroundImageImmediate. Any other type or
            // size combination keeps the bitmap as loaded.
            if (iBWidth > 0 && iBHeight > 0 && type.equals(ScaleType.FIT_XY)) {

                resizeImage = Bitmap.createScaledBitmap(resizeImage, iBWidth, iBHeight, true);
                
            } else if (iBWidth <= 0 && iBHeight > 0 && type.equals(ScaleType.FIT_CENTER)) {

                int adjustWidth = (int) (resizeImage.getWidth() * ((float) iBHeight / resizeImage.getHeight()));

                resizeImage = Bitmap.createScaledBitmap(resizeImage, adjustWidth, iBHeight, true);

            } else if (iBWidth > 0 && iBHeight <= 0 && type.equals(ScaleType.FIT_CENTER)) {

                int adjustHeight = (int) (resizeImage.getHeight() * ((float) iBWidth / resizeImage.getWidth()));

                // Resize it
                resizeImage = Bitmap.createScaledBitmap(resizeImage, iBWidth, adjustHeight, true);

            } else if (type.equals(ScaleType.MATRIX)) {

                int newWidth = resizeImage.getWidth();
                int newHeight = resizeImage.getHeight();
                iView.setMaxWidth(newWidth);
                iView.setMaxHeight(newHeight);
                ViewGroup.LayoutParams layoutParams = iView.getLayoutParams();
                layoutParams.width = newWidth;
                layoutParams.height = newHeight;
                iView.setLayoutParams(layoutParams);
            }
            
        } else { // This block is for the default scaling

            // Container Size or the targeted width and height
            int iBWidth = iView.getWidth();
            int iBHeight = iView.getHeight();

            if (iBWidth > 0) {

                // newHeight holds the target width here. A view width of 1000 with ratio 0.9 gives
                // 900, and a 600 x 300 bitmap scales by 1.5 to 900 x 450.
                int newHeight = (int) (iBWidth * magicRatio);

                float ratio = calculateWidthRatio(resizeImage.getWidth(), newHeight);

                resizeImage = Bitmap.createScaledBitmap(resizeImage, newHeight, (int) (resizeImage.getHeight() * ratio), true);

            } else if (iBHeight > 0) {

                // Height-only case: the height becomes the view height times magicRatio, and the
                // width scales by the same factor.
                int newHeight = (int) (iBHeight * magicRatio);

                float ratio = calculateWidthRatio(resizeImage.getHeight(), newHeight);

                resizeImage = Bitmap.createScaledBitmap(resizeImage, (int) (resizeImage.getWidth() * ratio), newHeight, true);

            } else {

                // With no view size at all, the view is sized to the bitmap instead.
                int newWidth = resizeImage.getWidth();
                int newHeight = resizeImage.getHeight();
                iView.setMaxWidth(newWidth);
                iView.setMaxHeight(newHeight);
                ViewGroup.LayoutParams layoutParams = iView.getLayoutParams();
                layoutParams.width = newWidth;
                layoutParams.height = newHeight;
                iView.setLayoutParams(layoutParams);

            }

        }

        BitmapDrawable night_texture = new BitmapDrawable(context.getResources(), resizeImage);
        iView.setImageDrawable(night_texture);
    }
    

    
    /**
     * API 16 replaced setBackgroundDrawable with setBackground. Each call goes to the method that
     * the running release supports.
     */
    @SuppressWarnings("deprecation")
    public static void setBackgroundDrawable(View v, Drawable d) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackgroundDrawableSDK16(v, d);
        } else {
            setBackgroundDrawableDeprecated(v, d);
        }
    }

    /**
     * Kept in its own method under TargetApi so that the API 16 call is reached only on API 16 and
     * later.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void setBackgroundDrawableSDK16(View v, Drawable d) {
        v.setBackground(d);
    }

    private static void setBackgroundDrawableDeprecated(View v, Drawable d) {
        v.setBackgroundDrawable(d);
    }
    

    /**
     * Decided once by CtUtilitySystemCheck.isTabletDimension from the default display's metrics
     * and cached in mTablet. Later calls ignore the context.
     */
    public static boolean isTabletLayout(Context context) {

        if (mTablet == null) {

            DisplayMetrics dm = new DisplayMetrics();
            WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            manager.getDefaultDisplay().getMetrics(dm);
            mTablet = CtUtilitySystemCheck.isTabletDimension(dm);
        }

        return mTablet;
    }

    /**
     * Returns newHeight / currentHeight as a float. A current size of 0 gives infinity, or NaN
     * when both are 0.
     */
    public static float calculateHeightRatio(int currentHeight, int newHeight) {
        return (float) newHeight / currentHeight;
    }

    /**
     * Same float division as calculateHeightRatio; for example, 600 to 900 gives 1.5.
     */
    public static float calculateWidthRatio(int currentWidth, int newWidth) {

        return (float) newWidth / currentWidth;

    }

    

}
