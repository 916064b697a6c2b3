/*
 * Holds one user's audio profile: identity fields (ID, GUID, avatar, device ID, name, version)
 * plus effect on/off flags, levels, modes, presets, crossover frequencies and ten speaker EQ band
 * values, and carries it across Android Parcel boundaries. Instances come from the empty
 * constructor plus setters, the full constructor, the copy constructor, or the constructor that
 * takes everything except ID and GUID. writeToParcel writes every field in one fixed order, and
 * the private Parcel constructor, reached through CREATOR, reads them back in that same order, so
 * the two must always change together. Booleans travel as the ints 1 and 0 and come back true for
 * any nonzero int.
 */
package com.fennolor.lib.userprofilesMgr;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Plain mutable value holder: nothing here checks ranges or consistency, so any int or float a
 * caller passes is stored and parceled as given, and the enable flags are independent of their
 * level, mode or preset fields.
 */
public class CtUserProfileItem implements Parcelable {
	/**
	 * The platform looks this field up by its exact name when unmarshalling, so it must stay
	 * public, static and named CREATOR; it is the only path that reaches the private Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<CtUserProfileItem> CREATOR = new Parcelable.Creator<CtUserProfileItem>() {
		public CtUserProfileItem createFromParcel(Parcel parcel) {
			return new CtUserProfileItem(parcel);
		}

		// Returns an array whose slots are all null; the platform fills them itself when reading
		// typed arrays of this class.
		public CtUserProfileItem[] newArray(int size) {
			return new CtUserProfileItem[size];
		}
	};
	/**
	 * -1 is what both the empty constructor and the constructor without ID and GUID leave here;
	 * any other value comes only from the full constructor, the copy constructor, setProfileID or
	 * a parcel.
	 */
	int mProfileID = -1;
	/**
	 * May be null; Parcel.writeString accepts null and readString returns null for it, so a null
	 * GUID, avatar, device ID or name survives a parcel round trip as null.
	 */
	String mGUID = null;
	String mAvatar = null;
	String mDeviceID = null;
	String mProfileName = null;
	/**
	 * Stored and parceled as a float, so a value such as 1.5 keeps its fraction across writeFloat
	 * and readFloat.
	 */
	float mVersion = 0;

	/**
	 * From here on, each effect has an enable flag followed by its own settings; a setting keeps
	 * its stored value while the flag is false, so turning the flag back on restores the earlier
	 * level or preset.
	 */
	boolean mSurroundEnable = false;		/*!< Decoder Surround Sound      */
	float mSurroundLevel = 0;			/*!< Level                                  */
	boolean mCrystalizerEnable = false;		/*!< Crystalizer                    */
	float mCrystalizerLevel = 0;			/*!< Level                                  */
	boolean mXBassEnable = false;		/*!< XBass                                  */
	float mXBassLevel = 0;			/*!< Level                                  */
	/**
	 * An int, unlike the float levels, so it is written with writeInt and read with readInt;
	 * swapping it to float would require the same change in both parcel methods.
	 */
	int mXBassCrossFreq = 0;					/*!< Cross Frequency                        */
	boolean mSVMEnable = false;			/*!< SVM                            */
	float mSVMLevel = 0;				/*!< Level                                  */
	int mSVMMode = 0;					/*!< Mode									*/
	boolean mDlgPlusEnable = false;		/*!< Dialog Plus                    */
	float mDlgPlusLevel = 0;			/*!< Level                                  */
	boolean mVoiceFXEnable = false;		/*!< Voice FX                               */
	int mVoiceFXPreset = 0;					/*!< Preset									*/
	boolean mVIPSVMEnable = false;		/*!< VIPSVM									*/
	float mVIPSVMLevel = 0;				/*!< Level									*/
	boolean mNREnable = false;			/*!< Noise Reduction				*/
	boolean mAECEnable = false;			/*!< Acoustic Echo Cancellation              */
	boolean mVoiceFocusEnable = false;	/*!< Voice Focus                    */
	int mVoiceFocusAngle = 0;				/*!< Angle					*/

	/**
	 * Bass management settings are parceled immediately after the voice focus angle; their
	 * position in the stream matters, not their grouping here.
	 */
	boolean mBassMgtEnable = false;			/*!< Bass Management for external speakers   */
	int mBassMgtCrossFreq = 0;				/*!< Cross Frequency                        */
	/**
	 * Held and parceled as a boolean flag (1 or 0), even though it sits beside numeric settings.
	 */
	boolean mBassMgtGain = false;				/*!< Bass Gain                              */

	boolean mMicEQEnable = false;				/*!< Mic Equalizer                  */
	int mMicEQPreset = 0;					/*!< Preset                                 */
	
	/**
	 * A single int with no paired enable flag, unlike the surrounding groups.
	 */
	int mDolbyDRCMode = 0;					/*!< Dolby DRC Mode                 */

	/**
	 * Speaker EQ has a flag, a preset, a preamp and ten bands, thirteen values that are always
	 * written and read consecutively at the end of the parcel.
	 */
	boolean mSpkEQEnable = false;								/*!< Speaker Equalizer*/
	int mSpkEQPreset = 0;					/*!< Preset                                 */
	int mSpkEQPreamp = 0;					/*!< PreAmp                                 */
	/**
	 * The ten bands are separate fields rather than an array, so adding or removing a band means
	 * editing the fields, accessors, full constructor, copy constructor, ID-less constructor and
	 * both parcel methods.
	 */
	int mSpkEQBand0 = 0;						/*!< Band 0                                 */
	int mSpkEQBand1 = 0;						/*!< Band 1                                 */
	int mSpkEQBand2 = 0;						/*!< Band 2                                 */
	int mSpkEQBand3 = 0;						/*!< Band 3                                 */
	int mSpkEQBand4 = 0;						/*!< Band 4                                 */
	int mSpkEQBand5 = 0;						/*!< Band 5                                 */
	int mSpkEQBand6 = 0;						/*!< Band 6                                 */
	int mSpkEQBand7 = 0;						/*!< Band 7                                 */
	int mSpkEQBand8 = 0;						/*!< Band 8                                 */
	int mSpkEQBand9 = 0;						/*!< Band 9                                 */

	/**
	 * Accessors read or assign the field directly with no validation or side effects; a setter
	 * called after writeToParcel does not change the bytes already written.
	 */
	public int getProfileID() { return mProfileID; }
	public void setProfileID(int profileID) { mProfileID = profileID; }

	public String getGUID() { return mGUID; }
	public void setGUID(String GUID) { mGUID = GUID; }

	public String getAvatar() { return mAvatar; }
	public void setAvatar(String avatar) { mAvatar = avatar; }

	public String getDeviceID() { return mDeviceID; }
	public void setDeviceID(String deviceID) { mDeviceID = deviceID; }

	public String getProfileName() { return mProfileName; }
	public void setProfileName(String profileName) { mProfileName = profileName; }

	public float getVersion() { return mVersion; }
	public void setVersion(float version) { mVersion = version; }

	/**
	 * Boolean getters use the get prefix rather than is, which matters to any code that finds
	 * these accessors by name.
	 */
	public boolean getSurroundEnable() { return mSurroundEnable; }
	public void setSurroundEnable(boolean surroundEnable) { mSurroundEnable = surroundEnable; }

	public float getSurroundLevel() { return mSurroundLevel; }
	public void setSurroundLevel(float surroundLevel) { mSurroundLevel = surroundLevel; }

	public boolean getCrystalizerEnable() { return mCrystalizerEnable; }
	public void setCrystalizerEnable(boolean crystalizerEnable) { mCrystalizerEnable = crystalizerEnable; }

	public float getCrystalizerLevel() { return mCrystalizerLevel; }
	public void setCrystalizerLevel(float crystalizerLevel) { mCrystalizerLevel = crystalizerLevel; }

	public boolean getXBassEnable() { return mXBassEnable; }
	public void setXBassEnable(boolean xBassEnable) { mXBassEnable = xBassEnable; }

	public float getXBassLevel() { return mXBassLevel; }
	public void setXBassLevel(float xBassLevel) { mXBassLevel = xBassLevel; }

	public int getXBassCrossFreq() { return mXBassCrossFreq; }
	public void setXBassCrossFreq(int xBassCrossFreq) { mXBassCrossFreq = xBassCrossFreq; }

	public boolean getSVMEnable() { return mSVMEnable; }
	public void setSVMEnable(boolean svmEnable) { mSVMEnable = svmEnable; }

	public float getSVMLevel() { return mSVMLevel; }
	public void setSVMLevel(float svmLevel) { mSVMLevel = svmLevel; }

	public int getSVMMode() { return mSVMMode; }
	public void setSVMMode(int svmMode) { mSVMMode = svmMode; }

	public boolean getDlgPlusEnable() { return mDlgPlusEnable; }
	public void setDlgPlusEnable(boolean dlgPlusEnable) { mDlgPlusEnable = dlgPlusEnable; }

	public float getDlgPlusLevel() { return mDlgPlusLevel; }
	public void setDlgPlusLevel(float dlgPlusLevel) { mDlgPlusLevel = dlgPlusLevel; }

	public boolean getVoiceFXEnable() { return mVoiceFXEnable; }
	public void setVoiceFXEnable(boolean voiceFXEnable) { mVoiceFXEnable = voiceFXEnable; }

	public int getVoiceFXPreset() { return mVoiceFXPreset; }
	public void setVoiceFXPreset(int voiceFXPreset) { mVoiceFXPreset = voiceFXPreset; }

	public boolean getVIPSVMEnable() { return mVIPSVMEnable; }
	public void setVIPSVMEnable(boolean vipSVMEnable) { mVIPSVMEnable = vipSVMEnable; }

	public float getVIPSVMLevel() { return mVIPSVMLevel; }
	public void setVIPSVMLevel(float vipSVMlevel) { mVIPSVMLevel = vipSVMlevel; }

	public boolean getNREnable() { return mNREnable; }
	public void setNREnable(boolean nrEnable) { mNREnable = nrEnable; }

	public boolean getAECEnable() { return mAECEnable; }
	public void setAECEnable(boolean aecEnable) { mAECEnable = aecEnable; }

	public boolean getVoiceFocusEnable() { return mVoiceFocusEnable; }
	public void setVoiceFocusEnable(boolean voiceFocusEnable) { mVoiceFocusEnable = voiceFocusEnable; }

	public int getVoiceFocusAngle() { return mVoiceFocusAngle; }
	public void setVoiceFocusAngle(int voiceFocusAngle) { mVoiceFocusAngle = voiceFocusAngle; }

	public boolean getBassMgtEnable() { return mBassMgtEnable; }
	public void setBassMgtEnable(boolean bassMgtEnable) { mBassMgtEnable = bassMgtEnable; }

	public int getBassMgtCrossFreq() { return mBassMgtCrossFreq; }
	public void setBassMgtCrossFreq(int bassMgtCrossFreq) { mBassMgtCrossFreq = bassMgtCrossFreq; }

	public boolean getBassMgtGain() { return mBassMgtGain; }
	public void setBassMgtGain(boolean bassMgtGain) { mBassMgtGain = bassMgtGain; }

	public boolean getMicEQEnable() { return mMicEQEnable; }
	public void setMicEQEnable(boolean micEQEnable) { mMicEQEnable = micEQEnable; }

	public int getMicEQPreset() { return mMicEQPreset; }
	public void setMicEQPreset(int micEQPreset) { mMicEQPreset = micEQPreset; }
	
	public int getDolbyDRCMode() { return mDolbyDRCMode; }
	public void setDolbyDRCMode(int dolbyDRCMode) { mDolbyDRCMode = dolbyDRCMode; }

	public boolean getSpkEQEnable() { return mSpkEQEnable; }
	public void setSpkEQEnable(boolean spkEQEnable) { mSpkEQEnable = spkEQEnable; }

	public int getSpkEQPreset() { return mSpkEQPreset; }
	public void setSpkEQPreset(int spkEQPreset) { mSpkEQPreset = spkEQPreset; }

	public int getSpkEQPreamp() { return mSpkEQPreamp; }
	public void setSpkEQPreamp(int spkEQPreamp) { mSpkEQPreamp = spkEQPreamp; }

	public int getSpkEQBand0() { return mSpkEQBand0; }
	public void setSpkEQBand0(int spkEQBand0) { mSpkEQBand0 = spkEQBand0; }

	public int getSpkEQBand1() { return mSpkEQBand1; }
	public void setSpkEQBand1(int spkEQBand1) { mSpkEQBand1 = spkEQBand1; }

	public int getSpkEQBand2() { return mSpkEQBand2; }
	public void setSpkEQBand2(int spkEQBand2) { mSpkEQBand2 = spkEQBand2; }

	public int getSpkEQBand3() { return mSpkEQBand3; }
	public void setSpkEQBand3(int spkEQBand3) { mSpkEQBand3 = spkEQBand3; }

	public int getSpkEQBand4() { return mSpkEQBand4; }
	public void setSpkEQBand4(int spkEQBand4) { mSpkEQBand4 = spkEQBand4; }

	public int getSpkEQBand5() { return mSpkEQBand5; }
	public void setSpkEQBand5(int spkEQBand5) { mSpkEQBand5 = spkEQBand5; }

	public int getSpkEQBand6() { return mSpkEQBand6; }
	public void setSpkEQBand6(int spkEQBand6) { mSpkEQBand6 = spkEQBand6; }

	public int getSpkEQBand7() { return mSpkEQBand7; }
	public void setSpkEQBand7(int spkEQBand7) { mSpkEQBand7 = spkEQBand7; }

	public int getSpkEQBand8() { return mSpkEQBand8; }
	public void setSpkEQBand8(int spkEQBand8) { mSpkEQBand8 = spkEQBand8; }

	public int getSpkEQBand9() { return mSpkEQBand9; }
	public void setSpkEQBand9(int spkEQBand9) { mSpkEQBand9 = spkEQBand9; }

	/**
	 * Leaves every field at its declared default: ID -1, strings null, flags false and numbers 0.
	 */
	public CtUserProfileItem() {
	}

	/**
	 * Assigns each argument to its field in declaration order; because long runs of parameters
	 * share a type (for example the twelve trailing ints), passing two of them in swapped order
	 * compiles without error and silently stores them in the wrong fields.
	 */
	public CtUserProfileItem(int profileID,
							 String GUID,
							 String avatar,
							 String deviceID,
							 String profileName,
							 float version,
							 boolean surroundEnable,
							 float surroundLevel,
							 boolean crystalizerEnable,
							 float crystalizerLevel,
							 boolean xBassEnable,
							 float xBassLevel,
							 int xBassCrossFreq,
							 boolean svmEnable,
							 float svmLevel,
							 int svmMode,
							 boolean dlgPlusEnable,
							 float dlgPlusLevel,
							 boolean voiceFXEnable,
							 int voiceFXPreset,
							 boolean vipSVMEnable,
							 float vipSVMlevel,
							 boolean nrEnable,
							 boolean aecEnable,
							 boolean voiceFocusEnable,
							 int voiceFocusAngle,
							 boolean bassMgtEnable,
							 int bassMgtCrossFreq,
							 boolean bassMgtGain,
							 boolean micEQEnable,
							 int micEQPreset,
							 int dolbyDRCMode,
							 boolean spkEQEnable,
							 int spkEQPreset,
							 int spkEQPreamp,
							 int spkEQBand0,
							 int spkEQBand1,
							 int spkEQBand2,
							 int spkEQBand3,
							 int spkEQBand4,
							 int spkEQBand5,
							 int spkEQBand6,
							 int spkEQBand7,
							 int spkEQBand8,
							 int spkEQBand9) {
		// Identity fields first, mirroring the first six values in the parcel layout.
		mProfileID = profileID;
		mGUID = GUID;
		mAvatar = avatar;
		mDeviceID = deviceID;
		mProfileName = profileName;
		mVersion = version;

		// Effect settings follow in the same sequence the parcel methods use, which makes the
		// three lists easy to compare field by field.
		mSurroundEnable = surroundEnable;
		mSurroundLevel = surroundLevel;
		mCrystalizerEnable = crystalizerEnable;
		mCrystalizerLevel = crystalizerLevel;
		mXBassEnable = xBassEnable;
		mXBassLevel = xBassLevel;
		mXBassCrossFreq = xBassCrossFreq;
		mSVMEnable = svmEnable;
		mSVMLevel = svmLevel;
		mSVMMode = svmMode;
		mDlgPlusEnable = dlgPlusEnable;
		mDlgPlusLevel = dlgPlusLevel;
		mVoiceFXEnable = voiceFXEnable;
		mVoiceFXPreset = voiceFXPreset;
		mVIPSVMEnable = vipSVMEnable;
		mVIPSVMLevel = vipSVMlevel;
		mNREnable = nrEnable;
		mAECEnable = aecEnable;
		mVoiceFocusEnable = voiceFocusEnable;
		mVoiceFocusAngle = voiceFocusAngle;
		mBassMgtEnable = bassMgtEnable;
		mBassMgtCrossFreq = bassMgtCrossFreq;
		mBassMgtGain = bassMgtGain;
		mMicEQEnable = micEQEnable;
		mMicEQPreset = micEQPreset;
		mDolbyDRCMode = dolbyDRCMode;
		mSpkEQEnable = spkEQEnable;
		mSpkEQPreset = spkEQPreset;
		mSpkEQPreamp = spkEQPreamp;
		mSpkEQBand0 = spkEQBand0;
		mSpkEQBand1 = spkEQBand1;
		mSpkEQBand2 = spkEQBand2;
		mSpkEQBand3 = spkEQBand3;
		mSpkEQBand4 = spkEQBand4;
		mSpkEQBand5 = spkEQBand5;
		mSpkEQBand6 = spkEQBand6;
		mSpkEQBand7 = spkEQBand7;
		mSpkEQBand8 = spkEQBand8;
		mSpkEQBand9 = spkEQBand9;
	}

	/**
	 * Field-by-field copy through the full constructor; strings are shared references, which is
	 * harmless because Java strings are immutable, and a null argument throws NullPointerException
	 * on the first field access.
	 */
	public CtUserProfileItem(CtUserProfileItem copy) {
		// The argument order here must match the full constructor's parameter order exactly, since
		// several neighbouring arguments share a type and a mismatch would not be caught by the
		// compiler.
		this(copy.mProfileID,
				copy.mGUID,
				copy.mAvatar,
				copy.mDeviceID,
				copy.mProfileName,
				copy.mVersion,
				copy.mSurroundEnable,
				copy.mSurroundLevel,
				copy.mCrystalizerEnable,
				copy.mCrystalizerLevel,
				copy.mXBassEnable,
				copy.mXBassLevel,
				copy.mXBassCrossFreq,
				copy.mSVMEnable,
				copy.mSVMLevel,
				copy.mSVMMode,
				copy.mDlgPlusEnable,
				copy.mDlgPlusLevel,
				copy.mVoiceFXEnable,
				copy.mVoiceFXPreset,
				copy.mVIPSVMEnable,
				copy.mVIPSVMLevel,
				copy.mNREnable,
				copy.mAECEnable,
				copy.mVoiceFocusEnable,
				copy.mVoiceFocusAngle,
				copy.mBassMgtEnable,
				copy.mBassMgtCrossFreq,
				copy.mBassMgtGain,
				copy.mMicEQEnable,
				copy.mMicEQPreset,
				copy.mDolbyDRCMode,
				copy.mSpkEQEnable,
				copy.mSpkEQPreset,
				copy.mSpkEQPreamp,
				copy.mSpkEQBand0,
				copy.mSpkEQBand1,
				copy.mSpkEQBand2,
				copy.mSpkEQBand3,
				copy.mSpkEQBand4,
				copy.mSpkEQBand5,
				copy.mSpkEQBand6,
				copy.mSpkEQBand7,
				copy.mSpkEQBand8,
				copy.mSpkEQBand9);
	}

	/**
	 * Builds an item without identity: it passes ID -1 and GUID null, the same values the empty
	 * constructor leaves, so such an item differs from a default one only in the avatar, device
	 * ID, name, version and effect settings supplied here.
	 */
	public CtUserProfileItem(String avatar,
							 String deviceID,
							 String profileName,
							 float version,
							 boolean surroundEnable,
							 float surroundLevel,
							 boolean crystalizerEnable,
							 float crystalizerLevel,
							 boolean xBassEnable,
							 float xBassLevel,
							 int xBassCrossFreq,
							 boolean svmEnable,
							 float svmLevel,
							 int svmMode,
							 boolean dlgPlusEnable,
							 float dlgPlusLevel,
							 boolean voiceFXEnable,
							 int voiceFXPreset,
							 boolean vipsvmEnable,
							 float vipsvmLevel,
							 boolean nrEnable,
							 boolean aecEnable,
							 boolean voiceFocusEnable,
							 int voiceFocusAngle,
							 boolean bassMgtEnable,
							 int bassMgtCrossFreq,
							 boolean bassMgtGain,
							 boolean micEQEnable,
							 int micEQPreset,
							 int dolbyDRCMode,
							 boolean spkEQEnable,
							 int spkEQPreset,
							 int spkEQPreamp,
							 int spkEQBand0,
							 int spkEQBand1,
							 int spkEQBand2,
							 int spkEQBand3,
							 int spkEQBand4,
							 int spkEQBand5,
							 int spkEQBand6,
							 int spkEQBand7,
							 int spkEQBand8,
							 int spkEQBand9) {
		// For example, calling this with name "Game" and version 2.0f yields getProfileID() == -1
		// and getGUID() == null until setProfileID and setGUID are called.
		this(-1, null, avatar, deviceID, profileName, version,
				surroundEnable,
				surroundLevel,
				crystalizerEnable,
				crystalizerLevel,
				xBassEnable,
				xBassLevel,
				xBassCrossFreq,
				svmEnable,
				svmLevel,
				svmMode,
				dlgPlusEnable,
				dlgPlusLevel,
				voiceFXEnable,
				voiceFXPreset,
				vipsvmEnable,
				vipsvmLevel,
				nrEnable,
				aecEnable,
				voiceFocusEnable,
				voiceFocusAngle,
				bassMgtEnable,
				bassMgtCrossFreq,
				bassMgtGain,
				micEQEnable,
				micEQPreset,
				dolbyDRCMode,
				spkEQEnable,
				spkEQPreset,
				spkEQPreamp,
				spkEQBand0,
				spkEQBand1,
				spkEQBand2,
				spkEQBand3,
				spkEQBand4,
				spkEQBand5,
				spkEQBand6,
				spkEQBand7,
				spkEQBand8,
				spkEQBand9);
	}

	/**
	 * Reads the values in exactly the order writeToParcel wrote them; Parcel has no field tags, so
	 * one missing or extra read shifts every later value, and reading a float where an int was
	 * written reinterprets its bits rather than converting the number.
	 */
	private CtUserProfileItem(Parcel in) {
		mProfileID = in.readInt();
		mGUID = in.readString();
		mAvatar = in.readString();
		mDeviceID = in.readString();
		mProfileName = in.readString();
		mVersion = in.readFloat();

		// Decodes a flag as true for any nonzero int: writeToParcel emits 1 for true, which
		// becomes true again, and 0 becomes false, so a round trip preserves every flag.
		mSurroundEnable = (in.readInt() != 0);
		mSurroundLevel = in.readFloat();
		mCrystalizerEnable = (in.readInt() != 0);
		mCrystalizerLevel = in.readFloat();
		mXBassEnable = (in.readInt() != 0);
		mXBassLevel = in.readFloat();
		// Crossover frequency is read as an int right after the XBass level float, matching the
		// write side's int-after-float sequence.
		mXBassCrossFreq = in.readInt();
		mSVMEnable = (in.readInt() != 0);
		mSVMLevel = in.readFloat();
		mSVMMode = in.readInt();
		mDlgPlusEnable = (in.readInt() != 0);
		mDlgPlusLevel = in.readFloat();
		mVoiceFXEnable = (in.readInt() != 0);
		mVoiceFXPreset = in.readInt();
		mVIPSVMEnable = (in.readInt() != 0);
		mVIPSVMLevel = in.readFloat();
		mNREnable = (in.readInt() != 0);
		mAECEnable = (in.readInt() != 0);
		mVoiceFocusEnable = (in.readInt() != 0);
		mVoiceFocusAngle = in.readInt();
		mBassMgtEnable = (in.readInt() != 0);
		mBassMgtCrossFreq = in.readInt();
		// Read back with the same nonzero test as the other flags, since the writer encodes it as
		// 1 or 0.
		mBassMgtGain = (in.readInt() != 0);
		mMicEQEnable = (in.readInt() != 0);
		mMicEQPreset = in.readInt();
		mDolbyDRCMode = in.readInt();
		mSpkEQEnable = (in.readInt() != 0);
		mSpkEQPreset = in.readInt();
		mSpkEQPreamp = in.readInt();
		// Bands are read from 0 to 9 in ascending order, the same order writeToParcel uses;
		// reversing either side alone would mirror the curve.
		mSpkEQBand0 = in.readInt();
		mSpkEQBand1 = in.readInt();
		mSpkEQBand2 = in.readInt();
		mSpkEQBand3 = in.readInt();
		mSpkEQBand4 = in.readInt();
		mSpkEQBand5 = in.readInt();
		mSpkEQBand6 = in.readInt();
		mSpkEQBand7 = in.readInt();
		mSpkEQBand8 = in.readInt();
		mSpkEQBand9 = in.readInt();
	}

	/**
	 * The flag argument is ignored; every call writes the same sequence of 45 values regardless of
	 * flags, with strings first among the identity fields and the ten EQ bands last.
	 */
	@Override
	public void writeToParcel(Parcel out, int flag) {
		// The ID goes first so it is the first value the Parcel constructor reads; moving it would
		// break every parcel written by the other order.
		out.writeInt(mProfileID);
		out.writeString(mGUID);
		out.writeString(mAvatar);
		out.writeString(mDeviceID);
		out.writeString(mProfileName);
		out.writeFloat(mVersion);

		// Each boolean becomes 1 or 0 through a conditional, and the Parcel constructor turns them
		// back with a nonzero test.
		out.writeInt(mSurroundEnable ? 1 : 0);
		out.writeFloat(mSurroundLevel);
		out.writeInt(mCrystalizerEnable ? 1 : 0);
		out.writeFloat(mCrystalizerLevel);
		out.writeInt(mXBassEnable ? 1 : 0);
		out.writeFloat(mXBassLevel);
		out.writeInt(mXBassCrossFreq);
		out.writeInt(mSVMEnable ? 1 : 0);
		out.writeFloat(mSVMLevel);
		out.writeInt(mSVMMode);
		out.writeInt(mDlgPlusEnable ? 1 : 0);
		out.writeFloat(mDlgPlusLevel);
		out.writeInt(mVoiceFXEnable ? 1 : 0);
		out.writeInt(mVoiceFXPreset);
		out.writeInt(mVIPSVMEnable ? 1 : 0);
		// The VIPSVM level is written as a float between its flag and the noise reduction flag,
		// which is why the reader calls readFloat at that point.
		out.writeFloat(mVIPSVMLevel);
		out.writeInt(mNREnable ? 1 : 0);
		out.writeInt(mAECEnable ? 1 : 0);
		out.writeInt(mVoiceFocusEnable ? 1 : 0);
		out.writeInt(mVoiceFocusAngle);
		out.writeInt(mBassMgtEnable ? 1 : 0);
		out.writeInt(mBassMgtCrossFreq);
		out.writeInt(mBassMgtGain ? 1 : 0);
		out.writeInt(mMicEQEnable ? 1 : 0);
		out.writeInt(mMicEQPreset);
		out.writeInt(mDolbyDRCMode);
		out.writeInt(mSpkEQEnable ? 1 : 0);
		out.writeInt(mSpkEQPreset);
		out.writeInt(mSpkEQPreamp);
		// The ten band ints close the stream; anything added later must be appended on both sides
		// at the same position to stay aligned.
		out.writeInt(mSpkEQBand0);
		out.writeInt(mSpkEQBand1);
		out.writeInt(mSpkEQBand2);
		out.writeInt(mSpkEQBand3);
		out.writeInt(mSpkEQBand4);
		out.writeInt(mSpkEQBand5);
		out.writeInt(mSpkEQBand6);
		out.writeInt(mSpkEQBand7);
		out.writeInt(mSpkEQBand8);
		out.writeInt(mSpkEQBand9);
	}

	/**
	 * Returns 0 because the object holds only ints, floats, booleans and strings and no file
	 * descriptors, which is what this Parcelable method reports.
	 */
	@Override
	public int describeContents() {
		return 0;
	}
}
