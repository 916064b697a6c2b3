package com.fennolor.central.x7;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityNetwork;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Process-wide image source for device pictures: memory cache of weak references first, then files
 * under the app's files directory, then a bundled default while a download runs in the background.
 */
public class DeviceImageManager {

	// Singleton support
	private static DeviceImageManager theInstance;

	private static final String IMAGE_TYPE_MOBILE = "AndroidPhone";
	private static final String IMAGE_TYPE_TABLET = "Tablet";
	private static final String DEFAULT_IMAGE = "Pic_Default.png";

	/**
	 * Guards both m_cache and m_callbacks; every read or write of either map goes through this
	 * lock.
	 */
	private final Object m_lock = new Object();    // A completely unique new object
    private HashMap<String, WeakReference<Drawable>> m_cache;
    private HashMap<String, List<DeviceImageManagerCallback>> m_callbacks;
    private static Context m_Context;

	/**
	 * Only the first call's context is used; later contexts are ignored.
	 */
	public synchronized static DeviceImageManager instance(Context context) {

		if (theInstance == null) {
			theInstance = new DeviceImageManager(context);
		}

		return theInstance;
	}

    /**
     * Constructor.
     */
    private DeviceImageManager(Context context) {
    	// Keeps the application context so an Activity passed in is not held for the life of the
    	// singleton.
    	m_Context = context.getApplicationContext();
        m_cache = new HashMap<String, WeakReference<Drawable>>();
        m_callbacks = new HashMap<String, List<DeviceImageManagerCallback>>();
    }

	/**
	 * Do a md5 hash on a string.
	 * @param string Something to do a md5 hash on!
	 * @return Md5 hash
	 */
    private String getHash(String string) {
		// If MD5 is unavailable the raw string becomes both the cache key and the file name.
		String md5Hash = string;

		try {

			MessageDigest digest = MessageDigest.getInstance("MD5");
	        digest.update(string.getBytes());
	        // BigInteger is signed and drops leading zeros, so the hex text can start with "-" and
	        // be shorter than 32 characters; it stays stable for the same input, which is all the
	        // key needs.
	        md5Hash = new BigInteger(digest.digest()).toString(16);

		} catch (NoSuchAlgorithmException e) {
			// Fall back to the unhashed string
		}

		return md5Hash;
	}

	/**
	 * Determine the appropriate asset path to use based on the image type.
	 * @param imageType The type of image requested.
	 * @return The assets path to use based on type.
	 */
	private String getImageTypePath( ImageType imageType ) {

		// An unknown type yields "/" and the default asset path becomes "/Pic_Default.png".
		String path = "/";
		switch ( imageType )
		{
			case Tablet:
				path = "device_images/";
				break;
			case Mobile:
				path = "device_images_small/";
				break;
			default:
				CtUtilityLogger.i(getClass().getName(), "getImageTypePath() - Unknown image type");
				break;
		}

		return path;
	}

	/**
	 * Return a drawable which has been cached by a WeakReference.
	 * @param hash hash key to the cache store.
	 * @return the drawable loaded in memory.
	 */
	private Drawable drawableFromCache( String hash ) {

		Drawable drawable = null;

		synchronized ( m_lock ) {

			if ( m_cache.containsKey( hash ) ) {
				WeakReference<Drawable> weakReference = m_cache.get( hash );
				if ( weakReference != null ) {

					drawable = weakReference.get();
					if ( drawable == null ) {
						// Drop entries whose drawable has been garbage collected
						m_cache.remove( hash );
					} else
						CtUtilityLogger.i(getClass().getName(), "drawablefromCache()");
				}
			}

		}

		return drawable;
	}

	/**
	 * Return a drawable saved in memory storage.
	 * Can cause I/O retrieval, so minimise usage to only once.
	 * @param hash path filename of the drawable saved in storage.
	 * @return the drawable loaded in memory.
	 */
	private Drawable drawableFromStorage( String hash ) {

		Drawable drawable = null;

		try {

			File imageFile = new File( m_Context.getFilesDir(), hash );
			if ( imageFile.exists() ) {

				CtUtilityLogger.i(getClass().getName(), "drawableFromStorage() - path: " +
						imageFile.getAbsolutePath());
				drawable = Drawable.createFromPath( imageFile.getAbsolutePath() );
			}

			synchronized ( m_lock )  {
				if ( drawable != null )
					m_cache.put( hash, new WeakReference<Drawable>( drawable ));
			}
		} catch (Exception e) {
			CtUtilityLogger.e(getClass().getName(), "drawableFromStorage() - error: " +
					e.getMessage());
		}

		return drawable;
	}

	/**
	 * Return a default drawable from asset package.
	 * @param imageType Type of image to use.
	 * @param hash hash key to store the drawable into cache.
	 * @return the drawable loaded in memory.
	 */
	private Drawable drawableDefault( ImageType imageType, String hash ) {

		Drawable drawable = null;

		try {

			String path = getImageTypePath( imageType ) + DEFAULT_IMAGE;

			CtUtilityLogger.i(getClass().getName(), "drawableDefault() - path: " + path);
			drawable = new BitmapDrawable( m_Context.getResources(),
					m_Context.getAssets().open( path ) );

		} catch (IOException e) {
			CtUtilityLogger.e(getClass().getName(), "drawableDefault() - error: Exception when accessing asset" );
			return drawable;
		}

		// The default is cached only when online, where a download is expected to replace it;
		// offline, every call misses the cache and retries storage and the download.
		if ( CtUtilityNetwork.isInternetConnected( m_Context ) )	{

			synchronized ( m_lock )	{
				m_cache.put( hash, new WeakReference<Drawable>( drawable ));
			}
		}

		return drawable;
	}

	/**
	 * Downloads image from the network into storage.
	 * @param url full URL to download image.
	 * @param fileName filename to store into storage.
	 * @return downloaded drawable.
	 */
	private Drawable downloadImageSync( String url, String fileName ) {

		Drawable drawable = null;
		try {
			
			if ( CtUtilityNetwork.isInternetConnected(m_Context) ) {
			
				File imageFile = new File( m_Context.getFilesDir(), fileName );
				if ( ! imageFile.exists() ) {
	
					CtUtilityLogger.i(getClass().getName(), "downloadImageSync() - url: " + url);
	
					InputStream inputStream = new URL(url).openConnection().getInputStream();
					// If another writer created the file first, this stream is not copied and the
					// existing file is decoded instead.
					if ( imageFile.createNewFile() ) {
						FileOutputStream fileOutputStream = new FileOutputStream( imageFile );
	
						try {
						int bytesRead = 0;
						byte[] buffer = new byte[256];
						// Copies in 256-byte chunks until read returns -1 at end of stream.
						while ((bytesRead = inputStream.read(buffer)) > 0)
							fileOutputStream.write( buffer, 0, bytesRead );
	
						fileOutputStream.flush();
						} catch ( IOException e ) {
							imageFile.delete();
							throw e;
						} finally {
							fileOutputStream.close();
						}
					}
				}
	
				if ( imageFile.exists() ) {
					CtUtilityLogger.i(getClass().getName(), "downloadImageSync() - path: " +
							imageFile.getAbsolutePath());
					drawable = Drawable.createFromPath( imageFile.getAbsolutePath() );
				}
				
				synchronized ( m_lock ) {
					if ( drawable != null )
						m_cache.put( fileName, new WeakReference<Drawable>( drawable ));
				}
			} else
				CtUtilityLogger.i(getClass().getName(), "downloadImageSync() - No internet connection");

		} catch (Exception e) {
			CtUtilityLogger.e(getClass().getName(), "downloadImageSync() - error: " +
					e.getMessage());
		}

		return drawable;
	}

	/**
	 * Download and update caller with the downloaded image asynchronously.
	 * @param url full URL to download image.
	 * @param hash filename to store into storage.
	 * @param callback device image manager callbacks to call on completion.
	 */
	private	void downloadImage( final String url, final String hash,
									  final DeviceImageManagerCallback callback ) {
		synchronized ( m_lock ) {
            List<DeviceImageManagerCallback> callbacks = m_callbacks.get( hash );
            // A request for a hash already being downloaded joins the existing queue.
            if ( callbacks != null ) {
            	// A url has already been queued for download.
                if ( callback != null )
                    callbacks.add( callback );
                return;
            }

            // Add a new callback queue to collect all queued callbacks for this url
            callbacks = new ArrayList<DeviceImageManagerCallback>();
            if ( callback != null )
            	callbacks.add( callback );

            m_callbacks.put( hash, callbacks );
        }

		new Thread(	new Runnable()
		{
			@Override
			public void run()
			{
				final Drawable drawable = downloadImageSync( url, hash );
				final List<DeviceImageManagerCallback> callbacks;

	            synchronized ( m_lock ) {
	                // Removing the list under the lock ends the queue, so a request arriving after
	                // this point starts a fresh download.
	                callbacks = m_callbacks.remove( hash );
	            }

	            for ( DeviceImageManagerCallback callback : callbacks ) {
					// Callbacks are invoked on the download thread, not the UI thread, and are
					// skipped entirely when the download fails.
					if ( drawable != null )
						callback.onImageLoaded( drawable, url );
	            }
			}
		},
		"DeviceImageManager Downloader: " + url ).start();
	}

	public interface DeviceImageManagerCallback {

		public void onImageLoaded( Drawable drawable, String url );

	}

	/**
	 * Retrieves the image based on the device name and image type requested.
	 * Asynchronously retrieved from network is also supported.
	 * @param guid device identifier used in the image request.
	 * @param imageType Type of image to use.
	 * @param callback device image manager callbacks to call on completion.
	 * @return drawable loaded.
	 */
	public Drawable getImage( String guid, ImageType imageType,
							  DeviceImageManagerCallback callback ) {

		String imageTypeName = "";

		// Whitespace is stripped so the same device yields one hash and a valid URL query value.
		guid = guid.replaceAll("\\s","");

		if ( imageType.equals(ImageType.Tablet) )
			imageTypeName = IMAGE_TYPE_TABLET;
		else if ( imageType.equals(ImageType.Mobile) )
			imageTypeName = IMAGE_TYPE_MOBILE;

		// The key combines device and type, so tablet and phone images are cached and stored
		// separately.
		String hash = getHash( guid + imageTypeName );
		String url = String.format( "http://www.imageservice.example/central/getImage.aspx?d=%s&t=%s",
										guid, imageTypeName );

		CtUtilityLogger.i(getClass().getName(), "getImage()");

		Drawable drawable;

		drawable = drawableFromCache( hash );
		if ( drawable == null ) {
			drawable = drawableFromStorage( hash );
		}

		if ( drawable == null ) {

			drawable = drawableDefault( imageType, hash );

			downloadImage( url, hash, callback );
		}

		return drawable;
	}

	public enum ImageType {

		Tablet,
		Mobile
	}
}
