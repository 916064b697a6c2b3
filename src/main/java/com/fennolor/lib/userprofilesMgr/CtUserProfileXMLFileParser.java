/*
 * Reads and writes a single user profile as XML. parse pulls events from the input and creates an
 * item at the profile start tag. It fills the item from child element text and from the attributes
 * of setting elements, then stops at the first profile end tag, so it returns a list of at most
 * that one item. write builds the whole document in a StringWriter through XmlSerializer, then
 * copies it to the output stream in one write and closes the stream. The private helpers turn
 * missing attributes into false or 0, so a file lacking a setting still loads with defaults.
 */
package com.fennolor.lib.userprofilesMgr;

import android.content.Context;
import android.util.Xml;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class CtUserProfileXMLFileParser extends CtBaseUserProfileXMLFileParser
{
	private final static String TAG = "CtUserProfileXMLFileParser";	

	public CtUserProfileXMLFileParser (final Context context, final File file)
	{
		super(context, file);
	}
	
	public CtUserProfileXMLFileParser (final Context context, final InputStream inputStream)
	{
		super(context, inputStream);
	}
	
	public CtUserProfileXMLFileParser (final Context context, final OutputStream outputStream)
	{
		super(context, outputStream);
	}
	
	/**
	 * Every failure, whether unreadable input or a malformed number, comes back as a
	 * RuntimeException wrapping the cause. The list is created at START_DOCUMENT, so input without
	 * a complete profile element yields an empty list. The input stream is not closed here.
	 */
	public List<CtUserProfileItem> parse() throws RuntimeException
	{
		CtUtilityLogger.d(TAG, "parse()");

		// Stays null until a profile start tag arrives, so the item != null check skips any child
		// tags that come before it.
		CtUserProfileItem item = null;
		List<CtUserProfileItem> itemList = null;
		XmlPullParser parser = Xml.newPullParser();

		try {
			parser.setInput(getInputStream(), "UTF-8");
			boolean bDone = false;
				 
			// bDone ends the loop right after the first completed profile, so nothing later in the
			// document is read, including any further profile elements.
			for(int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT && !bDone; eventType = parser.next())
			{
				switch(eventType)
				{
					case XmlPullParser.START_DOCUMENT:
						itemList = new ArrayList<CtUserProfileItem>();
						break;					
					
					// Names are compared case-insensitively, so <Profile> and <PROFILE> both start
					// an item. Unlisted tags such as info and settings fall through, and only
					// their children are handled.
					case XmlPullParser.START_TAG:
						String tagname = parser.getName();						
						if (tagname.equalsIgnoreCase(PROFILE))
						{
							CtUtilityLogger.d(TAG, "Start Tag: " + PROFILE);
							item = new CtUserProfileItem();
						}
						else if (item != null)
						{
							// nextText reads the element's text and leaves the parser on that
							// element's END_TAG, which the loop's next() then steps past, so these
							// end tags never reach the END_TAG case. Number parsing is strict: a
							// profile_id of "3" gives 3, but "3.0" throws and aborts the whole
							// parse.
							if (tagname.equalsIgnoreCase(UNIQUE_ID))
								item.setGUID(parser.nextText());
							else if (tagname.equalsIgnoreCase(AVATAR))
								item.setAvatar(parser.nextText());
							else if (tagname.equalsIgnoreCase(DEVICE_ID))
								item.setDeviceID(parser.nextText());
							else if (tagname.equalsIgnoreCase(PROFILE_ID))
								item.setProfileID(Integer.parseInt(parser.nextText()));
							else if (tagname.equalsIgnoreCase(PROFILE_NAME))
								item.setProfileName(parser.nextText());
							else if (tagname.equalsIgnoreCase(VERSION))
								item.setVersion(Float.parseFloat(parser.nextText()));
							else if (tagname.equalsIgnoreCase(SURROUND))
							{
								// Setting elements carry their values in attributes, not text. For
								// example, <surround enable="true" level="0.5"/> gives enable true
								// and level 0.5, while a missing level gives 0.
								item.setSurroundEnable(getAttributeBoolValue(parser, ENABLE));
								item.setSurroundLevel(getAttributeFloatValue(parser, LEVEL));
							}							
							else if (tagname.equalsIgnoreCase(CRYSTALIZER))
							{
								item.setCrystalizerEnable(getAttributeBoolValue(parser, ENABLE));
								item.setCrystalizerLevel(getAttributeFloatValue(parser, LEVEL));
							}							
							else if (tagname.equalsIgnoreCase(XBASS))
							{
								item.setXBassEnable(getAttributeBoolValue(parser, ENABLE));
								item.setXBassLevel(getAttributeFloatValue(parser, LEVEL));
								item.setXBassCrossFreq(getAttributeIntValue(parser, CROSS_FREQ));
							}
							else if (tagname.equalsIgnoreCase(SVM))
							{
								item.setSVMEnable(getAttributeBoolValue(parser, ENABLE));
								item.setSVMLevel(getAttributeFloatValue(parser, LEVEL));
								item.setSVMMode(getAttributeIntValue(parser, MODE));
							}							
							else if (tagname.equalsIgnoreCase(DLGPLUS))
							{
								item.setDlgPlusEnable(getAttributeBoolValue(parser, ENABLE));
								item.setDlgPlusLevel(getAttributeFloatValue(parser, LEVEL));
							}							
							else if (tagname.equalsIgnoreCase(VOICEFX))
							{
								item.setVoiceFXEnable(getAttributeBoolValue(parser, ENABLE));
								item.setVoiceFXPreset(getAttributeIntValue(parser, PRESET));
							}							
							else if (tagname.equalsIgnoreCase(VIP_SVM))
							{
								item.setVIPSVMEnable(getAttributeBoolValue(parser, ENABLE));
								item.setVIPSVMLevel(getAttributeFloatValue(parser, LEVEL));
							}							
							else if (tagname.equalsIgnoreCase(NR))
								item.setNREnable(getAttributeBoolValue(parser, ENABLE));
							else if (tagname.equalsIgnoreCase(AEC))
								item.setAECEnable(getAttributeBoolValue(parser, ENABLE));
							else if (tagname.equalsIgnoreCase(MIC_EQ))
							{
								item.setMicEQEnable(getAttributeBoolValue(parser, ENABLE));
								item.setMicEQPreset(getAttributeIntValue(parser, PRESET));
							}							
							else if (tagname.equalsIgnoreCase(DOLBY_DRC))
							{
							// Only the mode attribute is read for this element; it has no enable
							// flag.
							item.setDolbyDRCMode(getAttributeIntValue(parser, MODE));
							
							} 
							else if (tagname.equalsIgnoreCase(VOICE_FOCUS))
							{
								item.setVoiceFocusEnable(getAttributeBoolValue(parser, ENABLE));
								// The angle is stored in the level attribute and read as a float,
								// then truncated, so level="30.9" gives 30.
								item.setVoiceFocusAngle((int)getAttributeFloatValue(parser, LEVEL));
							}
							else if (tagname.equalsIgnoreCase(BASS_MGT))
							{
								item.setBassMgtEnable(getAttributeBoolValue(parser, ENABLE));
								item.setBassMgtCrossFreq(getAttributeIntValue(parser, CROSS_FREQ));
								// gain is read as a boolean, so only the text "true" (in any case)
								// sets it, and a numeric value such as "6" reads as false.
								item.setBassMgtGain(getAttributeBoolValue(parser, GAIN));
							}							
							else if (tagname.equalsIgnoreCase(SPK_EQ))
							{
								// The preset, preamp and the ten fixed attributes band0 to band9
								// are each read separately, and any attribute that is absent reads
								// as 0.
								item.setSpkEQEnable(getAttributeBoolValue(parser, ENABLE));
								item.setSpkEQPreset(getAttributeIntValue(parser, PRESET));								
								item.setSpkEQPreamp(getAttributeIntValue(parser, PREAMP));								
								item.setSpkEQBand0(getAttributeIntValue(parser, BAND0));
								item.setSpkEQBand1(getAttributeIntValue(parser, BAND1));
								item.setSpkEQBand2(getAttributeIntValue(parser, BAND2));
								item.setSpkEQBand3(getAttributeIntValue(parser, BAND3));
								item.setSpkEQBand4(getAttributeIntValue(parser, BAND4));
								item.setSpkEQBand5(getAttributeIntValue(parser, BAND5));
								item.setSpkEQBand6(getAttributeIntValue(parser, BAND6));
								item.setSpkEQBand7(getAttributeIntValue(parser, BAND7));
								item.setSpkEQBand8(getAttributeIntValue(parser, BAND8));
								item.setSpkEQBand9(getAttributeIntValue(parser, BAND9));								
							}
						}
						break;
					
					case XmlPullParser.END_TAG:
						// An item is added only when its element closes. A profile end tag with no
						// matching start leaves item null and is ignored.
						if( parser.getName().equalsIgnoreCase(PROFILE) && itemList != null && item != null) 
						{ 
							itemList.add(item);
							bDone = true;
						}
						break;
						
					default:
						break;
				}
			}
			
			return itemList;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}		
	}

	private String getAttributeStringValue(final XmlPullParser parser, final String attrName)
	{
		final String value = parser.getAttributeValue(null, attrName);
		return (value == null) ? "" : value;
	}	
	
	/**
	 * Only a case-insensitive "true" yields true. "TRUE" gives true, while "1", "yes" or a missing
	 * attribute give false.
	 */
	private boolean getAttributeBoolValue(final XmlPullParser parser, final String attrName)
	{
		final String value = parser.getAttributeValue(null, attrName);	
		return (value == null) ? false : (value.equalsIgnoreCase("true"));
	}
	
	/**
	 * A missing attribute gives 0, but a present non-integer such as "2.5" or "" throws
	 * NumberFormatException, which parse turns into a RuntimeException.
	 */
	private int getAttributeIntValue(final XmlPullParser parser, final String attrName)
	{

		final String value = parser.getAttributeValue(null, attrName);
		return (value == null) ? 0 : Integer.parseInt(value);
	}
	
	/**
	 * A missing attribute gives 0. Otherwise Float.parseFloat is used, so "0.75" gives 0.75f and
	 * "1" gives 1.0f.
	 */
	private float getAttributeFloatValue(final XmlPullParser parser, final String attrName)
	{
		final String value = parser.getAttributeValue(null, attrName);
		return (value == null) ?  0 : Float.parseFloat(value);
	}
	
	
	/**
	 * Writes info with unique_id, device_id, profile_name and version as element text. It then
	 * writes settings with one attribute-only element per effect, using the same names parse looks
	 * for. The stream is closed at the end, even one the caller supplied.
	 */
	public void write(final CtUserProfileItem item) throws RuntimeException
	{
		try {
			final OutputStream outputStream = getOutputStream();			
			final XmlSerializer serializer = Xml.newSerializer();
			final StringWriter writer = new StringWriter();
			
			serializer.setOutput(writer);
			// Passing true as the standalone flag puts standalone='yes' in the XML declaration.
			serializer.startDocument("UTF-8", true);
			serializer.startTag(null, PROFILE);
		
			serializer.startTag(null, INFO);
			
			serializer.startTag(null, UNIQUE_ID);
			// serializer.text escapes markup characters in the value, so a name containing < or &
			// still produces well-formed XML.
			serializer.text(item.getGUID());
			serializer.endTag(null, UNIQUE_ID);
			
			serializer.startTag(null, DEVICE_ID);
			serializer.text(item.getDeviceID());
			serializer.endTag(null, DEVICE_ID);
			
			serializer.startTag(null, PROFILE_NAME);
			serializer.text(item.getProfileName());
			serializer.endTag(null, PROFILE_NAME);

			serializer.startTag(null, VERSION);
			// For example, 1.5f is written as "1.5", which Float.parseFloat in parse reads back as
			// the same value.
			serializer.text(String.valueOf(item.getVersion()));
			serializer.endTag(null, VERSION);			
			
			serializer.endTag(null, INFO);
						
			serializer.startTag(null, SETTINGS);
			
			serializer.startTag(null, SURROUND);
			serializer.attribute(null, ENABLE, String.valueOf(item.getSurroundEnable()));
			serializer.attribute(null, LEVEL, String.valueOf(item.getSurroundLevel()));
			serializer.endTag(null, SURROUND);
			
			serializer.startTag(null, CRYSTALIZER);
			serializer.attribute(null, ENABLE, String.valueOf(item.getCrystalizerEnable()));			
			serializer.attribute(null, LEVEL, String.valueOf(item.getCrystalizerLevel()));
			serializer.endTag(null, CRYSTALIZER);

			serializer.startTag(null, XBASS);
			serializer.attribute(null, ENABLE, String.valueOf(item.getXBassEnable()));
			serializer.attribute(null, LEVEL, String.valueOf(item.getXBassLevel()));
			serializer.attribute(null, CROSS_FREQ, String.valueOf(item.getXBassCrossFreq()));
			serializer.endTag(null, XBASS);
						
			serializer.startTag(null, SVM);
			serializer.attribute(null, ENABLE, String.valueOf(item.getSVMEnable()));
			serializer.attribute(null, LEVEL, String.valueOf(item.getSVMLevel()));
			serializer.attribute(null, MODE, String.valueOf(item.getSVMMode()));
			serializer.endTag(null, SVM);
			
			serializer.startTag(null, DLGPLUS);
			serializer.attribute(null, ENABLE, String.valueOf(item.getDlgPlusEnable()));
			serializer.attribute(null, LEVEL, String.valueOf(item.getDlgPlusLevel()));
			serializer.endTag(null, DLGPLUS);
			
			serializer.startTag(null, VOICEFX);
			serializer.attribute(null, ENABLE, String.valueOf(item.getVoiceFXEnable()));
			serializer.attribute(null, PRESET, String.valueOf(item.getVoiceFXPreset()));
			serializer.endTag(null, VOICEFX);
			
			serializer.startTag(null, VIP_SVM);
			serializer.attribute(null, ENABLE, String.valueOf(item.getVIPSVMEnable()));
			serializer.attribute(null, LEVEL, String.valueOf(item.getVIPSVMLevel()));
			serializer.endTag(null, VIP_SVM);
			
			serializer.startTag(null, NR);
			serializer.attribute(null, ENABLE, String.valueOf(item.getNREnable()));
			serializer.endTag(null, NR);
			
			serializer.startTag(null, AEC);
			serializer.attribute(null, ENABLE, String.valueOf(item.getAECEnable()));
			serializer.endTag(null, AEC);
			
			serializer.startTag(null, MIC_EQ);
			serializer.attribute(null, ENABLE, String.valueOf(item.getMicEQEnable()));
			serializer.attribute(null, PRESET, String.valueOf(item.getMicEQPreset()));
			serializer.endTag(null, MIC_EQ);
			
			serializer.startTag(null, DOLBY_DRC);
			serializer.attribute(null, MODE, String.valueOf(item.getDolbyDRCMode()));
			serializer.endTag(null, DOLBY_DRC);
			
			serializer.startTag(null, VOICE_FOCUS);
			serializer.attribute(null, ENABLE, String.valueOf(item.getVoiceFocusEnable()));
			// The angle goes into the level attribute, which is where parse reads it back through
			// its float-then-int conversion.
			serializer.attribute(null, LEVEL, String.valueOf(item.getVoiceFocusAngle()));
			serializer.endTag(null, VOICE_FOCUS);
			
			serializer.startTag(null, BASS_MGT);
			serializer.attribute(null, ENABLE, String.valueOf(item.getBassMgtEnable()));
			serializer.attribute(null, CROSS_FREQ, String.valueOf(item.getBassMgtCrossFreq()));
			serializer.attribute(null, GAIN, String.valueOf(item.getBassMgtGain()));
			serializer.endTag(null, BASS_MGT);
			
			serializer.startTag(null, SPK_EQ);
			serializer.attribute(null, ENABLE, String.valueOf(item.getSpkEQEnable()));
			serializer.attribute(null, PRESET, String.valueOf(item.getSpkEQPreset()));
			serializer.attribute(null, PREAMP, String.valueOf(item.getSpkEQPreamp()));
			serializer.attribute(null, BAND0, String.valueOf(item.getSpkEQBand0()));
			serializer.attribute(null, BAND1, String.valueOf(item.getSpkEQBand1()));
			serializer.attribute(null, BAND2, String.valueOf(item.getSpkEQBand2()));
			serializer.attribute(null, BAND3, String.valueOf(item.getSpkEQBand3()));
			serializer.attribute(null, BAND4, String.valueOf(item.getSpkEQBand4()));
			serializer.attribute(null, BAND5, String.valueOf(item.getSpkEQBand5()));
			serializer.attribute(null, BAND6, String.valueOf(item.getSpkEQBand6()));
			serializer.attribute(null, BAND7, String.valueOf(item.getSpkEQBand7()));
			serializer.attribute(null, BAND8, String.valueOf(item.getSpkEQBand8()));
			serializer.attribute(null, BAND9, String.valueOf(item.getSpkEQBand9()));
			serializer.endTag(null, SPK_EQ);
			
			serializer.endTag(null, SETTINGS);	
			
			serializer.endTag(null, PROFILE);
			// endDocument closes any tags still open, and flush pushes the serializer's pending
			// output into the StringWriter so that toString below sees the complete document.
			serializer.endDocument();
			serializer.flush();
			// getBytes uses the platform default charset, which is UTF-8 on Android and so matches
			// the declared encoding. The close that follows also flushes the buffered file stream
			// from getOutputStream; without it, the file could stay empty.
			outputStream.write(writer.toString().getBytes());
			outputStream.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
