/*
 * Holds the five URLs taken from the redirect XML. Each field stays null until the handler sets
 * it, so a null getter result means that link was absent or not matched.
 */
package com.fennolor.ossrv.webredirect;

class CentralRedirectorXMLDataSet {

	private String m_FAQUrl = null;
	private String m_VideoUrl = null;
	private String m_ResourcesUrl = null;
	private String m_MicLocationUrl=null;
	private String m_CommandBlockListUrl=null;
	
	CentralRedirectorXMLDataSet(){
	}
	
	String getResourcesUrl() {
		return m_ResourcesUrl;
	}
	
	void setResourcesUrl(String mResourcesUrl) {
		this.m_ResourcesUrl = mResourcesUrl;
	}
	
	String getFAQUrl() {
		return m_FAQUrl;
	}

	void setFAQUrl(String mFAQUrl) {
		this.m_FAQUrl = mFAQUrl;
	}
	
	String getVideoUrl() {
		return m_VideoUrl;
	}
	
	void setVideoUrl(String mVideoUrl) {
		this.m_VideoUrl = mVideoUrl;
	}
	
	String getMicLocationUrl() {
		return m_MicLocationUrl;
	}
	
	void setMicLocationUrl(String micLocationUrl) {
		this.m_MicLocationUrl = micLocationUrl;
	}	
	
	String getCommandBlockListUrl() {
		return m_CommandBlockListUrl;
	}
	
	void setCommandBlockListUrl(String commandBlockListUrl) {
		this.m_CommandBlockListUrl = commandBlockListUrl;
	}	
}
