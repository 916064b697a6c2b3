package com.fennolor.lib.spkeqcalibrator.engine;

import android.content.Context;

import java.nio.CharBuffer;

/**
 * Turns a measured sweep into a correction curve and writes every stage to files named by the
 * sweep index.
 */
public class CFreqResponseProcessor extends CFreqResponse {
	private static final String TAG = "CFreqResponseProcessor";
	private CharBuffer mMicCalFRDCharBuf = null;
	private Context mContext = null;
	
	public CFreqResponseProcessor( Context context ) {
		super();
		
		mContext = context;
	}
	
	public CFreqResponseProcessor( Context context, CFreqResponse that ) {
		super( that );
		
		mContext = context;
	}

	// for assignment of mic cal char buffer
	void SetMicCalFRDCharBuf( CharBuffer buf ) {
		mMicCalFRDCharBuf = buf;
	}
	
	public void Process( int low, int high ) {
		Process( low, high, 0, -100f, 100f, 0.56f, 0 );
	}
	
	public void Process(
			int filterLowFreq, int filterHighFreq, float zeroDBGain, 
			float dcbMin, float dcbMax, 
			float smoothFactor,
			int side
		) {
		Process(
				filterLowFreq, filterHighFreq, zeroDBGain,
				dcbMin, dcbMax,
				smoothFactor,
				side,
				false,
				false
			);
	}

	public void Process(
			int filterLowFreq, int filterHighFreq, float zeroDBGain, 
			float dcbMin, float dcbMax, 
			float smoothFactor,
			int side,
			boolean fSkipMicCal,
			boolean fSkipBandNoise
	) {
		if ( !fSkipMicCal ) {
				CFreqResponse micCalFRD = new CFreqResponse( mSampleRate );
				
				//use local char buffer
				if ( mMicCalFRDCharBuf != null && micCalFRD.ReadFRD( mMicCalFRDCharBuf )==0 ) {
					micCalFRD.Write( Filename.MicrophoneFilename(mContext) );
					
					//Save pre mic correction filtered data to files
					Write( Filename.RawPreMicFilename(mContext, side) );
					
					subtract( micCalFRD );
				}
		}
			
		//save intermediate data to files
		Write( Filename.RawFilename(mContext, side) );
		
		// The raw cache must be taken before Normalize changes the gains.
		cacheRawData();
		
		//normalize to 0dB first
		Normalize();
		
		//save normalized data
		Write( Filename.IntermediateFilename(mContext, side) );
		
		//copy to hold original data, to be added to filtered data
		CFreqResponse genericFreq = new CFreqResponse( this );

		// Correction is the inverse of the normalized response, offset so that 0 dB maps to
		// zeroDBGain.
		Invert();
		
		add(zeroDBGain);

		// dcbMin and dcbMax are dB limits on the correction.
		ClipLow( dcbMin );
		ClipHigh( dcbMax );
		
		//filter unwanted freqs
		Ignore(
				(float)filterLowFreq,
				(float)filterHighFreq
			);
		
		if ( !fSkipBandNoise ) {
			//load band-signature filter
			CFreqResponse signatureFreq = new CFreqResponse( mSampleRate );
			if ( signatureFreq.ReadFRD(Filename.SignatureSoundFilename(mContext)) == 0 ) {
				signatureFreq.Smooth(0.66f);
				add( signatureFreq );
			}
		}
			
		//smooth correction
		Smooth( smoothFactor );

		Write( Filename.PreAutoSmoothCorrectionFilename(mContext, side) );

		// range around the crossover to keep smoothing
		int lo = Utils.Clip( 
					binidx(filterLowFreq) - 2,
					0, 
					1023
				);
		int hi = Utils.Clip(
					binidx(filterHighFreq) + 24,
					0,
					1022
				);
		
		// repeat smoothing until no step between adjacent bins exceeds 0.3dB
		float maxDelta = 15;
		// Starting at 15 forces at least one measurement pass. Each pass blends 10% of the
		// previous bin forward and then backward, only within lo..hi.
		while ( maxDelta > 0.3f ) {
			maxDelta = 0;
			for ( int i = lo; i < hi; i++ )
				maxDelta = 
					Utils.Max(
						maxDelta, 
						Math.abs(mPair[i+1].gain - mPair[i].gain)
					);
			if ( maxDelta <= 0.3f  )
				break;
			
			final float fOld = 0.1f;
			final float fNew = 1-fOld;
			float lastGain = mPair[lo].gain;
			for ( int i = lo; i <= hi; i++ ) 
				lastGain =
					(mPair[i].gain = 
						fOld*lastGain + fNew*mPair[i].gain);
			lastGain = mPair[hi].gain;
			for ( int i = hi; i >= lo; i-- ) {
				lastGain =
					(mPair[i].gain =
						fOld*lastGain + fNew*mPair[i].gain);
			}
		}
		
		//save postsmooth filtered data
		Write( Filename.CorrectionFilename(mContext, side) );
		
		//save filter coefficients to real/imag files
		WriteMalcolm(
				Filename.CoefRealFilename(mContext, side), 
				Filename.CoefImagFilename(mContext, side)
			);

		
		{
			// This changes only the copy; this object keeps the correction used for the
			// coefficients.
			genericFreq.add( this );
			genericFreq.Normalize();
			
			genericFreq.Write( Filename.SimulatedResponseFilename( mContext, side ) );
		}
		
		byte[] data = getCoefficientTransfer();

		// push now the data to file
		WriteMalcolmCompressedCoefDataBlock( 
				Filename.DataCoefCompressedFilename(mContext, side), 
				data 
			);
		//save coeff file as bin
		WriteMalcolmCompressedCoefDataBlockBin( 
				Filename.DataCoefCompressedBinFilename(mContext, side), 
				data 
			);
	}
	
	public void MicCalProcess() {
		MicCalProcess( 0.56f );
	}
	
	public void MicCalProcess( float smoothFactor ) {
		Smooth( smoothFactor );
		Normalize();
		
		Write( Filename.MicrophoneFilename(mContext) );
	}
	
	public void RawProcess( int side ) {
		Write( Filename.RawFilename(mContext,side) );
		WriteMatlab( Filename.RawFilename(mContext,side,1) );
	}

	public void VRawProcess( int side ) {
		CFreqResponse micCalFRD = new CFreqResponse( mSampleRate );
		if ( micCalFRD.ReadFRD(Filename.MicrophoneFilename(mContext)) == 0 )
			subtract( micCalFRD );
		
		Normalize();
		
		Write( Filename.VRawFilename(mContext, side) );
	}
}
