/*
 * Runs as a standalone program that exercises three XML steps in turn: it parses a file with DOM
 * and logs the trimmed text of each CLIP element, builds a small PLAYLIST tree in a new document,
 * then writes a PLAYLIST file with a StAX stream writer. The tree from the second step stays in
 * memory; the file is produced by separate writer calls that repeat its element names and text but
 * not its two attributes. Both paths are relative to the working directory, and any of the four
 * caught exceptions ends the run once its stack frames are logged.
 */
package com.quaviro.common.file.xml;

import com.quaviro.common.logging.Logger;
import com.sun.xml.ws.api.streaming.XMLStreamWriterFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DomTest {
    public static void main(String[] args) {
        File file = null;
        Document parseDoc = null;
        NodeList nodeList = null;
        Node node = null;
        try {
            Logger.ISHOW_LOGGER.log(Level.INFO, "Starting DOM Parser Test...");
            file = new File("./com/quaviro/common/file/xml/enterpriseSoftwareDevelopment.xml");
            DocumentBuilderFactory dBF = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities while parsing
            dBF.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dBF.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dBF.setXIncludeAware(false);
            // Entity references are kept as reference nodes instead of being replaced by their
            // text.
            dBF.setExpandEntityReferences(false);
            DocumentBuilder dB = dBF.newDocumentBuilder();
            parseDoc = dB.parse(file);
            // Matches CLIP elements at any depth, in document order; a file with none logs nothing
            // here.
            nodeList = parseDoc.getElementsByTagName("CLIP");
            for (int i = 0; i < nodeList.getLength(); i++) {
                node = nodeList.item(i);
                // getTextContent joins the text of all descendants, so a CLIP's child text is
                // logged as one string; trim drops the indentation around it.
                Logger.ISHOW_LOGGER.log(Level.INFO, node.getTextContent().trim());
            }
            Logger.ISHOW_LOGGER.log(Level.INFO, "Starting DOM manipulation test...");
            Document buildDoc = dB.newDocument();
            Element playList = buildDoc.createElement("PLAYLIST");
            Element clip = buildDoc.createElement("CLIP");
            Element title = buildDoc.createElement("TITLE");
            title.setTextContent("title 1");
            title.setAttribute("LANGUAGE", "English");
            title.setAttribute("RATING", "Educational");
            Element path = buildDoc.createElement("PATH");
            path.setTextContent("path 1");
            clip.appendChild(title);
            clip.appendChild(path);
            // playList is not appended to buildDoc, so that document has no root element.
            playList.appendChild(clip);

            Logger.ISHOW_LOGGER.log(Level.INFO, "Starting DOM Writing test...");
            // FileOutputStream throws FileNotFoundException, an IOException, if the playlists
            // directory does not exist.
            XMLStreamWriter xmlStreamWriter = XMLStreamWriterFactory.create(new FileOutputStream("./playlists/playlist.xml"));
            xmlStreamWriter.writeStartDocument();
            xmlStreamWriter.writeStartElement("PLAYLIST");
            xmlStreamWriter.writeStartElement("CLIP");
            xmlStreamWriter.writeStartElement("TITLE");
            xmlStreamWriter.writeCharacters("title 1");
            xmlStreamWriter.writeEndElement();
            xmlStreamWriter.writeStartElement("PATH");
            xmlStreamWriter.writeCharacters("path 1");
            xmlStreamWriter.writeEndElement();
            // Each writeEndElement closes the most recently opened element, so these two close
            // CLIP and then PLAYLIST.
            xmlStreamWriter.writeEndElement();
            xmlStreamWriter.writeEndElement();
            xmlStreamWriter.writeEndDocument();
            xmlStreamWriter.flush();
            xmlStreamWriter.close();

        } catch (SAXException e) {
            // Only the stack frames are logged, not the exception's type or message.
            Logger.logStackTrace(e.getStackTrace());
        } catch (IOException e) {
            Logger.logStackTrace(e.getStackTrace());
        } catch (ParserConfigurationException e) {
            Logger.logStackTrace(e.getStackTrace());
        } catch (XMLStreamException e) {
            Logger.logStackTrace(e.getStackTrace());
        }
    }
}
