package com.fennolor.ossrv.webredirect;

import android.content.Context;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Lazily downloads and parses the redirect XML, then serves the link URLs from it.
 */
public class CentralWebRedirect {
	static CentralWebRedirect s_instance = null;
	
	private Context m_context = null;
	private CentralRedirectorXMLDataSet m_redirectorXMLData = null;
	private String mAppName = null;
	
	private static final String TAG = "CentralWebRedirect";
	
	private static final String REDIRECT_XML = "https://www.vendor.example/central/settings.xml";
	/** System property that points the redirect XML elsewhere, e.g. at a copy on this machine. */
	public static final String REDIRECT_XML_PROPERTY = "central.redirect.xml";

	private CentralWebRedirect(){
		CtUtilityLogger.v(TAG, "create CentralWebRedirect");
	}
	
	/**
	 * Initialize the central web redirect
	 * @param context app's context
	 * @param appName specific application name to extract link from the web redirect file
	 */
	public void init(Context context, String appName){
		CtUtilityLogger.v(TAG, "init");
		// Only the first init() call takes effect. Later calls cannot change the context or the
		// app name.
		if(m_context == null) {
			m_context = context.getApplicationContext();
			mAppName = appName;
		}
	}
	
	/**
	 * synchronized makes concurrent first calls share one instance. The other methods are not
	 * synchronized.
	 */
	public static synchronized CentralWebRedirect instance(){
		if(s_instance == null) {
			s_instance = new CentralWebRedirect();
		}
		return s_instance;
	}
	
	/**
	 * Does network I/O on the calling thread, so it must not run on the Android main thread. On
	 * any failure m_redirectorXMLData keeps its old value, and no retry is made here.
	 */
	void parseRedirectorXML() {
        try {
            URL url = new URL(System.getProperty(REDIRECT_XML_PROPERTY, REDIRECT_XML));

            SAXParserFactory spf = SAXParserFactory.newInstance();
            // The handler matches local names, which Android's parser reports by default; other
            // parsers report them only when namespace-aware.
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            // do not resolve external entities from the downloaded document
            try {
                // If the parser rejects these features, the error is only logged and parsing goes
                // on without them.
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                CtUtilityLogger.e(TAG, "parseRedirectorXML:" + e.getMessage());
            }

            CentralRedirectorXMLHandler redirectorXMLHandler = new CentralRedirectorXMLHandler(mAppName);
            xr.setContentHandler(redirectorXMLHandler);
           
            URLConnection ucon = url.openConnection();
            // With these limits, a first call can block for roughly 5 s to connect plus up to 10 s
            // per stalled read.
            ucon.setConnectTimeout(5000);
            ucon.setReadTimeout(10000);
            InputStream is    = ucon.getInputStream();
            // No charset is given, so the platform default is used rather than any encoding
            // declared in the XML.
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(is));

            xr.parse(new InputSource(reader));
            
            // Set only after a full parse. A parse that fails partway never stores partial data.
            m_redirectorXMLData = redirectorXMLHandler.getParsedData();
        } catch (IOException e) {
        	CtUtilityLogger.e(TAG, "parseRedirectorXML:" + e.getMessage());
        } catch (SAXException e) {
        	CtUtilityLogger.e(TAG, "parseRedirectorXML:" + e.getMessage());
        } catch (ParserConfigurationException e) {
        	CtUtilityLogger.e(TAG, "parseRedirectorXML:" + e.getMessage());
        }
	}
	
	/**
	 * Get demo video URL from the web redirect file
	 * @return a URL string if the application name is specific, and there is one link set in the web redirect file. Otherwise return a null.
	 */
	public String getDemoVideoURL() {
		// Until a parse succeeds, every getter call starts a new download. Once it has succeeded,
		// the result is cached and never refreshed.
		if(m_redirectorXMLData == null) {
			parseRedirectorXML();
		}
		return (m_redirectorXMLData == null ) ? null:  m_redirectorXMLData.getVideoUrl();
	}
	
	/**
	 * Get FAQ URL from the web redirect file
	 * @return a URL string if the application name is specific, and there is one link set in the web redirect file. Otherwise return a null.
	 */
	public String getFAQURL() {
		if(m_redirectorXMLData == null) {
			parseRedirectorXML();
		}
		return (m_redirectorXMLData == null ) ? null : m_redirectorXMLData.getFAQUrl();		
	}
	
	/**
	 * Get Resources URL from the web redirect file
	 * @return a URL string if the application name is specific, and there is one link set in the web redirect file. Otherwise return a null.
	 */
	public String getResourcesURL() {	
		if(m_redirectorXMLData == null) {
			parseRedirectorXML();
		}
		return (m_redirectorXMLData == null ) ? null:  m_redirectorXMLData.getResourcesUrl();
		
	}
	
	/**
	 * Get Mic Location URL from the web redirect file
	 * @return a URL string if the application name is specific, and there is one link set in the web redirect file. Otherwise return a null.
	 */
	public String getMicLocationURL() {	
		if(m_redirectorXMLData == null) {
			parseRedirectorXML();
		}
		return (m_redirectorXMLData == null ) ? null: m_redirectorXMLData.getMicLocationUrl();
		
	}
	/**
	 * Get Command Block List URL from the web redirect file
	 * @return a URL string if the application name is specific, and there is one link set in the web redirect file. Otherwise return a null.
	 */
	public String getCommandBlockListURL() {	
		if(m_redirectorXMLData == null) {
			parseRedirectorXML();
		}
		return (m_redirectorXMLData == null ) ? null: m_redirectorXMLData.getCommandBlockListUrl();
		
	}
}
