/*
 * Reads and writes RIFF WAV files through the inherited mFile, with mLenSamples and mOffsetToData
 * describing where the sample data lies. Open parses the 36-byte header, then walks the chunks
 * until the sample data is found. OpenRawFloat instead treats a headerless file as interleaved
 * stereo float. The read methods seek relative to mOffsetToData and turn little-endian float or
 * 16-bit values into floats. Writing takes a set order: Create writes a header with provisional
 * sizes, WriteSamples calls append data, and Finish patches the sizes from the final file length
 * and closes the file.
 */
package com.fennolor.lib.spkeqcalibrator.engine;

import java.io.DataOutput;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Wrapper for handling wav data stored in a file.
 *
 */
public class CWav extends CSampleFile {
    /**
     * Chunk type compared with each chunk header read in little-endian order while Open searches
     * for the sample data.
     */
    private static final int TYPE_DATA_HEX_LE = 0x61746164;

    /**
     * Values of the header's audioFormat field, as tested by IsInteger and IsFloat.
     */
    public static final int kInteger = 1, kFloat = 3;

    /**
     * Wav file header.
     */
    class WavHeader {
        byte            RIFF[] = { 'R', 'I', 'F', 'F' };
        long             chunkSize;                          // Size of entire file less 8 bytes
        byte            WAVE[] = { 'W', 'A', 'V', 'E' };    // File data type
        byte            fmt[]  = { 'f', 'm', 't', ' ' };    // Marker
        long             subchunk1Size;                      // Size of subchunk1 = 16 bytes
        int             audioFormat;                        // 1 = PCM, 3 = floating point
        int             channels;                           // Number of channels
        long             sampleRate;                         // Sampling rate
        long             bytesPerSec;                        // Bytes per second
        int             blockAlign;                         // 2 = 16-bit mono, 4 = 16-bit stereo
        int             bitsPerSample;                      // Nr of bits per sample

        /**
         * Write wave header to file.
         * @param wavFile output to write the header to
         * @throws IOException
         */
        void writeHeader(DataOutput wavFile)  throws IOException {

            // Each multi-byte field is written byte by byte, lowest byte first, because WAV is
            // little-endian while DataOutput's own int writers are big-endian. The 36 bytes
            // written match length().
            wavFile.write(RIFF);
            wavFile.write((byte) (chunkSize & 0xff));
            wavFile.write((byte) ((chunkSize >> 8) & 0xff));
            wavFile.write((byte) ((chunkSize >> 16) & 0xff));
            wavFile.write((byte) ((chunkSize >> 24) & 0xff));

            wavFile.write(WAVE);
            wavFile.write(fmt);
            wavFile.write((byte) (0xff & subchunk1Size));
            wavFile.write((byte) (0xff & (subchunk1Size >> 8)));
            wavFile.write((byte) (0xff & (subchunk1Size >> 16)));
            wavFile.write((byte) (0xff & (subchunk1Size >> 24)));

            wavFile.write((byte) (0xff & audioFormat));
            wavFile.write((byte) (0xff & (audioFormat >> 8)));
            wavFile.write((byte) (0xff & channels));
            wavFile.write((byte) (0xff & (channels >> 8)));
            wavFile.write((byte) (0xff & sampleRate));
            wavFile.write((byte) (0xff & (sampleRate >> 8)));
            wavFile.write((byte) (0xff & (sampleRate >> 16)));
            wavFile.write((byte) (0xff & (sampleRate >> 24)));
            wavFile.write((byte) (0xff & bytesPerSec));
            wavFile.write((byte) (0xff & (bytesPerSec >> 8)));
            wavFile.write((byte) (0xff & (bytesPerSec >> 16)));
            wavFile.write((byte) (0xff & (bytesPerSec >> 24)));

            wavFile.write((byte) (0xff & blockAlign));
            wavFile.write((byte) (0xff & (blockAlign >> 8)));
            wavFile.write((byte) (0xff & bitsPerSample));
            wavFile.write((byte) (0xff & (bitsPerSample >> 8)));
    }

        int length() {
            // 36 bytes: the RIFF id and size (8), then the WAVE id, fmt id and fmt size (12) and
            // the 16-byte fmt body. The data chunk header is not included.
            return 8 + 28;
        }

        /**
         * Read wave header from wave file
         * @param wavFile a random access wav file
         * @return true if wave header read successfully, false if not
         */
        boolean readWaveHeader(RandomAccessFile wavFile) {
            boolean success = false;
            byte[] tmp = new byte[length()];
            try {
                // A short read leaves the fields unchanged and returns false. The RIFF, WAVE and
                // fmt ids are copied in but not compared.
                if (wavFile.read(tmp) == length()) {

                    ByteBuffer bb = ByteBuffer.wrap(tmp);
                    bb.order(ByteOrder.LITTLE_ENDIAN);

                    for (int i = 0; i < 4; i++) {
                        RIFF[i] = bb.get();
                    }
                    chunkSize = bb.getInt();
                    for (int i = 0; i < 4; i++) {
                        WAVE[i] = bb.get();
                    }
                    for (int i = 0; i < 4; i++) {
                        fmt[i] = bb.get();
                    }
                    subchunk1Size = bb.getInt();
                    // 16-bit fields are read as signed shorts and widened to int.
                    audioFormat = bb.getShort();
                    channels = bb.getShort();
                    sampleRate = bb.getInt();
                    bytesPerSec = bb.getInt();
                    blockAlign = bb.getShort();
                    bitsPerSample = bb.getShort();
                    success = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return success;
        }
    }

    /**
     * Holds the format of the file last opened or created. Open, OpenRawFloat and Create overwrite
     * only the fields they read or set, so other fields keep earlier values.
     */
    WavHeader mHeader = null;

    public CWav() {
        mHeader = new WavHeader();
    }

    /**
     * Check if data is integer
     * @return true if data is integer
     */
    public boolean IsInteger() {
        return mHeader.audioFormat == kInteger;
    }

    /**
     * Check if data is float
     * @return true if data is float
     */
    public boolean IsFloat() {
        return mHeader.audioFormat == kFloat;
    }

    /**
     * Returns bits per sample of sample data
     * @return bits per sample
     */
    public int BitsPerSample() {
        return mHeader.bitsPerSample;
    }

    /**
     * Returns number of channels of sample data
     * @return number of channels
     */
    public int Channels() {
        return mHeader.channels;
    }

    /**
     * Returns sample rate of sample data
     * @return sample rate
     */
    public long SampleRate() {
        return mHeader.sampleRate;
    }

    /**
     * Writes one int little-endian at the current file position; the bytes are reversed because
     * RandomAccessFile writes big-endian. I/O errors are printed and dropped.
     */
    public void write(int i) {
        try {
            mFile.writeInt(Integer.reverseBytes(i));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Create a new wav file
     * @param wavFilePath path of the file to create
     * @param sampleRate sample rate
     * @param channels number of channels
     * @param audioFormat 1 = PCM, 3 = floating point
     * @param bitsPerSample bits per sample
     * @param numSamples number of samples (per channel)
     * @return the opened file
     */
    RandomAccessFile Create(String wavFilePath, long sampleRate, long channels, int audioFormat, int bitsPerSample,  long numSamples) {
        // Opens the file for writing and leaves the file pointer just after the 44-byte header, so
        // the following WriteSamples calls append sample data. I/O errors are silently dropped.
        try {
            mFile = new RandomAccessFile(wavFilePath, "rw");
            mLenSamples = numSamples;

            mHeader.subchunk1Size = 16;
            mHeader.audioFormat = audioFormat;
            mHeader.bitsPerSample = bitsPerSample;
            mHeader.channels = (int) channels;
            // Example: 2 channels of 32-bit samples give blockAlign 8, bytesPerSec 8 * 48000 =
            // 384000 at 48000 Hz, and chunkSize 36 + 8 * numSamples.
            mHeader.blockAlign = (int) (channels * bitsPerSample) / 8;
            mHeader.bytesPerSec = mHeader.blockAlign * sampleRate;
            mHeader.sampleRate = sampleRate;
            mHeader.chunkSize = 36 + mHeader.blockAlign * mLenSamples;
            mHeader.writeHeader(mFile);

            mFile.writeByte('d');
            mFile.writeByte('a');
            mFile.writeByte('t');
            mFile.writeByte('a');
            // The data chunk size is written from the expected sample count; Finish later rewrites
            // it from the real file size.
            write((int)((mHeader.blockAlign) * mLenSamples));
            // After 36 header bytes, the 4-byte chunk id and the 4-byte size, this offset is 44.
            mOffsetToData = CurrentPos();// pointing to writing "Sample data" location.
        } catch (IOException e) {
        }
        return mFile;
    }

    /**
     * Write header of a newly created wav file. Create must have been called on the wav before calling Finish
     */
    public void Finish() {
        // Sizes are derived from the final file length. For example, 1000044 bytes give a RIFF
        // size of 1000036 at offset 4 and a data size of 1000000 at offset 40; the 44 is the
        // 36-byte header plus the 8-byte data chunk header. The file is closed and mFile cleared,
        // so further I/O needs a new Create or Open.
        long fileSize = TotalBytes();
        mHeader.chunkSize = fileSize - 8;
        try {
            mFile.seek(4);
            mFile.writeInt(Integer.reverseBytes((int)(mHeader.chunkSize)));
            mFile.seek(40);
            mFile.writeInt(Integer.reverseBytes((int) ((fileSize - 44))));
            mFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mFile = null;
    }

    /**
     * Treats the whole file as headerless interleaved stereo 32-bit float, so 8 bytes make one
     * frame: 800000 bytes give 100000 samples per channel. The sample rate in mHeader is not set
     * here and keeps its previous value.
     */
    RandomAccessFile OpenRawFloat(String filePath) {
        try {
            mFile = new RandomAccessFile(filePath, "r");
            mLenSamples = (TotalBytes() / 4 / 2);
            mHeader.audioFormat = kFloat;
            mHeader.bitsPerSample = 32;
            mHeader.channels = 2;
            mOffsetToData = 0;
        } catch (FileNotFoundException e) {
        }

        return mFile;
    }

    /**
     * mLenSamples stays 0 when the header is short or invalid or no data chunk is found; the
     * opened file is returned either way.
     */
    RandomAccessFile Open(String filePath) {
        try {
            mFile = new RandomAccessFile(filePath, "r");
            mLenSamples = 0;
            if (mHeader.readWaveHeader(mFile) && mHeader.sampleRate > 0 && mHeader.channels > 0
                    && mHeader.bitsPerSample >= 8) {
                class ChunkHdr {
                    int type;
                    int length;

                    boolean Read(RandomAccessFile wavFile)  throws IOException {
                        boolean more = false;
                        byte[] tmp = new byte[8];
                        if (wavFile.read(tmp) == 8) {
                            ByteBuffer bb = ByteBuffer.wrap(tmp);
                            bb.order(ByteOrder.LITTLE_ENDIAN);
                            type = bb.getInt();
                            length = bb.getInt();
                            more = true;
                        }
                        return more;
                    }

                    void Skip(RandomAccessFile wavFile) throws IOException {
                        wavFile.skipBytes(length);
                    }
                }
                // walk the chunks until the "data" chunk is found
                mFile.skipBytes((int) (mHeader.subchunk1Size - 16));
                ChunkHdr chdr = new ChunkHdr();
                while (chdr.Read(mFile)) {
                    if (chdr.type == TYPE_DATA_HEX_LE) {
                        // The chunk length is treated as unsigned and clipped to the bytes
                        // actually left in the file, so a truncated recording yields only the
                        // samples present.
                        long dataLen = Math.min(chdr.length & 0xffffffffL, TotalBytes() - CurrentPos());
                        // Example: 4800000 data bytes of 16-bit stereo give 4800000 / 2 / 2 =
                        // 1200000 samples per channel.
                        mLenSamples = Math.max(0L, dataLen) / (mHeader.bitsPerSample/8) / mHeader.channels;
                        // All sample reads are positioned relative to this offset, directly after
                        // the data chunk header.
                        mOffsetToData = CurrentPos();
                        break;
                    }
                    // Chunks other than the data chunk are passed over by their declared length.
                    chdr.Skip(mFile);
                }
            }
        } catch (IOException e) {
        }

        return mFile;
    }

    /**
     * Read mono sample data from a binary wav file into a float array; 16-bit integer samples are converted to float.
     * ASSUMPTION: Caller is responsible that the received array is large enough to accept the data.
     * @param left     Array to receive the sample data
     * @param from     Position of first sample to read. '0' for first...
     * @param count    Number of samples to read.
     * @return number of samples read into left
     * @throws IOException
     */
    int ReadSamples(float[] left, long from, long count)  throws IOException {
        // Float data is read as 4 bytes per sample, and integer data only when it is 16-bit; any
        // other format returns 0 and leaves left untouched. The return value can be less than
        // count when the file ends first.
        int samples = 0;
        if (IsFloat()) {
            mFile.seek(mOffsetToData + from * 4);

            // A 4000-byte buffer holds 1000 floats. The buffer position is reset after every read
            // so getFloat starts at the newly read bytes, and count stops the copy once enough
            // samples are taken.
            byte[] buff01 = new byte[4000];
            ByteBuffer bb = ByteBuffer.wrap(buff01);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            while (count > 0) {
                int bytesRead = mFile.read(buff01);
                if (bytesRead <= 0) {
                    break;
                }
                ((Buffer) bb).position(0);
                for (int i = 0; i < bytesRead && count > 0;) {
                    count--;
                    float sample1 = bb.getFloat();
                    left[samples++] = sample1;
                    i += 4;
                }
            }

        }
        else if (mHeader.bitsPerSample == 16) {
            mFile.seek(mOffsetToData + from * (16/8));

            byte[] buff01 = new byte[2000];
            ByteBuffer bb = ByteBuffer.wrap(buff01);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            while (count > 0) {
                int bytesRead = mFile.read(buff01);
                if (bytesRead <= 0) {
                    break;
                }
                ((Buffer) bb).position(0);
                for (int i = 0; i < bytesRead && count > 0;) {
                    count--;
                    float sample1 = FloatingFixedValueConvertor.Int16ToFloat32(bb.getShort());
                    left[samples++] = sample1;
                    i += 2;
                }
            }

        }

        return samples;
    }


    /**
     * Read one channel of stereo sample data from a binary wav file into a float array; 16-bit integer samples are
     * converted to float.
     * ASSUMPTION: Caller is responsible that the received array is large enough to accept the data.
     * @param data     Array to receive sample data from the selected channel
     * @param from     Position of first sample to read. '0' for first...
     * @param count    Number of samples to read for the channel.
     * @param channel  channel to read (0 or 1)
     * @return number of samples read into data
     * @throws IOException
     */
    int ReadSamples(float[] data, long from, long count, int channel)  throws IOException {
        int samples = 0;
        if (mHeader.audioFormat == kFloat) {
            // Frames are interleaved, so sample 'from' begins 2 * from * 4 bytes into the data;
            // for example, from = 10 seeks 80 bytes past mOffsetToData. Each 8-byte frame yields
            // one value, for the selected channel.
            mFile.seek(mOffsetToData + (2 * from) * 4);
            float[] sample = new float[2];

            byte[] buff01 = new byte[8000];
            ByteBuffer bb = ByteBuffer.wrap(buff01);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            while (count > 0) {
                int bytesRead = mFile.read(buff01);
                if (bytesRead <= 0) {
                    break;
                }
                ((Buffer) bb).position(0);
                for (int i = 0; i < bytesRead && count > 0;) {
                    count--;
                    sample[0] = bb.getFloat();
                    sample[1] = bb.getFloat();
                    data[samples++] = sample[channel];
                    i += 8;
                }
            }

        }
        else if (mHeader.bitsPerSample == 16) {
            // For 16-bit data a frame is 4 bytes, so from = 10 seeks 40 bytes past mOffsetToData.
            // Both shorts are read and only the selected one is converted.
            mFile.seek(mOffsetToData + ((2 * from) * (16/8)));
            short[] sample = new short[2];

            byte[] buff01 = new byte[4000];
            ByteBuffer bb = ByteBuffer.wrap(buff01);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            while (count > 0) {
                int bytesRead = mFile.read(buff01);
                if (bytesRead <= 0) {
                    break;
                }
                ((Buffer) bb).position(0);
                for (int i = 0; i < bytesRead && count > 0;) {
                    count--;
                    sample[0] = bb.getShort();
                    sample[1] = bb.getShort();
                    float sample1 = FloatingFixedValueConvertor.Int16ToFloat32(sample[channel]);
                    data[samples++] = sample1;
                    i = i + 4;
                }
            }

        }

        return samples;
    }

    /**
     * Reads one value of an interleaved two-channel file, and treats any non-float format as
     * 16-bit. Example: sample 5 of channel 1 in 16-bit data lies (2 * 5 + 1) * 2 = 22 bytes past
     * the data offset.
     */
    float ReadSample(long sampleNum, int channel) throws IOException {
        float sample = 0;
        if (mHeader.audioFormat == kFloat) {
            mFile.seek(mOffsetToData + (((2*sampleNum) + channel) * 4));

            byte[] buff = new byte[4];
            ByteBuffer bb = ByteBuffer.wrap(buff);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            mFile.readFully(buff);
            sample = bb.getFloat();
        } else {
            mFile.seek(mOffsetToData + (((2*sampleNum) + channel) * 2));

            byte[] buff = new byte[2];
            ByteBuffer bb = ByteBuffer.wrap(buff);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            mFile.readFully(buff);
            sample = FloatingFixedValueConvertor.Int16ToFloat32(bb.getShort());
        }
        return sample;
    }

    /**
     * Write sample data to current wave file.
     * @param left  left channel data to be written.
     * @param right right channel data to be written. if you are going to write mono wave, just
     *              set right to null;
     * @param count number of samples to be written.
     * @return number of samples written.
     * @throws IOException
     */
    int WriteSamples(float[] left, float[] right, long count)  throws IOException {
        // Values are written little-endian and interleaved left then right, at the current file
        // position. A missing channel is written as zero, whose bytes are the same in either
        // order. The returned count includes both channels, so count frames return 2 * count.
        int samples = 0;
        if (left != null && right != null) { // stereo wave
            for (int i = 0; count > 0; i++) {
                count--;
                mFile.writeInt( Integer.reverseBytes ( Float.floatToRawIntBits(left[i] )));
                samples++;
                mFile.writeInt( Integer.reverseBytes ( Float.floatToRawIntBits(right[i] )));
                samples++;
            }
        } else if (left != null) { // mono wave with left channel data
            int i = 0;
            while (count > 0) {
                count--;
                mFile.writeInt( Integer.reverseBytes ( Float.floatToRawIntBits(left[i] )));
                samples++;
                mFile.writeInt(0);
                samples++;
                i++;
            }
        } else if (right != null) { // mono wave with right channel data.
            int i = 0;
            while (count > 0) {
                count--;
                mFile.writeInt(0);
                samples++;
                mFile.writeInt( Integer.reverseBytes ( Float.floatToRawIntBits(right[i] )));
                samples++;
                i++;
            }
        }

        return samples;
    }



    /**
     * Write sample data to current wave file.
     * @param left  left channel data to be written.
     * @param right right channel data to be written. if you are going to write mono wave, just
     *              set right to null;
     * @param count number of samples to be written.
     * @return number of samples written.
     * @throws IOException
     */
    int WriteSamples(short[] left, short[] right, long count)  throws IOException {
        // Same layout as the float version, with 2-byte little-endian values; again the result
        // counts both channels of every frame.
        int samples = 0;
        if (left != null && right != null) { // stereo wave
            for (int i = 0; count > 0; i++) {
                count--;
                mFile.writeShort( Short.reverseBytes ( left[i] ));
                samples++;
                mFile.writeShort( Short.reverseBytes ( right[i] ));
                samples++;
            }
        } else if (left != null) { // mono wave with left channel data
            int i = 0;
            while (count > 0) {
                count--;
                mFile.writeShort( Short.reverseBytes ( left[i] ));
                samples++;
                mFile.writeShort(0);
                samples++;
                i++;
            }
        } else if (right != null) { // mono wave with right channel data.
            int i = 0;
            while (count > 0) {
                count--;
                mFile.writeShort(0);
                samples++;
                mFile.writeShort( Short.reverseBytes ( right[i] ));
                samples++;
                i++;
            }
        }

        return samples;
    }

    /**
     * Writes count floats in array order, with no interleaving or zero padding, so the caller's
     * array layout becomes the file layout.
     */
    int WriteSamples(float[] data, long count)  throws IOException {
        int samples = 0;
        for (int i = 0; count > 0; i++) {
            count--;
            mFile.writeInt( Integer.reverseBytes ( Float.floatToRawIntBits(data[i] )));
            samples++;
        }
        return samples;
    }

    /**
     * Writes count shorts in array order as 2-byte little-endian values, with no interleaving or
     * padding.
     */
    int WriteSamples(short[] data, long count)  throws IOException {
        int samples = 0;
        for (int i = 0; count > 0; i++) {
            count--;
            mFile.writeShort( Short.reverseBytes ( data[i] ));
            samples++;
        }
        return samples;
    }

}
