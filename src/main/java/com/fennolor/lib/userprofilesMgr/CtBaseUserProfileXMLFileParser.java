/*
 * Holds the shared source or target for reading and writing profile XML, along with the element
 * and attribute names that both directions use. Each constructor sets exactly one of file, input
 * stream or output stream and leaves the other two null. Subclasses then call getInputStream or
 * getOutputStream, which return the supplied stream or otherwise open mFile.
 */
package com.fennolor.lib.userprofilesMgr;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class CtBaseUserProfileXMLFileParser implements CtUserProfileXMLParser
{
	final Context mContext;
	/**
	 * Non-null only after the file constructor. The getters open it again on every call, so each
	 * read starts at the beginning and each write truncates the file first.
	 */
	final File mFile;
	/**
	 * A caller-supplied stream is returned as-is by the getter and is never reopened, so a second
	 * read continues from wherever the first one stopped.
	 */
	final InputStream mInputStream;
	final OutputStream mOutputStream;
	
	/**
	 * These names are used by both the parser and the writer. Renaming one changes the XML
	 * produced and also the XML accepted, so files already written with the old name would no
	 * longer match.
	 */
	static final String PROFILE = "profile";
	static final String INFO = "info";
	static final String UNIQUE_ID = "unique_id";
	static final String DEVICE_ID = "device_id";	
	static final String PROFILE_ID = "profile_id";
	static final String PROFILE_NAME = "profile_name";
	static final String VERSION = "version";
	static final String AVATAR = "avatar";
	
	static final String SETTINGS = "settings";
	static final String ENABLE = "enable";
	
	static final String SURROUND = "surround";
	static final String LEVEL = "level";
	
	static final String CRYSTALIZER = "crystalizer";
	
	static final String XBASS = "bass";
	static final String CROSS_FREQ = "cross_freq";
	
	static final String SVM = "svm";
	static final String MODE = "mode";
	
	static final String DLGPLUS = "dlgplus";
	
	static final String VOICEFX = "voicefx";
	static final String PRESET = "preset";
	
	static final String VIP_SVM = "vip_svm";
	
	static final String NR = "noise_reduction";
	
	static final String AEC = "aec";
	
	static final String MIC_EQ = "mic_eq";
	
	static final String DOLBY_DRC = "dolby_drc";
	
	static final String VOICE_FOCUS = "voice_fcs";
		
	static final String BASS_MGT = "swf_mgt";
	static final String GAIN = "gain";
	
	static final String SPK_EQ = "graphic_eq";
	static final String PREAMP = "preamp";	
	static final String BAND0 = "band0";
	static final String BAND1 = "band1";
	static final String BAND2 = "band2";
	static final String BAND3 = "band3";
	static final String BAND4 = "band4";
	static final String BAND5 = "band5";
	static final String BAND6 = "band6";
	static final String BAND7 = "band7";
	static final String BAND8 = "band8";
	static final String BAND9 = "band9";
	
	protected CtBaseUserProfileXMLFileParser(final Context context, final File file)
	{
		mContext = context;
		mFile = file;
		mInputStream = null;
		mOutputStream = null;
	}	
	
	protected CtBaseUserProfileXMLFileParser(final Context context, final InputStream inputStream)
	{
		mContext = context;
		mFile = null;
		mInputStream = inputStream;
		mOutputStream = null;
	}
	
	protected CtBaseUserProfileXMLFileParser(final Context context, final OutputStream outputStream) 
	{
		mContext = context;
		mFile = null;
		mInputStream = null;
		mOutputStream = outputStream;
	}

	/**
	 * Reading needs the file or input-stream constructor, because the output-stream constructor
	 * leaves both mInputStream and mFile null. A missing file raises FileNotFoundException, which
	 * is wrapped here as an unchecked RuntimeException so the interface methods need no throws
	 * clause.
	 */
	protected InputStream getInputStream()
	{
		try {
			return (mInputStream == null) ? 
				new FileInputStream(mFile) : 
				mInputStream;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}		
	}
	
	/**
	 * Opening the file truncates it immediately. Because of the buffer, bytes reach the file only
	 * when the caller flushes or closes the returned stream.
	 */
	protected OutputStream getOutputStream()
	{
		try {
			return (mOutputStream == null) ? 
				new BufferedOutputStream(new FileOutputStream(mFile)) : 
				mOutputStream;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
