/*
 * Holds a magnitude response as bins, each a frequency and a dB gain, spread evenly from 0 Hz to
 * half the sample rate, and offers the operations a correction curve is built from. Tab-separated
 * FRD text is read into bins by frequency, and bins no line reached are filled by linear
 * interpolation. Whole-curve arithmetic, clipping, normalizing and two-pass smoothing then reshape
 * the gains in place. Results are written as text, as a MATLAB-style array, as paired
 * real/imaginary files, or packed into a little-endian byte block of gains in tenths of a dB.
 * mPairRaw holds a snapshot that cacheRawData takes and reset zeroes.
 */
package com.fennolor.lib.spkeqcalibrator.engine;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.util.Locale;

public class CFreqResponse {
	/**
	 * In Hz; bins divide the span from 0 to mSampleRate/2.
	 */
	protected int mSampleRate;
	protected int mNumBins;
	/**
	 * Length of both pair arrays; the loops below touch only the first mNumBins entries.
	 */
	protected static final int kMaxBins = 1024;
	
	/**
	 * Working bins that every operation reads and changes in place.
	 */
	protected FRDPair[] mPair = new FRDPair[kMaxBins];
	protected FRDPair[] mPairRaw = new FRDPair[kMaxBins];
	
	CFreqResponse( int SampleRate, int NumBins ) {
		mNumBins = Utils.Max( kMaxBins, NumBins );

		mSampleRate = SampleRate;
		
		// construct all objects immediately
		for ( int i = 0; i < kMaxBins; i++ ) {
			// Every slot up to kMaxBins gets an object, whatever mNumBins is.
			mPair[i] = new FRDPair(); 
			mPairRaw[i] = new FRDPair();
		}
		
		// Lays out bin centre frequencies for this sample rate and zeroes the gains.
		init();
	}
	
	/**
	 * Copies frequency and gain of the first mNumBins bins into new pair objects, so later changes
	 * to either curve leave the other alone; the raw snapshot is not copied.
	 */
	CFreqResponse( CFreqResponse that ) {
		mSampleRate = that.mSampleRate;
		mNumBins = that.mNumBins;
		
		// construct all objects immediately
		for ( int i = 0; i < kMaxBins; i++ ) {
			mPair[i] = new FRDPair(); 
			mPairRaw[i] = new FRDPair();
		}
		
		// same as a copy constructor
		for ( int i = 0; i < mNumBins; i++ ) {
			mPair[i].freq = that.mPair[i].freq;
			mPair[i].gain = that.mPair[i].gain;
		}
	}
	
	CFreqResponse() {
		this( 48000, kMaxBins );
	}
	
	CFreqResponse( int SampleRate ) {
		this( SampleRate, kMaxBins );
	}

	void init() {		
		init( 0.0f );
	}
	
	void init( float InitGain ) {
		// Each frequency is its bin centre: at 48000 Hz and 1024 bins, step is 24000/1024 =
		// 23.4375 Hz, so bin 0 sits at 11.71875 Hz and bin 1 at 35.15625 Hz.
		float step = (mSampleRate/2 - 0.0f) / mNumBins;
		for ( int i = 0; i < mNumBins; i++ ) {
			mPair[i].freq = i*step + step/2;
			mPair[i].gain = InitGain;
		}
	}
	
	void cacheRawData() {
		for ( int i = 0; i < mNumBins; i++ ) {
			mPairRaw[i].freq = mPair[i].freq;
			mPairRaw[i].gain = mPair[i].gain;
		}
	}
	
	void reset() {
		for ( int i = 0; i < mNumBins; i++ ) {
			mPair[i].gain = 0f;
			mPairRaw[i].gain = 0f;
		}
	}
	
	/**
	 * Truncates to the bin whose span holds freq: at 48000 Hz and 1024 bins, 1000 Hz gives
	 * 1000/24000*1024 = 42.67, so bin 42; 24000 Hz itself gives mNumBins, one past the last bin.
	 */
	int binidx( float freq ) {
		return (int)(freq/(mSampleRate/2) * mNumBins);
	}
		
	/**
	 * Changes only the rate used by binidx and BinLowFreq; stored bin frequencies stay as init
	 * laid them out until init runs again.
	 */
	int SampleRate( int SampleRate ) {
		mSampleRate = SampleRate;
		return SampleRate;
	}

	final int NumBins() {
		return mNumBins;
	}

	
	final float BinFreq( int idx ) {
		return mPair[idx].freq;
	}
	
	final float BinLowFreq( int idx ) {
		// At 48000 Hz and 1024 bins, bin 2 spans 46.875 to 70.3125 Hz.
		return idx * ((float)(mSampleRate/2)/mNumBins);
	}

	final float BinHighFreq( int idx ) {
		return BinLowFreq( idx+1 );
	}

	
	void SetBinGain( int idx, float subBandDbGain ) {
		mPair[idx].gain = subBandDbGain;
	}

	void Clear() { 
		Clear( 0f );
	}

	void Clear( float init_gain ) {
		for ( int i = 0; i < mNumBins; i++ )
			mPair[i].gain = init_gain;
	}

	void Fill( float LowFreq, float HighFreq ) {
		Fill( LowFreq, HighFreq, 0f );
	}
	
	void Fill( float LowFreq, float HighFreq, float gain ) {
		// Sets every bin from the one holding LowFreq through the one holding HighFreq, both
		// included.
		int LowBin = binidx( LowFreq );
		int HighBin = binidx( HighFreq );
		
		for ( int i = LowBin; i <= HighBin; i++ )
			mPair[i].gain = gain;
	}

	
	int Write( String filename ) {
		// Returns 0 after writing, or -1 when the file cannot be opened; PrintStream does not
		// report later write errors through this value.
		int nRet = -1;
		
		try {
			PrintStream out = new PrintStream( new FileOutputStream( filename ) );
			
			// A null Locale applies no localization, so the decimal point is always '.', which
			// Float.parseFloat in ReadFRD accepts; the third column is a constant 0.
			for ( int i = 0; i < mNumBins; i++ )
				out.printf( (Locale) null, "%8.4f\t%8.4f\t0\n", 
					mPair[i].freq, mPair[i].gain );
			
			out.close();
			nRet = 0;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		return nRet;
	}
	
	int WriteMatlab( String filename ) {
		int nRet = -1;
		
		try {
			PrintStream out = new PrintStream( new FileOutputStream( filename ) );
			out.print( "xfreqdata= [ ... \n" );
			
			for ( int i = 0; i < mNumBins; i++ )
				out.printf( (Locale) null, "  %8.8f ... \n", Utils.DbTogain(mPair[i].gain) );
			
			out.print( " ] \n" );	
			out.close();		
			nRet = 0;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		return nRet;
	}
	
	int WriteMalcolm( String DataFilenameRe, String DataFilenameIm ) {
		int nRet = -1;
		
		try {
			PrintStream outRe = new PrintStream( new FileOutputStream( DataFilenameRe ) );
			PrintStream outIm = new PrintStream( new FileOutputStream( DataFilenameIm ) );
			
			int idx;
			// Steps four bins at a time, two lines per bin, with g the bin's DbTogain value: bin
			// idx2 goes to the real file as (g, 0) and idx2+2 as (-g, -0); bin idx2+1 goes to the
			// imaginary file as (x, -g), where x is 1 only for bin 1, and idx2+3 as (-0, g).
			for ( int idx2 = 0; idx2 < mNumBins; idx2 += 4 ) {
				idx = idx2;
				outRe.printf( (Locale) null, "%8.8f\n%8.8f\n", Utils.DbTogain(mPair[idx].gain), 0.0f );
				idx = idx2+1;
				outIm.printf( (Locale) null, "%8.8f\n%8.8f\n", (idx < 2 ? 1.0f:0.0f), -Utils.DbTogain(mPair[idx].gain) );
			
				idx = idx2+2;
				outRe.printf( (Locale) null, "%8.8f\n%8.8f\n", -Utils.DbTogain(mPair[idx].gain), -0.0f );
				idx = idx2+3;
				outIm.printf( (Locale) null, "%8.8f\n%8.8f\n", -0.0f, Utils.DbTogain(mPair[idx].gain) );
			}

			
			outRe.close();
			outIm.close();
			
			nRet = 0;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		return nRet;
	}
	
	int WriteMalcolmCompressed( String filename ) {
		int nRet = -1;
		
		try {
			PrintStream out = new PrintStream( new FileOutputStream(filename) );
			
			int idx;
			// Even bins first, then odd bins, each as an integer count of tenths of a dB, the same
			// even/odd split doSPEQFDCompress uses.
			for ( idx = 0; idx < mNumBins; idx += 2 ) 
				out.format( "%d\n",
					ToCentibels(mPair[idx].gain) 
					);
			
			for ( idx = 1; idx < mNumBins; idx += 2 )
				out.format( "%d\n",
					ToCentibels(mPair[idx].gain) 
					);
			
			out.close();
			
			nRet = 0;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		return nRet;
	}
	
	
	int WriteMalcolmCompressedCoefDataBlock( String filename, byte[] CompressedCoef ) {
		int nRet = -1;
		
		try {
			PrintStream out = new PrintStream( new FileOutputStream( filename ) );
			
			for ( int i = 0; i < CompressedCoef.length; i++ )
				out.printf( "%02x\n", CompressedCoef[i] );
			
			out.close();
			nRet = 0;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		return nRet;
	}

	
	int WriteMalcolmCompressedCoefDataBlockBin( String filename, byte[] CompressedCoef ) {
		int nRet = -1;
		
		try {
			FileOutputStream out = new FileOutputStream( filename );
			
			for ( int i = 0; i < CompressedCoef.length; i++ )
				out.write( CompressedCoef[i] );
			
			out.close();
			nRet = 0;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return nRet;
	}

	

	/**
	 * Returns -1 when the file cannot be opened or closed, otherwise the stream overload's result.
	 */
	int ReadFRD( String filename ) {
		try {
			FileInputStream in = new FileInputStream( filename );
			int ret = ReadFRD( in );
			in.close();
			return ret;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return -1;
	}
	
	int ReadFRD( final InputStream in ) {
		
		// mark every bin as unused before reading
		Clear( -201.0f );
		
		// The reader is not closed here; the caller owns the stream.
		final BufferedReader reader = new BufferedReader( new InputStreamReader(in) );
		
		String[] arr;
		
		try {
			// Reads up to mNumBins lines, stopping at the end of the stream. Lines that fall into
			// the same bin overwrite one another, so the last one wins.
			for ( int i = 0; i < mNumBins; i++ ) {
				String text = reader.readLine();
				if ( text == null )
					break;
				// Frequency and gain are the first two tab-separated fields, as Write produces;
				// further columns are ignored, and a line with fewer fields or non-numeric text
				// throws an unchecked exception that the IOException handler does not catch.
				arr = text.split( "\t" );
				
				float freq = Float.parseFloat( arr[0] ); 
				float gain = Float.parseFloat( arr[1] );
				
				int idx = binidx( freq );
				// Frequencies at or above half the sample rate map past the last bin and are
				// dropped.
				if ( idx >= mNumBins )
					continue;
				
				mPair[idx].gain = gain;
			}
			
			// Bins still at the -201 marker got no line and are filled from their neighbours.
			interpolateUnusedBin( -201.0f );
		} catch (IOException e){
			e.printStackTrace();
			return -1;
		}		
		
		return 0;
	}
	
	int ReadFRD( final CharBuffer buf ) {
		// mark every bin as unused before reading
		Clear( -201.0f );
		
		String[] arr;
		
			// reset returns to the buffer's mark, so the caller must have marked the start of the
			// data, or this throws InvalidMarkException; starting from the mark each time lets the
			// same buffer be parsed again.
			buf.reset();
			
			for ( int i = 0; i < mNumBins && buf.hasRemaining(); i++ ) {
				// read one line, accepting \n, \r or \r\n as terminator
				StringBuilder line = new StringBuilder();
				boolean isDone = false;
					do {
						try {
							char c = buf.get();
							if ( c == '\r' || c == '\n' ) {
								if ( c == '\r' ) {
									// A '\r' followed by '\n' is one terminator; any other next
									// character is put back by restoring the position so it starts
									// the next line.
									int pos = buf.position();
									c = buf.get();
									if ( c != '\n' )
										buf.position( pos );
								}
								isDone = true;
							} else 
								line.append( c );
						} catch ( BufferUnderflowException e ) {
							// Running out of characters ends the last line even without a
							// terminator.
							isDone = true;
						}
					} while ( !isDone );
					
				arr = line.toString().split( "\t" );
				
				float freq = Float.parseFloat( arr[0] ); 
				float gain = Float.parseFloat( arr[1] );
				
				int idx = binidx( freq );
				if ( idx >= mNumBins )
					continue;
				
				mPair[idx].gain = gain;
			}
			
			interpolateUnusedBin( -201.0f );
		
		// Unlike the stream overload this never returns -1; bad input shows up only as an
		// exception.
		return 0;
	}

	// linearly fill bins whose gain is at or below kUnusedBin from their used neighbours
	private void interpolateUnusedBin( float kUnusedBin ) {
		// mLastBin is the latest bin holding a real gain; bin 0 qualifies because of the step
		// below.
		int mLastBin = 0;
		
		// Both end bins become 0 dB when unused, so every gap has a used bin on each side.
		if ( mPair[mLastBin].gain <= kUnusedBin )
			mPair[mLastBin].gain = 0;
		if ( mPair[mNumBins-1].gain <= kUnusedBin )
			mPair[mNumBins-1].gain = 0;
		
		for ( int i = 0; i < mNumBins; i++ ) {
			if ( mPair[i].gain > kUnusedBin ) {
				// Fills bins strictly between mLastBin and i on a straight line: used bin 2 at 0
				// dB and bin 5 at -6 dB give bin 3 -2 dB and bin 4 -4 dB.
				if ( i > mLastBin+1 ) {
						for ( int j = 1; j < (i - mLastBin); j++ )
							mPair[mLastBin+j].gain = mPair[mLastBin].gain + j*(mPair[i].gain-mPair[mLastBin].gain)/(i-mLastBin);
				}
				
				mLastBin = i;
			}
		}
	}
	
	void IgnoreHigh( float HighFreq ) {
		int BinRef = binidx( HighFreq );
		// The gain of the bin holding HighFreq is held flat from there to the top bin.
		float Gain = mPair[BinRef].gain;
		
		for ( int idx = BinRef; idx < mNumBins; idx++ )
			mPair[idx].gain = Gain;
	}
	
	void IgnoreLow( float LowFreq ) {
		int BinRef = binidx( LowFreq );
		// The gain of LowFreq's bin is copied into every bin below it; that bin itself is
		// unchanged.
		float Gain = mPair[BinRef].gain;
		
		for ( int idx = BinRef-1; idx >= 0; idx-- )
			mPair[idx].gain = Gain;
	}
	
	void Ignore( float LowFreq, float HighFreq ) {
		int LowBinRef = binidx( LowFreq );
		int HighBinRef = binidx( HighFreq );
		
		for ( int idx = 0; idx < mNumBins; idx++ ) {
			// Keeps both end bins; the indexes are only compared, never used on the arrays, so
			// frequencies past half the sample rate do no harm here.
			if ( (idx < LowBinRef) || (idx > HighBinRef) ) {
				mPair[idx].gain = 0.0f;
			}
		}
	}

	
	void ClipLow( float db ) {
		for ( int i = 0; i < mNumBins; i++ )
			mPair[i].gain = Utils.Max( db, mPair[i].gain );
	}
	
	void ClipHigh( float db ) {
		for ( int i = 0; i < mNumBins; i++ )
			mPair[i].gain = Utils.Min( db, mPair[i].gain );

	}

	void Normalize() {
		Normalize( -8000.0f );
	}
	
	void Normalize( float gain ) {
		// -8000 is the value the no-argument call passes: the curve is shifted so its peak reaches
		// 0 dB and then so its mean over 250–4250 Hz is 0 dB, and as both are constant shifts only
		// the last one decides the result. Any other value moves the peak to that gain.
		boolean fJustNormalize = (gain == -8000.0f);
				
		if ( fJustNormalize )
			gain = 0.0f;

		// A curve whose gains all lie below -132 dB is shifted as if its peak were -132.
		float max_gain = -132.0f;
		
		int i;
		
		// get the max
		for ( i = 0; i < mNumBins; i++ )
			max_gain = Utils.Max( mPair[i].gain, max_gain );
		
		// normalize it to 0dB
		for ( i = 0; i < mNumBins; i++ ) {
			mPair[i].gain -= max_gain;
			
			// target gain
			mPair[i].gain += gain;
		}
		
		// if it's just to normalize, then we need to also
		// adjust the 0db level to the mid of all freqs
		if ( fJustNormalize )
			subtract( AverageGain(250.0f, 4250.0f) );
	}
	
	void Invert() {
		for ( int i = 0; i < mNumBins; i++ )
			mPair[i].gain = -mPair[i].gain;
	}
			
	void AverageIn( final CFreqResponse that ) {
		AverageIn( that, 0.5f );
	}
	
	void AverageIn( final CFreqResponse that, float ratio ) {
		// Per bin, result = (1-ratio)*this + ratio*that; with 0.5, gains -4 and 2 give -1.
		final float kUpdateRatio	=	1-ratio;
				
		for ( int i = 0; i < mNumBins; i++ ) {
			mPair[i].gain *= kUpdateRatio;
			mPair[i].gain += that.mPair[i].gain * ratio;
		}
	}
	
	float AverageGain() {
		// At 48000 Hz this covers bins 0 through 938, as 22000/24000*1024 = 938.67.
		return AverageGain( 
				1f, 22000f
			);
	}
	

	float AverageGain( float LowFreq, float HighFreq ) {
		int LowBinRef = binidx( LowFreq );
		int HighBinRef = binidx( HighFreq );
				
		float sum_gain = 0;
		
		for ( int i = LowBinRef; i <= HighBinRef; i++ )
			sum_gain += mPair[i].gain;
		
		// Both end bins count: 250–4250 Hz at 48000 Hz spans bins 10 to 181, so 172 bins.
		return sum_gain/( (HighBinRef - LowBinRef) + 1);
	}
	
	
	void add( float n ) {
		// for every bin, apply the change
		for ( int i = 0; i < mNumBins; i++ )
			mPair[i].gain = mPair[i].gain + n;		
	}
	
	void subtract( float n ){
		add( -n );
	}

	/**
	 * Bins are matched by index, not by frequency, so that must have at least mNumBins bins laid
	 * out the same way.
	 */
	void add( final CFreqResponse that ) {
		// for every bin, sum them up
		for ( int i = 0; i < mNumBins; i++ )
			mPair[i].gain += that.mPair[i].gain;		
	}

	void subtract( final CFreqResponse that ) {
		// for every bin, subtract them up accordingly
		for ( int i = 0; i < mNumBins; i++ )
			mPair[i].gain -= that.mPair[i].gain;
	}
	
	void Smooth() {
		Smooth( 0.56f );
	}
		
	void Smooth( float smooth_factor ) {
		// Runs a one-pole low-pass over the bins left to right, then right to left, so the lag of
		// one pass is offset by the other. The factor climbs from smooth_factor by 0.33 (capped at
		// 0.999) across the forward pass and falls back on the reverse pass, so upper bins smooth
		// more; the default 0.56 runs to 0.89.
		final float kSmoothRange = 0.33f;
		
		float factor_begin = smooth_factor;
		float factor_end = Utils.Min( 
				factor_begin + kSmoothRange, 
				0.999f 
		);
		
		float factor = factor_begin;
		float smooth_step = (factor_end - factor_begin)/mNumBins;
		
		float value;
		
		// smoothing: left-to-right
		value = mPair[0].gain;
		for ( int i = 0; i < mNumBins; i++ ) {
			value = ( factor*value + (1-factor)*mPair[i].gain );
			mPair[i].gain = value;
			
			factor += smooth_step;
		}
		
		// smoothing: right-to-left
		value = mPair[mNumBins-1].gain;
		
		for ( int i = mNumBins-1; i >= 0; i-- ) {
			value = ( factor*value + (1-factor)*mPair[i].gain );
			mPair[i].gain = value;
			
			factor -= smooth_step;
		}
	}
	
	
	float[] CvtToFloats() {
		float[] floats = new float[mNumBins]; 

		for ( int i = 0; i < mNumBins; i++ )
			floats[i] = mPair[i].gain;
		
		return floats;
	}

	void ToCentibels() {
		// Rounds each gain to the nearest 0.1 dB, halves away from zero, and limits it to
		// -128..127 tenths: 3.46 dB gives 34.6 + 0.5 = 35.1, so 35, stored back as 3.5 dB.
		final float tompct = 10;
		
		for ( int i = 0; i < mNumBins; i++ ) { 
			float gain = mPair[i].gain;
			
			gain *= tompct;
			float sign = (gain >= 0 ? 0.5f:-0.5f); 

			gain = (int)(gain + sign);
			
			gain = Utils.Clip((int)gain, -128, 127);
			
			mPair[i].gain = gain/tompct;
		}
	}
	
	/**
	 * Same rounding, but returns the count of tenths: -2.25 dB gives -22.5 - 0.5 = -23.
	 */
	int ToCentibels( float db ) {
		final float tompct = 10;

		float gain = db;

		gain *= tompct;
		float sign = (gain >= 0 ? 0.5f:-0.5f); 

		gain = (int)(gain + sign);

		gain = Utils.Clip((int)gain, -128, 127);
		
		return (int)gain;
	}


	/**
	 * Packs every bin from index 0, so a 0 dB DC byte is included.
	 */
	public byte[] getCoefficientTransfer() {
		return doSPEQFDCompress( CvtToFloats(), 0.0f, (short) 0, (short) NumBins() );
	}
	
	byte[] doSPEQFDCompress( float[] coefs, float dcGain, short startIdx, short coefCount ) {
		final Integer FilterCoefEqPartHeaderLength = 8; 
		
		Integer dcGainLength = (startIdx == 0 ? 1 : 0);
		
		// Layout: 8 header bytes, one DC byte only when the block starts at index 0, then one byte
		// per coefficient; coefs must hold at least startIdx + coefCount values.
		byte[] request = new byte[FilterCoefEqPartHeaderLength + dcGainLength + coefCount];
				
		ByteBuffer buffer = ByteBuffer.wrap( request );
		buffer.order( ByteOrder.LITTLE_ENDIAN );
		
		// Write the command start
		buffer.putShort( (short) 0xabcd );
		// Write the command header
		buffer.put( (byte) 2 );
		// 0xabcd is stored little-endian, as bytes cd then ab.
		buffer.put( (byte) 0 );		
		// Write the start coeff idx and count
		buffer.putShort( startIdx );
		buffer.putShort( coefCount );
		
		int iter;
		
		iter = startIdx;
		// Start 3 gives 4, start 4 stays 4.
		iter = (iter+1) & 0xFFFFFFFE; // round up to the next even index
		
		// even-indexed coefficients
		for (; iter < startIdx + coefCount; iter += 2) {
			buffer.put( cvt2CB(coefs[iter]) );
		}
		
		// Insert any dc gain value.
		if (startIdx == 0) {
			// The DC byte sits between the even and odd groups, so 1024 bins give 512 even bytes,
			// DC, then 512 odd bytes, 1033 bytes with the header.
			buffer.put( cvt2CB(dcGain) );
		}
		
		iter = startIdx;
		iter = iter & 0xFFFFFFFE; // round down to nearest even number
		// Start 4 gives 5, start 3 stays 3.
		iter += 1; // then step to the odd index
		
		// odd-indexed coefficients
		for (; iter < startIdx + coefCount; iter += 2) {
			buffer.put( cvt2CB(coefs[iter]) );
		}
		
		return request;
	}
	
	private static byte cvt2CB( float value ) {
		final float kCentibelMul = 10;
		// Same rounding as ToCentibels(float) in tenths of a dB; 20 dB gives 200, which is stored
		// as 127.
		int val = (int)( value * kCentibelMul + (value<0?-0.5f:0.5f) );
		
		if ( val > 127 )
			val = 127;
		else if ( val < -128 )
			val = -128;
		
		return (byte)val;
	}
}
