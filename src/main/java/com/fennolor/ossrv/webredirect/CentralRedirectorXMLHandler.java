/*
 * A SAX handler that fills a CentralRedirectorXMLDataSet from link elements. Three flags track
 * being inside central, inside an accepted links element and inside a link. in_linkType picks the
 * URL field that receives the link's text. A links element is accepted only when its name
 * attribute equals the application name given to the constructor, or any links element when that
 * name is null. startDocument() replaces the data set, so each parse begins empty.
 */
package com.fennolor.ossrv.webredirect;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class CentralRedirectorXMLHandler extends DefaultHandler{
	
	private boolean in_centraltag = false;
	private boolean in_linkstag = false;
	private boolean in_linktag = false;
	/**
	 * Holds one of the LINK_TYPE_ constants and returns to LINK_TYPE_NONE at each closing link
	 * tag.
	 */
	private int in_linkType = LINK_TYPE_NONE;
	private String mAppName = null;
	/** Text of the current link, collected across characters() calls. */
	private StringBuilder mLinkText = new StringBuilder();
	
	private static final int LINK_TYPE_NONE = 0;
	private static final int LINK_TYPE_VIDEO = 1;
	private static final int LINK_TYPE_FAQ = 2;
	private static final int LINK_TYPE_RESOURCES = 3;
	private static final int LINK_TYPE_MIC_LOCATION = 4;
	private static final int LINK_TYPE_COMMAND_BLOCK_LIST = 5;
	private CentralRedirectorXMLDataSet m_centralRedirectorXMLDataSet = new CentralRedirectorXMLDataSet();
	
	public CentralRedirectorXMLHandler(String appName){
		mAppName = appName;
	}

	public CentralRedirectorXMLDataSet getParsedData() {
		return m_centralRedirectorXMLDataSet;
	}

	@Override
	public void startDocument() throws SAXException {
		m_centralRedirectorXMLDataSet = new CentralRedirectorXMLDataSet();
	}

	@Override
	public void endDocument() throws SAXException {
	}

	/** Gets be called on opening tags like:
	 * <tag>
	 * Can provide attribute(s), when xml was like:
	 * <tag attribute="attributeValue">*/
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attr) throws SAXException {
		if(localName.equals("central")) {
			this.in_centraltag = true;
		}
		else if(localName.equals("links")) {
			// A links element outside central is ignored, and links inside it are never collected.
			if(this.in_centraltag) {
				if(true == isValidApplication(attr)) {
					this.in_linkstag = true;
				}
			}
		}
		else if(localName.equals("link")) {
			if(this.in_linkstag) {
				this.in_linktag = true;
				// Clearing the buffer keeps the previous link's text out of this one.
				mLinkText.setLength(0);
				String linkName = attr.getValue("name");
				// Comparing from the constant side handles a missing name attribute. A missing or
				// unknown name gives LINK_TYPE_NONE, so the text is gathered but stored nowhere.
				if("Videos".equals(linkName))
				{
					this.in_linkType = LINK_TYPE_VIDEO;
				}
				else if("FAQ".equals(linkName))
				{
					this.in_linkType = LINK_TYPE_FAQ;
				}
				else if("Resources".equals(linkName))
				{
					this.in_linkType = LINK_TYPE_RESOURCES;
				}
				else if("MicLocation".equals(linkName))
				{
					this.in_linkType = LINK_TYPE_MIC_LOCATION;
				}
				else if("CommandBlockList".equals(linkName))
				{
					this.in_linkType = LINK_TYPE_COMMAND_BLOCK_LIST;
				}
				else {
					this.in_linkType = LINK_TYPE_NONE;
				}
			}
		}
	}

	/** Gets be called on closing tags like:
	 * </tag> */
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if(localName.equals("central")) {
			this.in_centraltag = false;
		}
		else if(localName.equals("links")) {
			if(this.in_centraltag) {
				this.in_linkstag = false;
			}
		}
		else if(localName.equals("link")) {
			if(this.in_linkstag) {
				this.in_linktag = false;
				// Resetting the type stops text after the closing tag from being written into the
				// last field.
				this.in_linkType = LINK_TYPE_NONE;
			}
		}
	}

	/** Gets be called on the following structure:
	 * <tag>characters</tag> */
	@Override
	public void characters(char ch[], int start, int length) {
		// A parser may split one text node across several calls. The chunks are collected, and
		// each call stores the text gathered so far.
		if(this.in_linktag){
			mLinkText.append(ch, start, length);
			if(this.in_linkType == LINK_TYPE_VIDEO) {
				m_centralRedirectorXMLDataSet.setVideoUrl(mLinkText.toString());
			}
			else if(this.in_linkType == LINK_TYPE_FAQ) {
				m_centralRedirectorXMLDataSet.setFAQUrl(mLinkText.toString());
			}
			else if(this.in_linkType == LINK_TYPE_RESOURCES) {
				m_centralRedirectorXMLDataSet.setResourcesUrl(mLinkText.toString());
			}
			else if(this.in_linkType == LINK_TYPE_MIC_LOCATION) {
				m_centralRedirectorXMLDataSet.setMicLocationUrl(mLinkText.toString());
			}
			else if(this.in_linkType == LINK_TYPE_COMMAND_BLOCK_LIST) {
				m_centralRedirectorXMLDataSet.setCommandBlockListUrl(mLinkText.toString());
			}
		}
	}

	/**
	 * With no application name, every links element is accepted. Otherwise a missing name
	 * attribute fails, because equals(null) is false.
	 */
	private boolean isValidApplication(Attributes attr) {

		if(mAppName != null) {
			String appName = attr.getValue("name");
			if(mAppName.equals(appName)) {
				return true;
			}
			else {
				return false;
			}
		}
		return true;
	}
}
