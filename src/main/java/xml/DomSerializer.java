/*
 * Runs an identity Transformer, which has no stylesheet, from the DOM into a StringWriter and
 * returns the text. A failed transform reaches the caller as a TransformerException.
 */
package xml;

import java.io.StringWriter;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Writes a DOM document out as XML text.
 */
public class DomSerializer {

    public static String serialize(Document document) throws TransformerException {
        StringWriter writer = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer));
        return writer.toString();
    }
}
