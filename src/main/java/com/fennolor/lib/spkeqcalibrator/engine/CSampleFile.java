/*
 * Holds a RandomAccessFile with a sample count and the data offset, and reports its size and read
 * position; I/O errors from those queries come back as 0, and close does nothing without a file.
 */
package com.fennolor.lib.spkeqcalibrator.engine;

import java.io.IOException;
import java.io.RandomAccessFile;

public class CSampleFile {
	RandomAccessFile mFile = null;
	long mLenSamples = 0;
	long mOffsetToData = 0;
	
	CSampleFile() {
	}
	
	void close() {
		try {
			if ( mFile != null )
				mFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	RandomAccessFile File() {
		return mFile;
	}

	long OffsetToData() {
		return mOffsetToData;
	}

	long LengthInSamples() {
		return mLenSamples;
	}

	long TotalBytes() {
		try {
			return mFile.length();
		} catch (IOException e) {
			return 0;
		}
	}

	long CurrentPos() {
		try {
			return mFile.getFilePointer();
		} catch (IOException e) {
			return 0;
		}
	}
}
