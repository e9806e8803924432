/*
 * Parses a WS-Discovery ResolveMatches SOAP response and keeps the text of its To, Address and
 * XAddrs elements. The constructor wraps the stream and creates a pull parser. messageParser reads
 * the document once, stores the values and closes the reader whatever the outcome. The getters
 * return the stored strings, which are empty if an element was absent.
 */
package com.velnofen.mobileprint.wsdseach.xml.soap;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ResolveMatches{

    private final InputStreamReader isr;
    private XmlPullParser xmlPullParser = null;
    private String wsaToValu = "";
    private String wsaAddressValu = "";
    private String wsdXAddrsValu = "";


    public ResolveMatches(final InputStream is){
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
     * Returns true after reaching END_DOCUMENT, and false on a parse or read error.
     */
    public boolean messageParser(){
        try{
            xmlPullParser.setInput(isr);
            int eventType = xmlPullParser.getEventType();
            while(eventType!=XmlPullParser.END_DOCUMENT){
                if(eventType==XmlPullParser.START_TAG){
                    String startTagName = xmlPullParser.getName();
                    // Strips the namespace prefix, e.g. "wsd:XAddrs" becomes "XAddrs", so matching
                    // does not depend on the prefix.
                    if(startTagName.indexOf(':')!=-1)
                    {
                        startTagName = startTagName.substring(
                                startTagName.indexOf(':') + 1);
                    }

                    // Types is not captured in this class; repeated names overwrite earlier ones,
                    // so the last value seen is kept.
                    switch(startTagName){
                        case "To":
                            wsaToValu = xmlPullParser.nextText();
                            break;
                        case "Address":
                            wsaAddressValu = xmlPullParser.nextText();
                            break;
                        case "XAddrs":
                            wsdXAddrsValu = xmlPullParser.nextText();
                            break;
                        default:
                            break;
                    }
                }
                // nextText leaves the parser on the END_TAG of the element just read, and next()
                // steps on from there.
                eventType = xmlPullParser.next();
            }
        }catch(XmlPullParserException|IOException e){
            e.printStackTrace();
            return false;
        }finally{
            // Runs on both success and failure, so the reader is closed once parsing ends.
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

    public String getWsdXAddrs(){
        return wsdXAddrsValu;
    }
}
