/*
 * Parses a WS-Discovery ProbeMatches SOAP response from an input stream and keeps the text of its
 * To, Address, Types and XAddrs elements. The constructor only wraps the stream and creates a pull
 * parser. messageParser then walks the whole document once, fills the fields and closes the
 * reader. The getters return the stored values, or empty strings for elements that never appeared
 * or when parsing was not run.
 */
package com.velnofen.mobileprint.wsdseach.xml.soap;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ProbeMatches {

    /**
     * Uses the platform default charset and is closed at the end of messageParser, so each
     * instance parses one stream.
     */
    private final InputStreamReader isr;
    private XmlPullParser xmlPullParser = null;
    private String wsaToValu = "";
    private String wsaAddressValu = "";
    private String wsdTypesValu = "";
    private String wsdXAddrsValu = "";


    public ProbeMatches(final InputStream is){
        try{
            final XmlPullParserFactory xmlPullParserFactory = 
                XmlPullParserFactory.newInstance();
            xmlPullParser = xmlPullParserFactory.newPullParser();
        }catch(XmlPullParserException e){
            e.printStackTrace();
        }
        isr = new InputStreamReader(is);
    }


    /**
     * Returns true once END_DOCUMENT is reached, and false on malformed XML or a read error;
     * values captured before a failure stay in the fields.
     */
    public boolean messageParser(){
        try{
            xmlPullParser.setInput(isr);
            int eventType = xmlPullParser.getEventType();
            while(eventType!=XmlPullParser.END_DOCUMENT){
                if(eventType==XmlPullParser.START_TAG){
                    String startTagName = xmlPullParser.getName();
                    // Drops any namespace prefix so matching works whatever prefix the sender
                    // chose, e.g. "wsa:Address" becomes "Address".
                    if(startTagName.indexOf(':')!=-1){
                        startTagName = startTagName.substring(
                                startTagName.indexOf(':') + 1);
                    }

                    // A name that repeats overwrites the earlier value, so the last occurrence in
                    // the document wins.
                    switch(startTagName){
                    case "To":
                        wsaToValu = xmlPullParser.nextText();
                        break;
                    case "Address":
                        wsaAddressValu = xmlPullParser.nextText();
                        break;
                    case "Types":
                        wsdTypesValu = xmlPullParser.nextText();
                        break;
                    case "XAddrs":
                        wsdXAddrsValu = xmlPullParser.nextText();
                        break;
                    default:
                        break;
                    }
                }
                // After nextText the parser sits on the element's END_TAG, so next() moves past it
                // to the following event.
                eventType = xmlPullParser.next();
            }
        }catch(XmlPullParserException|IOException e){
            e.printStackTrace();
            return false;
        }finally{
            if(isr!=null){
                try{
                    isr.close();
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    public String getWsaTo(){
        return wsaToValu;
    }

    public String getWsaAddress(){
        return wsaAddressValu;
    }
    
    public String getWsdTypes(){
        // Scan is tested first, so a Types list naming both, e.g. "wscn:ScanDeviceType
        // wprt:PrintDeviceType", reports MFP; a list with neither word yields the string "false".
        if(wsdTypesValu.contains("Scan")){
            return "MFP";
        }
        if(wsdTypesValu.contains("Print")){
            return "Printer";
        }
        return "false";
    }

    public String getWsdXAddrs(){
        return wsdXAddrsValu;
    }
}
