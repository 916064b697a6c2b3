/*
 * Plays the inherited sweep through an audio output stream, once for each channel in turn. Play
 * opens a stream and starts the generator on the left side. While the generator is running, it
 * fills one reusable 16-bit buffer and queues it whenever the stream has a free buffer, and
 * otherwise sleeps 50 ms. It then stops and closes the stream and repeats the same loop for the
 * right side. Play blocks the calling thread until both passes have finished.
 */
package com.fennolor.lib.spkeqcalibrator.engine;

import android.content.Context;
import android.media.AudioManager;

public class CStreamingSweepGenerator extends CSweepGenerator {
    
    protected boolean mEOF;
    /**
     * Holds the most recently constructed instance; each constructor call overwrites it.
     */
    protected static CStreamingSweepGenerator mThis = null;
    private Context mContext = null;
    
    public CStreamingSweepGenerator(Context context, int sampleRate) {
        super(sampleRate);
        this.mContext = context;
        mThis = this;
    }
    
    int Play() {
        
        //
        // configure output streaming
        //
        
        int          outputBuffersNumber = 10;
               
        CWav oWav = new CWav();
        int result = 0;
        
        AudioTrackStream lpout = null;
        lpout = new AudioTrackStream();
        // The sample rate passed here is the one the base class stores, so the stream and the
        // generated sweep agree.
        lpout.openStream(AudioManager.STREAM_MUSIC, mSampleRate, 2, 16, outputBuffersNumber);
        
        int          playbufferFrames, playbufferbytes  ;
        playbufferbytes  = lpout.getBufSizeInBytes() / 2;
        // playbufferbytes counts 16-bit samples: half of a 4096-byte device buffer gives 2048
        // samples, the whole buffer. One frame holds two samples, one per channel, so 1024 frames.
        playbufferFrames = playbufferbytes / 2;
        
        
        // The buffer is sized in 16-bit samples, so one Fill of playbufferFrames stereo frames
        // fills it exactly.
        short [] playbuffer = new short[playbufferbytes];
        
        /////////////////////
        //
        //   playing ...
        //
        /////////////////////
        
        // left channel
        Start(Side.kLeft);
        lpout.startStream();
        // The loop ends once the sweep sample counter reaches its total; Fill pads any remaining
        // frames of the last buffer with silence.
        while ( Running() ) {
            if ( lpout.hasFreeBuffer() ) {
                
                Fill( playbuffer, playbufferFrames );
                lpout.queueBuffer( playbuffer, playbufferbytes );
                
            } else {
                try {
                    // An interrupt is swallowed, so the loop keeps polling until the sweep
                    // finishes.
                    Thread.sleep( 50 );
                } catch (InterruptedException e) {
                    // nothing
                }
            }
        }
        lpout.stopStream();
        lpout.closeStream();
        
        // right channel, on a fresh stream: the closed one has no buffers left to queue into
        lpout = new AudioTrackStream();
        lpout.openStream(AudioManager.STREAM_MUSIC, mSampleRate, 2, 16, outputBuffersNumber);
        Start(Side.kRight);
        lpout.startStream();
        while ( Running() ) {
            if ( lpout.hasFreeBuffer() ) {
                
                Fill( playbuffer, playbufferFrames );
                lpout.queueBuffer( playbuffer, playbufferbytes );
                
            } else {
                try {
                    Thread.sleep( 50 );
                } catch (InterruptedException e) {
                    // nothing
                }
            }
        }
        lpout.stopStream();
        lpout.closeStream();
        
        return result;
    }
    
    
}
