/*
 * Decodes a drawable resource off the main thread, downsampled to about a requested size, and
 * shows it in an ImageView. loadBitmap checks the view's current placeholder: a task for the same
 * resource is left running, while a task for another resource is cancelled. The new task is then
 * tied to the view through an AsyncDrawable placeholder. The task holds the view, and the
 * placeholder holds the task, only through weak references. So onPostExecute sets the decoded
 * bitmap only when the view's placeholder still points to this task.
 */
package com.fennolor.lib.utility;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
	/**
	 * Assigned only in doInBackground, so a task that has not started yet reports 0 to
	 * cancelPotentialWork.
	 */
	private int mResId = 0;
	private int mReqWidth = 0;
	private int mReqHeight = 0;

	private static final String TAG = "BitmapWorkerTask";
	private final WeakReference<ImageView> mImageViewReference;
	private final WeakReference<Resources> mResource;
	/**
	 * -1 means no image level is applied after the image is set.
	 */
	private int mImageLevel = -1;

	BitmapWorkerTask(ImageView image, Resources resource) {
		// Use a WeakReference to ensure the ImageView can be garbage collected
		mImageViewReference = new WeakReference<ImageView>(image);
		mResource = new WeakReference<Resources>(resource);
	}

	// Decode image in background.
	@Override
	protected Bitmap doInBackground(Integer... params) {
		Resources resources = mResource.get();
		ImageView imageView = mImageViewReference.get();
		// If the view or resources have been garbage collected, nothing is decoded.
		if (null == imageView || null == resources) {
			return null;
		}

		// The order resId, width, height, level must match the execute call in loadBitmap.
		mResId = params[0];
		mReqWidth = params[1];
		mReqHeight = params[2];
		mImageLevel = params[3];

		CtUtilityLogger.d(TAG, "doInBackground() - ImageView ID:" + imageView.getId() + " ResId:" + mResId + " w:" + mReqWidth + " h:" + mReqHeight);
		return decodeSampledBitmapFromResource(resources, mResId, mReqWidth, mReqHeight);
	}

	// Once complete, see if ImageView is still around and set bitmap.
	@Override
	protected void onPostExecute(Bitmap bitmap) {
		CtUtilityLogger.d(TAG, "onPostExecute() - bitmap:" + bitmap);

		if (isCancelled()) {
			bitmap = null;
			CtUtilityLogger.d(TAG, "onPostExecute() - cancelled");
		}

		if (mImageViewReference != null) {
			ImageView imageView = mImageViewReference.get();
			if (null != imageView ) {
				// A null bitmap instead loads the resource at full size directly, without checking
				// which task owns the view.
				if (null != bitmap) {
					BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
					// Only the task the view's placeholder still refers to may set the bitmap, so
					// an older finished task cannot overwrite a newer request.
					if (this == bitmapWorkerTask) {
						CtUtilityLogger.d(TAG, "setImageBitmap()");
						imageView.setImageBitmap(bitmap);
						if (mImageLevel >= 0)
							imageView.setImageLevel(mImageLevel);
					}
				} else {
					imageView.setImageResource(getResId());
					if (mImageLevel >= 0)
						imageView.setImageLevel(mImageLevel);
				}
			}
		}
	}

	// Get resource ID.
	int getResId() {
		return mResId;
	}

	// Load bitmap and associate bitmap in background.
 	public static void loadBitmap(int resId, ImageView imageView, int reqWidth, int reqHeight) {
		// Level -1 leaves the view's image level untouched.
		loadBitmap(resId, imageView, reqWidth, reqHeight,-1);
	}

 	// Load bitmap and associate bitmap in background.
	public static void loadBitmap(int resId, ImageView imageView, int reqWidth, int reqHeight , int level) {
		CtUtilityLogger.d(TAG, "loadBitmap()");

		if (cancelPotentialWork(resId, imageView)) {
			// The placeholder must be set before execute, so later calls can find this task
			// through getBitmapWorkerTask.
			final BitmapWorkerTask task = new BitmapWorkerTask(imageView, imageView.getResources());
			final AsyncDrawable asyncDrawable = new AsyncDrawable(imageView.getResources(), task);

			imageView.setImageDrawable(asyncDrawable);
			task.execute(resId, reqWidth, reqHeight, level);
		}
	}

	// Get BitmapWorkerTask object from an ImageView.
	static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (null != imageView) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	// Decode bitmap from resource.
	static Bitmap decodeSampledBitmapFromResource(Resources resources, int resId, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode reads only outWidth and outHeight, without allocating pixels; the
		// second decode uses the computed sample size.
		options.inJustDecodeBounds = true;
		options.inPurgeable = true;
		// With inJustDecodeBounds set, only the bounds are decoded, filling outWidth and outHeight.
		BitmapFactory.decodeResource(resources, resId, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(resources, resId, options);
	}

	// Calculate a inSampleSize.
	static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// WRAP_CONTENT is replaced by the image's own size, and the smaller of the rounded ratios
		// is used. For a 2000x1000 image and a 500x500 request, ratios 4 and 2 give 2. The
		// platform decoder rounds the sample size down to a power of two.
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (reqHeight == ViewGroup.LayoutParams.WRAP_CONTENT) {
			reqHeight = height;
		}

		if (reqWidth == ViewGroup.LayoutParams.WRAP_CONTENT) {
			reqWidth = width;
		}

		if (height > reqHeight || width > reqWidth) {
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			inSampleSize = (heightRatio < widthRatio) ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}

	/**
	 * Returns true when a new task should be started.
	 */
	private static boolean cancelPotentialWork(int resId, ImageView imageView) {
		final BitmapWorkerTask task = getBitmapWorkerTask(imageView);
		int bitmapData = 0;

		CtUtilityLogger.d(TAG, "cancelPotentialWork() - ResId:" + resId);

		if (null != task) {
			bitmapData = task.getResId();
			CtUtilityLogger.d(TAG, "cancelPotentialWork() - bitmapData:" + bitmapData);
			if (bitmapData != resId) {
				CtUtilityLogger.d(TAG, "cancelPotentialWork() - cancel");
				task.cancel(true);
			} else {
				// The same work is already in progress.
				CtUtilityLogger.d(TAG, "cancelPotentialWork() - same work");
				return false;
			}
		}

		// No task associated with the ImageView, or an existing task was
		// cancelled.
		return true;
	}

	// *******************************************************************************
	// class AsyncDrawable
	// *******************************************************************************
	static class AsyncDrawable extends BitmapDrawable {
		/**
		 * Weak, so the placeholder does not keep a finished or cancelled task alive; once
		 * collected, the view reports no task.
		 */
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		AsyncDrawable(Resources res, BitmapWorkerTask bitmapWorkerTask) {
			super(res);
			bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}
}
