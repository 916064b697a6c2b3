/*
 * STAND-IN (stubs/): the audio device that the app controls is not here, so this class simulates
 * one. It keeps its own state (parameters, profiles, audio levels and mutes, speaker
 * configuration, buttons, battery, feature states, LED, jack selector, auto-connect, room
 * calibration presets, data store) and answers each command frame in the layout the app's parser
 * reads: requests arrive as [0x5A, cmd, len, payload...] (the connection service has taken off
 * the retry byte) and every reply is [0x5A, cmd, len, payload...], computed from the state and the
 * request. Acknowledgements (command 2) carry [command, status]: status 0 accepts, 2 refuses.
 */
package com.fennolor.standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SimulatedAudioDevice {

    /** Where the device's frames go (the connection service broadcasts them). */
    public interface Output {
        void send(byte[] frame);
    }

    public static final byte START_BYTE = 0x5A;
    public static final int ACK_OK = 0;
    public static final int ACK_REFUSED = 2;

    private static final int DEVICE_ID = 12486;
    private static final int MAX_PAYLOAD = 128;
    private static final Charset UTF16LE = Charset.forName("UTF-16LE");

    // Feature groups and sub-features this device reports
    private static final int FEATURE_GROUPS = 0x1F;         // general, effects, hardware, advanced, feature control
    private static final int EFFECTS = 0x7FFFF;             // every effect, profiles (0x1000) included
    private static final int HARDWARE = 0x7F;               // audio, buttons, battery, speaker config, mixer, model, preset
    private static final int ADVANCED = 0x01 | 0x02 | 0x10 | 0x20 | 0x80; // auto-connect, room calibration, LED, jack, white noise
    private static final int BUTTONS = 0x1 | 0x8 | 0x10 | 0x40 | 0x80 | 0x100 | 0x10000;
    private static final int SPEAKER_CONFIGS = 0x7;         // headphones, 2.0, 5.1
    private static final int LED_CONTROLS = 0x3F;
    private static final int[] JACK_PORTS = {0x3, 0x5};     // port 0: line/mic, port 1: line/optical
    private static final int FC_READ_WRITE = 0x4 | 0x20 | 0x40 | 0x80 | 0x800;
    private static final int FC_READ_ONLY = 0x100;
    private static final int FC_WRITE_ONLY = 0x8;
    private static final int FC_RESET_REQUIRED = 0x20;

    /** One audio control: the packed info word the app reads, its range, levels per channel and mute. */
    private static class AudioControl {
        final int info;
        final short max, min, step;
        final short[] levels;
        boolean muted;

        AudioControl(int info, int channels, int max, int min, int step, int level) {
            this.info = info;
            this.max = (short) max;
            this.min = (short) min;
            this.step = (short) step;
            levels = new short[channels + 1];    // index 0 stands for all channels
            java.util.Arrays.fill(levels, (short) level);
        }
    }

    private static class Profile {
        final boolean updatable;
        final int category;
        final Map<Integer, Float> factory;
        Map<Integer, Float> saved;

        Profile(boolean updatable, int category, Map<Integer, Float> factory) {
            this.updatable = updatable;
            this.category = category;
            this.factory = factory;
            this.saved = new HashMap<Integer, Float>(factory);
        }
    }

    private final String mName;
    private Output mOutput;
    private final Set<Integer> mUnsupported = new HashSet<Integer>();

    private final Map<Integer, Float> mParams = new HashMap<Integer, Float>();
    private final Map<Integer, Integer> mParamConfig = new HashMap<Integer, Integer>();
    private final Map<Integer, float[]> mParamRanges = new HashMap<Integer, float[]>();
    private final List<List<Profile>> mProfiles = new ArrayList<List<Profile>>();
    private final int[] mActiveProfile = {0, 0};
    private final List<AudioControl> mAudioControls = new ArrayList<AudioControl>();

    private boolean mInControl;
    private int mButtonStates = 0x1;
    private int mBatteryLevel = 80;
    private int mBatteryStatus = 0x2;           // charging
    private int mSpeakerConfig = 0x2;
    private short mSpeakerModel = 0;
    private final short[] mSpeakerPresets = {0, 1, 2, 3};
    private short mSpeakerPreset = 0;
    private boolean mAutoConnect = true;
    private int mFeatureStatus = 0x800;         // auto sleep on
    private final Map<Integer, Integer> mLedData = new HashMap<Integer, Integer>();
    private final int[] mJackConfig = {1, 1};
    private int mMicBoost = 0;
    private boolean mWhiteNoise;
    private final Map<Integer, byte[]> mDataStore = new HashMap<Integer, byte[]>();

    // Room calibration
    private final String[] mRoomPresetNames = {"Preset 1", "Preset 2", "Preset 3"};
    private final byte[][] mRoomCoefficients = new byte[3][];
    private int mRoomActivePreset = 0;
    private int mSweepChannel = -1;
    private byte[] mIncoming;                   // coefficient being received, with its header below
    private int mIncomingFilled, mIncomingPreset, mIncomingChannel, mIncomingChecksum;

    public SimulatedAudioDevice(String name) {
        mName = name;
        // info word: type in bits 0-5, flags 0x40 volume, 0x80 mute, 0x100 source, 0x200 recording,
        // 0x400 dB levels, and the channel count in the top four bits; the list position is the id
        addAudioControl(1, 0x40 | 0x80 | 0x100, 2, 100, 0, 1, 50);       // speaker master
        addAudioControl(3, 0x40 | 0x80 | 0x100, 1, 100, 0, 1, 70);       // microphone
        addAudioControl(4, 0x40 | 0x80 | 0x100, 2, 100, 0, 1, 60);       // line in
        addAudioControl(7, 0x40 | 0x80 | 0x100, 2, 100, 0, 1, 60);       // bluetooth
        addAudioControl(3, 0x40 | 0x80 | 0x200, 1, 100, 0, 1, 40);       // microphone recording
        mProfiles.add(profiles(0, 4));
        mProfiles.add(profiles(1, 2));
    }

    private void addAudioControl(int type, int flags, int channels, int max, int min, int step, int level) {
        int info = (type & 0x3F) | flags | (channels << 12);
        mAudioControls.add(new AudioControl(info, channels, max, min, step, level));
    }

    private List<Profile> profiles(int type, int count) {
        List<Profile> list = new ArrayList<Profile>();
        for (int i = 0; i < count; i++) {
            // The default profile turns the first effect of its module (parameter 0) off, the others on
            Map<Integer, Float> factory = new HashMap<Integer, Float>();
            factory.put(key(type == 0 ? 150 : 149, 0), i == 0 ? 0f : 1f);
            // Speaker profiles report their category; mic profiles the app's mic profile type (65)
            list.add(new Profile(i > 0, type == 0 ? i : 65, factory));
        }
        return list;
    }

    public String getName() {
        return mName;
    }

    public synchronized void setOutput(Output output) {
        mOutput = output;
    }

    /** A device model that lacks a command: it refuses it with a failure acknowledgement. */
    public synchronized void setUnsupported(int command) {
        mUnsupported.add(command);
    }

    /** Access bits of one parameter as the parameter-configuration query reports them (1 read-only, 2 no access). */
    public synchronized void setParamConfig(int module, int param, int config) {
        mParamConfig.put(key(module, param), config);
    }

    public synchronized void setBatteryLevel(int level) {
        mBatteryLevel = level;
    }

    private static int key(int module, int param) {
        return (module << 8) | param;
    }

    // ------------------------------------------------------------------ frames

    private static final class Frame extends ByteArrayOutputStream {
        Frame u8(int v) { write(v & 0xFF); return this; }
        Frame le16(int v) { return u8(v).u8(v >> 8); }
        Frame le32(int v) { return le16(v).le16(v >> 16); }
        Frame bytes(byte[] b) { write(b, 0, b.length); return this; }
    }

    private void reply(int cmd, Frame payload) {
        byte[] p = payload.toByteArray();
        byte[] f = new byte[p.length + 3];
        f[0] = START_BYTE;
        f[1] = (byte) cmd;
        f[2] = (byte) p.length;
        System.arraycopy(p, 0, f, 3, p.length);
        if (mOutput != null) {
            mOutput.send(f);
        }
    }

    private void ack(int cmd, boolean accepted) {
        reply(2, new Frame().u8(cmd).u8(accepted ? ACK_OK : ACK_REFUSED));
    }

    private static int u(byte[] p, int i) {
        return i < p.length ? p[i] & 0xFF : 0;
    }

    private static int le16(byte[] p, int i) {
        return u(p, i) | (u(p, i + 1) << 8);
    }

    private static int le32(byte[] p, int i) {
        return le16(p, i) | (le16(p, i + 2) << 16);
    }

    /**
     * Takes one request frame [0x5A, cmd, len, payload...] and sends the replies to the output.
     * A malformed frame gets no reply, as a device drops it.
     */
    public synchronized void handle(byte[] frame) {
        if (frame == null || frame.length < 3 || frame[0] != START_BYTE || frame.length != 3 + u(frame, 2)) {
            return;
        }
        int cmd = u(frame, 1);
        byte[] p = new byte[frame.length - 3];
        System.arraycopy(frame, 3, p, 0, p.length);
        if (mUnsupported.contains(cmd)) {
            ack(cmd, false);
            return;
        }
        int op = u(p, 0);
        switch (cmd) {
            case 1: reply(1, new Frame().u8(0).u8(1)); break;
            case 2: break;                                          // the app's own acknowledgement
            case 3: reply(3, new Frame().le16(MAX_PAYLOAD)); break;
            case 5: reply(5, new Frame().le32(FEATURE_GROUPS)); break;
            case 6: control(op == 1); break;
            case 7: reply(7, new Frame().le16(DEVICE_ID).u8(1).u8(1)); break;
            case 8: ack(8, mInControl); break;
            case 16: reply(16, new Frame().le32(EFFECTS)); break;
            case 17: getParams(p); break;
            case 18: ack(18, setParams(p)); break;
            case 20: paramConfig(); break;
            case 21: paramRanges(); break;
            case 25: profileInfo(op); break;
            case 26: activeProfile(p); break;
            case 28: ack(28, saveProfile(p)); break;
            case 30: reply(30, new Frame().u8(op).u8(0)); break;
            case 32: reply(32, new Frame().le32(HARDWARE)); break;
            case 33: audioControlInfo(); break;
            case 34: audioLevelRanges(p); break;
            case 35: audioLevel(p); break;
            case 36: audioMute(p); break;
            case 38: buttons(p); break;
            case 39: battery(op); break;
            case 40: batteryStatus(op); break;
            case 41: speakerConfig(p); break;
            case 42: speakerModel(p); break;
            case 43: speakerPreset(p); break;
            case 48: reply(48, new Frame().le32(ADVANCED)); break;
            case 49: autoConnect(p); break;
            // bounds, coefficient type 4 (frequency compressed), channels, subwoofers, sweep type 1 (simultaneous), functions
            case 50: reply(50, new Frame().u8(1).u8(4).u8(6).u8(1).u8(1).u8(0x3)); break;
            case 51: sweepTone(p); break;
            case 52: roomCoefficient(p); break;
            case 53: roomCoefficientPacket(p); break;
            case 54: roomPreset(p); break;
            case 56: roomPresetName(p); break;
            case 57: featureControl(p); break;
            case 58: led(p); break;
            case 60: jack(p); break;
            case 61: mWhiteNoise = op == 1; ack(61, true); break;
            case 81: dataStore(p); break;
            default: ack(cmd, false); break;
        }
    }

    // ------------------------------------------------------------------ control and parameters

    private void control(boolean request) {
        mInControl = request;
        reply(6, new Frame().u8(mInControl ? 1 : 0));
    }

    /** Request [count, (module, param)...]; reply [count, 0, (module, param, float LE)...]. */
    private void getParams(byte[] p) {
        int n = u(p, 0);
        Frame f = new Frame().u8(n).u8(0);
        for (int i = 0; i < n; i++) {
            int module = u(p, 1 + 2 * i), param = u(p, 2 + 2 * i);
            Float v = mParams.get(key(module, param));
            f.u8(module).u8(param).le32(Float.floatToIntBits(v == null ? 0f : v));
        }
        reply(17, f);
    }

    /** Request [count, (module, param, float LE)...]; a read-only or out-of-range value refuses the whole request. */
    private boolean setParams(byte[] p) {
        int n = u(p, 0);
        if (p.length < 1 + 6 * n) {
            return false;
        }
        for (int i = 0; i < n; i++) {
            int k = key(u(p, 1 + 6 * i), u(p, 2 + 6 * i));
            float v = Float.intBitsToFloat(le32(p, 3 + 6 * i));
            Integer config = mParamConfig.get(k);
            float[] range = mParamRanges.get(k);
            if ((config != null && (config & 3) != 0) || (range != null && (v < range[0] || v > range[1]))) {
                return false;
            }
        }
        for (int i = 0; i < n; i++) {
            mParams.put(key(u(p, 1 + 6 * i), u(p, 2 + 6 * i)), Float.intBitsToFloat(le32(p, 3 + 6 * i)));
        }
        return true;
    }

    /** Replies [start, count, 0, (module, param, config)...], as many frames as the payload size needs. */
    private void paramConfig() {
        List<Integer> keys = new ArrayList<Integer>(mParamConfig.keySet());
        int perFrame = (MAX_PAYLOAD - 3) / 3;
        int start = 0;
        do {
            int n = Math.min(perFrame, keys.size() - start);
            Frame f = new Frame().u8(start).u8(n).u8(0);
            for (int i = start; i < start + n; i++) {
                int k = keys.get(i);
                f.u8(k >> 8).u8(k).u8(mParamConfig.get(k));
            }
            reply(20, f);
            start += n;
        } while (start < keys.size());
    }

    /** Replies [start, count, (module, param, min, max, step as float LE)...]. */
    private void paramRanges() {
        List<Integer> keys = new ArrayList<Integer>(mParamRanges.keySet());
        int perFrame = (MAX_PAYLOAD - 2) / 14;
        int start = 0;
        do {
            int n = Math.min(perFrame, keys.size() - start);
            Frame f = new Frame().u8(start).u8(n);
            for (int i = start; i < start + n; i++) {
                int k = keys.get(i);
                float[] r = mParamRanges.get(k);
                f.u8(k >> 8).u8(k).le32(Float.floatToIntBits(r[0])).le32(Float.floatToIntBits(r[1]))
                        .le32(Float.floatToIntBits(r[2]));
            }
            reply(21, f);
            start += n;
        } while (start < keys.size());
    }

    // ------------------------------------------------------------------ profiles

    private List<Profile> profileList(int type) {
        return mProfiles.get(type == 0 ? 0 : 1);
    }

    /** Replies [block, type, total, count, 3 bytes per profile]. */
    private void profileInfo(int type) {
        List<Profile> list = profileList(type);
        Frame f = new Frame().u8(0).u8(type).u8(list.size()).u8(list.size());
        for (int i = 0; i < list.size(); i++) {
            Profile pr = list.get(i);
            f.u8((i == 0 ? 0x80 : 0) | (pr.category & 0x7F));
            f.u8((pr.updatable ? 0 : 0x80) | 0x40 | (type == 0 ? 0 : i + 1));   // sub-type: mic profile 1 voice call, 2 voice focus
            f.u8(pr.saved.size() & 0x7F);
        }
        reply(25, f);
    }

    /** [1, type] reads the active profile; [0, type, index] loads one. */
    private void activeProfile(byte[] p) {
        int type = u(p, 1) == 0 ? 0 : 1;
        if (u(p, 0) == 1) {
            reply(26, new Frame().u8(type).u8(mActiveProfile[type]));
            return;
        }
        int index = u(p, 2);
        boolean ok = index < profileList(type).size();
        if (ok) {
            mActiveProfile[type] = index;
            mParams.putAll(profileList(type).get(index).saved);
        }
        ack(26, ok);
    }

    /** [0, type, index] saves the current parameters into a profile; [1, type, index] restores its factory values. */
    private boolean saveProfile(byte[] p) {
        int type = u(p, 1) == 0 ? 0 : 1;
        int index = u(p, 2);
        if (index >= profileList(type).size()) {
            return false;
        }
        Profile pr = profileList(type).get(index);
        if (u(p, 0) == 1) {
            pr.saved = new HashMap<Integer, Float>(pr.factory);
            return true;
        }
        if (!pr.updatable) {
            return false;
        }
        pr.saved = new HashMap<Integer, Float>(mParams);
        return true;
    }

    // ------------------------------------------------------------------ hardware control

    private void audioControlInfo() {
        Frame f = new Frame().u8(mAudioControls.size()).u8(mAudioControls.size()).u8(0).u8(0);
        for (AudioControl c : mAudioControls) {
            f.le16(c.info);
        }
        reply(33, f);
    }

    /** Request [count, index...]; reply [count, 0, (index, max, min, step)...]. */
    private void audioLevelRanges(byte[] p) {
        Frame records = new Frame();
        int n = 0;
        for (int i = 0; i < u(p, 0); i++) {
            int index = u(p, 1 + i);
            if (index < mAudioControls.size()) {
                AudioControl c = mAudioControls.get(index);
                records.u8(index).le16(c.max).le16(c.min).le16(c.step);
                n++;
            }
        }
        reply(34, new Frame().u8(n).u8(0).bytes(records.toByteArray()));
    }

    /** [1, index(, channel)] reads a level; [0, index, level LE(, channel)] sets it within the range. */
    private void audioLevel(byte[] p) {
        int index = u(p, 1);
        if (index >= mAudioControls.size()) {
            ack(35, false);
            return;
        }
        AudioControl c = mAudioControls.get(index);
        if (u(p, 0) == 1) {
            int channel = p.length > 2 ? u(p, 2) : 0;
            Frame f = new Frame().u8(index).le16(c.levels[Math.min(channel, c.levels.length - 1)]);
            reply(35, p.length > 2 ? f.u8(channel) : f);
            return;
        }
        short level = (short) le16(p, 2);
        int channel = p.length > 4 ? u(p, 4) : 0;
        boolean ok = level >= c.min && level <= c.max && channel < c.levels.length;
        if (ok && channel == 0) {
            java.util.Arrays.fill(c.levels, level);
        } else if (ok) {
            c.levels[channel] = level;
        }
        ack(35, ok);
    }

    private void audioMute(byte[] p) {
        int index = u(p, 1);
        if (index >= mAudioControls.size()) {
            ack(36, false);
            return;
        }
        AudioControl c = mAudioControls.get(index);
        if (u(p, 0) == 1) {
            reply(36, new Frame().u8(index).u8(c.muted ? 1 : 0));
        } else {
            c.muted = u(p, 2) != 0;
            ack(36, true);
        }
    }

    private void buttons(byte[] p) {
        switch (u(p, 0)) {
            case 3: reply(38, new Frame().u8(3).le32(BUTTONS)); break;
            case 2: reply(38, new Frame().u8(2).le32(BUTTONS)); break;
            case 1: reply(38, new Frame().u8(1).le32(mButtonStates)); break;
            default:
                int id = u(p, 1);
                int bit = id > 0 && id <= 32 ? 1 << (id - 1) : 0;
                boolean ok = (BUTTONS & bit) != 0;
                if (ok) {
                    mButtonStates = u(p, 2) != 0 ? mButtonStates | bit : mButtonStates & ~bit;
                }
                ack(38, ok);
        }
    }

    private void battery(int op) {
        if (op == 2) {
            reply(39, new Frame().u8(2).u8(100).u8(0).u8(1));
        } else {
            reply(39, new Frame().u8(1).u8(mBatteryLevel));
        }
    }

    private void batteryStatus(int op) {
        reply(40, new Frame().u8(op == 2 ? 2 : 1).le32(op == 2 ? 0x3 : mBatteryStatus));
    }

    private void speakerConfig(byte[] p) {
        int op = u(p, 0);
        if (op == 2 || op == 1) {
            reply(41, new Frame().u8(op).le32(op == 2 ? SPEAKER_CONFIGS : mSpeakerConfig));
            return;
        }
        int mask = le32(p, 1);
        boolean ok = mask != 0 && (mask & ~SPEAKER_CONFIGS) == 0 && Integer.bitCount(mask) == 1;
        if (ok) {
            mSpeakerConfig = mask;
        }
        ack(41, ok);
    }

    private void speakerModel(byte[] p) {
        if (u(p, 0) == 1) {
            reply(42, new Frame().u8(1).le16(mSpeakerModel));
        } else {
            mSpeakerModel = (short) le16(p, 1);
            ack(42, true);
        }
    }

    private void speakerPreset(byte[] p) {
        int op = u(p, 0);
        if (op == 1) {
            reply(43, new Frame().u8(1).le16(mSpeakerPreset));
        } else if (op == 2) {
            Frame f = new Frame().u8(2).u8(mSpeakerPresets.length);
            for (short s : mSpeakerPresets) {
                f.le16(s);
            }
            reply(43, f);
        } else {
            short index = (short) le16(p, 1);
            boolean ok = false;
            for (short s : mSpeakerPresets) {
                ok |= s == index;
            }
            if (ok) {
                mSpeakerPreset = index;
            }
            ack(43, ok);
        }
    }

    // ------------------------------------------------------------------ advanced and feature control

    private void autoConnect(byte[] p) {
        if (u(p, 0) == 1) {
            reply(49, new Frame().u8(mAutoConnect ? 1 : 0));
        } else {
            mAutoConnect = u(p, 1) != 0;
            ack(49, true);
        }
    }

    private void featureControl(byte[] p) {
        switch (u(p, 0)) {
            case 2: reply(57, new Frame().u8(2).le32(FC_READ_WRITE).le32(FC_RESET_REQUIRED)); break;
            case 3: reply(57, new Frame().u8(3).le32(FC_READ_ONLY)); break;
            case 4: reply(57, new Frame().u8(4).le32(FC_WRITE_ONLY)); break;
            case 1: reply(57, new Frame().u8(1).le32(mFeatureStatus & (FC_READ_WRITE | FC_READ_ONLY))); break;
            case 5: reply(57, new Frame().u8(5).le32(FC_READ_WRITE | FC_READ_ONLY | FC_WRITE_ONLY)); break;
            case 0:
                int bit = 1 << u(p, 1);
                boolean ok = ((FC_READ_WRITE | FC_WRITE_ONLY) & bit) != 0;
                if (ok && bit == FC_WRITE_ONLY && u(p, 2) != 0) {
                    restoreDefaults();
                } else if (ok) {
                    mFeatureStatus = u(p, 2) != 0 ? mFeatureStatus | bit : mFeatureStatus & ~bit;
                }
                ack(57, ok);
                break;
            default: ack(57, false);
        }
    }

    private void restoreDefaults() {
        mParams.clear();
        mActiveProfile[0] = 0;
        mActiveProfile[1] = 0;
        mFeatureStatus = 0x800;
        mSpeakerConfig = 0x2;
        mLedData.clear();
    }

    /** [2] supported controls; [1, mask] reads the value of the lowest control in the mask; [0, mask, value] sets each. */
    private void led(byte[] p) {
        int op = u(p, 0);
        int mask = le32(p, 1) & LED_CONTROLS;
        if (op == 2) {
            reply(58, new Frame().u8(2).le32(LED_CONTROLS));
        } else if (op == 1) {
            Integer v = mLedData.get(Integer.lowestOneBit(mask));
            reply(58, new Frame().u8(1).le32(mask).le32(v == null ? 0 : v));
        } else {
            for (int bit = 1; bit <= LED_CONTROLS; bit <<= 1) {
                if ((mask & bit) != 0) {
                    mLedData.put(bit, le32(p, 5));
                }
            }
            ack(58, mask != 0);
        }
    }

    /** [2] supported inputs per port; [1, port] reads a port; [0, port, input(, mic boost)] selects an input. */
    private void jack(byte[] p) {
        int op = u(p, 0);
        int port = u(p, 1);
        if (op == 2) {
            Frame f = new Frame().u8(2).u8(JACK_PORTS.length).u8(0).u8(0).u8(0);
            for (int mask : JACK_PORTS) {
                f.le32(mask);
            }
            reply(60, f);
        } else if (port >= JACK_PORTS.length) {
            ack(60, false);
        } else if (op == 1) {
            Frame f = new Frame().u8(1).u8(port).u8(mJackConfig[port]);
            reply(60, mJackConfig[port] == 2 ? f.u8(mMicBoost) : f);
        } else {
            int input = u(p, 2);
            boolean ok = input >= 1 && input <= 3 && (JACK_PORTS[port] & (1 << (input - 1))) != 0;
            if (ok) {
                mJackConfig[port] = input;
                if (p.length > 3) {
                    mMicBoost = u(p, 3);
                }
            }
            ack(60, ok);
        }
    }

    /** [1, index] reads an entry; [0, more, index, size, data...] writes one. Replies [1, 0, index, size, data...]. */
    private void dataStore(byte[] p) {
        if (u(p, 0) == 1) {
            int index = u(p, 1);
            byte[] data = mDataStore.containsKey(index) ? mDataStore.get(index) : new byte[index == 1 ? 16 : 2];
            reply(81, new Frame().u8(1).u8(0).u8(index).u8(data.length).bytes(data));
        } else {
            int size = Math.min(u(p, 3), p.length - 4);
            byte[] data = new byte[Math.max(size, 0)];
            System.arraycopy(p, 4, data, 0, data.length);
            mDataStore.put(u(p, 2), data);
            ack(81, true);
        }
    }

    // ------------------------------------------------------------------ room calibration

    private void sweepTone(byte[] p) {
        int op = u(p, 0);
        mSweepChannel = op == 1 ? u(p, 1) : -1;
        reply(51, new Frame().u8(op).u8(u(p, 1)));
    }

    /**
     * [0, length, packets, packet size, preset, channel, checksum] announces a coefficient upload
     * and is accepted with an acknowledgement; [1, preset, channel] asks for a stored one, replied
     * with its packet count and then sent on request 53.
     */
    private void roomCoefficient(byte[] p) {
        int preset = u(p, u(p, 0) == 0 ? 6 : 1);
        if (preset >= mRoomCoefficients.length) {
            ack(52, false);
            return;
        }
        if (u(p, 0) == 0) {
            mIncoming = new byte[le16(p, 1)];
            mIncomingFilled = 0;
            mIncomingPreset = preset;
            mIncomingChannel = u(p, 7);
            mIncomingChecksum = u(p, 8);
            ack(52, true);
        } else {
            byte[] c = mRoomCoefficients[preset];
            int packets = c == null ? 0 : (c.length + MAX_PAYLOAD - 4) / (MAX_PAYLOAD - 3);
            mIncomingPreset = preset;
            reply(52, new Frame().u8(1).u8(preset).u8(u(p, 2)).le16(packets));
        }
    }

    /** Upload packets [index LE, size, data...]; an empty request downloads the asked coefficient. */
    private void roomCoefficientPacket(byte[] p) {
        if (p.length == 0) {
            byte[] c = mRoomCoefficients[mIncomingPreset];
            for (int off = 0, i = 0; c != null && off < c.length; off += MAX_PAYLOAD - 3, i++) {
                int n = Math.min(MAX_PAYLOAD - 3, c.length - off);
                byte[] chunk = new byte[n];
                System.arraycopy(c, off, chunk, 0, n);
                reply(53, new Frame().le16(i).u8(n).bytes(chunk));
            }
            return;
        }
        int n = Math.min(u(p, 2), p.length - 3);
        if (mIncoming == null || mIncomingFilled + n > mIncoming.length) {
            ack(53, false);
            return;
        }
        System.arraycopy(p, 3, mIncoming, mIncomingFilled, n);
        mIncomingFilled += n;
        if (mIncomingFilled == mIncoming.length) {
            int sum = 0xFF;
            for (byte b : mIncoming) {
                sum -= b;
            }
            boolean ok = (sum & 0xFF) == mIncomingChecksum;
            if (ok) {
                mRoomCoefficients[mIncomingPreset] = mIncoming;
                reply(52, new Frame().u8(0).le16(mIncoming.length).u8(mIncomingPreset).u8(mIncomingChannel));
            } else {
                ack(53, false);
            }
            mIncoming = null;
        }
    }

    /** [2] presets info; [1] active preset; [0, preset] activates one. */
    private void roomPreset(byte[] p) {
        int op = u(p, 0);
        if (op == 2) {
            Frame f = new Frame().u8(2).u8(mRoomPresetNames.length).u8(0).u8(0).u8(0);
            for (byte[] c : mRoomCoefficients) {
                f.u8(0x02);                     // available, calibrated type
            }
            reply(54, f);
        } else if (op == 1) {
            reply(54, new Frame().u8(1).u8(mRoomActivePreset));
        } else {
            boolean ok = u(p, 1) < mRoomPresetNames.length;
            if (ok) {
                mRoomActivePreset = u(p, 1);
            }
            ack(54, ok);
        }
    }

    /** [1, preset] reads a name; [0, preset, more, total, size, offset, UTF-16LE...] writes one. */
    private void roomPresetName(byte[] p) {
        int preset = u(p, 1);
        if (preset >= mRoomPresetNames.length) {
            ack(56, false);
            return;
        }
        if (u(p, 0) == 1) {
            byte[] name = mRoomPresetNames[preset].getBytes(UTF16LE);
            reply(56, new Frame().u8(1).u8(preset).u8(0).u8(name.length).u8(name.length).u8(0).bytes(name));
        } else {
            byte[] name = new byte[Math.min(u(p, 4), p.length - 6)];
            System.arraycopy(p, 6, name, 0, name.length);
            mRoomPresetNames[preset] = new String(name, UTF16LE);
            ack(56, true);
        }
    }
}
