/*
 * Produces every path from two static settings, the external-folder switch and the output folder.
 * Paths are computed afresh on each call, so a change to either setting affects only later calls.
 * SideFile reads CGlobalSweepIndex each time, so the same side names a different file once the
 * global index moves.
 */
package com.fennolor.lib.spkeqcalibrator.engine;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Builds the paths of the files the engine writes. The root is the app's cache folder, or external
 * storage when the external folder is in use, followed by the output folder; the per-sweep files go
 * into sweep{n}/ below it, n being the global sweep index plus one, and carry the side as _l or _r.
 */
public class Filename {
	private static final String kDefaultOutputFolder = "/RoomCalibration/Default/";

	/**
	 * Both settings are static and shared, so changing them redirects every later path for all
	 * callers.
	 */
	private static boolean sUseExternalFolder = false;
	private static String sOutputFolder = kDefaultOutputFolder;

	private Filename() {}

	public static void setUseExternalFolder( boolean use ) {
		sUseExternalFolder = use;
	}

	public static void setOutputFolder( String folder ) {
		if ( folder == null )
			folder = kDefaultOutputFolder;
		// A null folder falls back to the default, and a missing trailing slash is added so that
		// names can be appended directly: Foo becomes Foo/.
		sOutputFolder = folder.endsWith( "/" ) ? folder : folder + "/";
	}

	static String Root( Context context ) {
		String base = sUseExternalFolder
				? Environment.getExternalStorageDirectory().getAbsolutePath()
				: context.getCacheDir().getAbsolutePath();
		// A slash is inserted only when the folder lacks a leading one. With the default folder
		// and a cache dir of /c, the root is /c/RoomCalibration/Default/.
		return base + (sOutputFolder.startsWith( "/" ) ? "" : "/") + sOutputFolder;
	}

	static String SweepFolder( Context context, int sweepIndex ) {
		// Index 0 gives sweep1/; index 2 gives sweep3/.
		return Root( context ) + "sweep" + (sweepIndex + 1) + "/";
	}

	// creates the output folder and one sweep folder for each index up to maxSweepIndex
	public static void createFolders( Context context, int maxSweepIndex ) {
		// Starts at CGlobalSweepIndex.kMinIdx. mkdirs also creates the root, and its false result
		// for folders that already exist is ignored.
		for ( int i = CGlobalSweepIndex.kMinIdx; i <= maxSweepIndex; i++ )
			new File( SweepFolder( context, i ) ).mkdirs();
	}

	public static boolean Remove( String filename ) {
		// Returns false when the file could not be deleted, which includes when it does not exist.
		return new File( filename ).delete();
	}

	private static String SideFile( Context context, String name, int side, String ext ) {
		// The side is passed through CSide.clip, and only a result equal to kLeft gives _l; every
		// other value gives _r.
		return SweepFolder( context, CGlobalSweepIndex.instance().getIndex() )
				+ name + (CSide.clip( side ) == CSide.kLeft ? "_l" : "_r") + ext;
	}

	public static String MicrophoneFilename( Context context ) {
		// Not per sweep or per side: there is one microphone file at the root, and the signature
		// file sits beside it.
		return Root( context ) + "microphone.frd";
	}

	public static String SignatureSoundFilename( Context context ) {
		return Root( context ) + "signature.frd";
	}

	public static String SweepFilename( Context context, int side ) {
		// With global index 0 and the left side, this is the root followed by sweep1/sweep_l.wav.
		return SideFile( context, "sweep", side, ".wav" );
	}

	public static String VSweepFilename( Context context, int side ) {
		return SideFile( context, "vsweep", side, ".wav" );
	}

	public static String VRawFilename( Context context, int side ) {
		return SideFile( context, "vraw", side, ".frd" );
	}

	public static String RawPreMicFilename( Context context, int side ) {
		return SideFile( context, "raw_premic", side, ".frd" );
	}

	public static String RawFilename( Context context, int side ) {
		return SideFile( context, "raw", side, ".frd" );
	}

	// format 1 is the Matlab script written by WriteMatlab; any other value gives the .frd file
	public static String RawFilename( Context context, int side, int format ) {
		// Example: global index 1, right side, format 1 gives the root followed by sweep2/raw_r.m.
		return format == 1 ? SideFile( context, "raw", side, ".m" ) : RawFilename( context, side );
	}

	public static String IntermediateFilename( Context context, int side ) {
		return SideFile( context, "intermediate", side, ".frd" );
	}

	public static String PreAutoSmoothCorrectionFilename( Context context, int side ) {
		return SideFile( context, "correction_presmooth", side, ".frd" );
	}

	public static String CorrectionFilename( Context context, int side ) {
		return SideFile( context, "correction", side, ".frd" );
	}

	public static String CoefRealFilename( Context context, int side ) {
		return SideFile( context, "coef_re", side, ".txt" );
	}

	public static String CoefImagFilename( Context context, int side ) {
		return SideFile( context, "coef_im", side, ".txt" );
	}

	public static String SimulatedResponseFilename( Context context, int side ) {
		return SideFile( context, "simulated", side, ".frd" );
	}

	public static String DataCoefCompressedFilename( Context context, int side ) {
		return SideFile( context, "coef_compressed", side, ".txt" );
	}

	public static String DataCoefCompressedBinFilename( Context context, int side ) {
		// Shares its base name with the text form and differs only by extension.
		return SideFile( context, "coef_compressed", side, ".bin" );
	}
}
