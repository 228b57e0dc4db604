/*
 * Collects show tags from a dialog of input components, writes them as a SHOW XML file, and reads
 * such a file back into a ShowTag. tagShow first calls getInput, which hands the components to
 * GUIBuilder.showOptionPane, and writes only when the user confirms. Each component's value is
 * read according to its Swing or AWT type. It is then written under the element whose string form
 * equals the component's name. getShowTag parses with a factory built once at class load and needs
 * each of the TITLE, TOPIC, RATING, KEYWORDS and URL elements, using the first of each.
 */
package com.quaviro.common.taggers;

import com.quaviro.common.logging.Logger;
import com.quaviro.common.ui.util.GUIBuilder;
import com.quaviro.media.show.ShowTag;
import com.quaviro.media.show.ShowTagEnum;
import com.sun.xml.ws.api.streaming.XMLStreamWriterFactory;

import java.awt.Component;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLTagger {
	/**
	 * Shared by every getShowTag call and configured once, when the class is loaded.
	 */
	private static final DocumentBuilderFactory DOCUMENT_BUILDER_FACTORY = createDocumentBuilderFactory();

	// Tag files are parsed without resolving external entities or DTDs
	private static DocumentBuilderFactory createDocumentBuilderFactory() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// If the parser rejects one of these features, the later setFeature calls in this block
		// are skipped; the exception is only logged, and the XInclude and entity-expansion
		// settings below still apply.
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			Logger.logStackTrace(e.getStackTrace());
		}
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		return factory;
	}

	public void tagShow(final Component parentComponent,
			final List<TagComponent> inputComponents, final String destination)
			throws FileNotFoundException {
		// Blocks until the dialog closes; only OK leads to a file being written.
		int choice = getInput(parentComponent, inputComponents);
		// 0 is for OK
		if (choice == JOptionPane.OK_OPTION) {
			// The options that we should write to a tag file
			OutputStream outputStream = new FileOutputStream(destination);
			// The stream above is opened outside the try, so a destination that cannot be opened
			// throws FileNotFoundException to the caller after the user has already pressed OK.
			XMLStreamWriter xmlStreamWriter = XMLStreamWriterFactory
					.create(outputStream);
			try {
				xmlStreamWriter.writeStartDocument();
				xmlStreamWriter.writeStartElement("SHOW");
				// Elements are written in list order, not in the enum's order.
				Iterator<TagComponent> it = inputComponents.iterator();
				while (it.hasNext()) {
					TagComponent tagComponent = it.next();
					Component component = tagComponent.getComponent();
					String textValue = null;
					// Text fields and areas give their text; an AWT list gives its selected item,
					// which is null when nothing is selected.
					if (component instanceof JTextField) {
						JTextField jtextField = (JTextField) component;
						textValue = jtextField.getText();
						Logger.ISHOW_LOGGER
								.log(Level.INFO, tagComponent.getName() + " "
										+ jtextField.getText());
					} else if (component instanceof JTextArea) {
						JTextArea jtextArea = (JTextArea) component;
						textValue = jtextArea.getText();
						Logger.ISHOW_LOGGER
								.log(Level.INFO, tagComponent.getName() + " "
										+ jtextArea.getText());
					} else if (component instanceof java.awt.List) {
						java.awt.List list = (java.awt.List) component;
						textValue = list.getSelectedItem();
						Logger.ISHOW_LOGGER
								.log(Level.INFO, tagComponent.getName() + " "
										+ list.getSelectedItem());
					}
					// Handle other components
					else {
						// No value is read here, so a tag with a matching name is written as an
						// empty element.
						Logger.ISHOW_LOGGER
								.log(Level.INFO,
										"Unhandled component type "
												+ component);
					}
					// A null value is written as an empty element
					if (textValue == null) {
						textValue = "";
					}
					// Names must equal the enum's string form exactly; a component matching none
					// of the five is still read and logged but produces no element.
					if (ShowTagEnum.TITLE.toString().equals(
							tagComponent.getName())) {
						xmlStreamWriter.writeStartElement(ShowTagEnum.TITLE
								.toString());
						xmlStreamWriter.writeCharacters(textValue);
						xmlStreamWriter.writeEndElement();
					} else if (ShowTagEnum.TOPIC.toString().equals(
							tagComponent.getName())) {
						xmlStreamWriter.writeStartElement(ShowTagEnum.TOPIC
								.toString());
						xmlStreamWriter.writeCharacters(textValue);
						xmlStreamWriter.writeEndElement();
					} else if (ShowTagEnum.RATING.toString().equals(
							tagComponent.getName())) {
						xmlStreamWriter.writeStartElement(ShowTagEnum.RATING
								.toString());
						xmlStreamWriter.writeCharacters(textValue);
						xmlStreamWriter.writeEndElement();
					} else if (ShowTagEnum.KEYWORDS.toString().equals(
							tagComponent.getName())) {
						xmlStreamWriter.writeStartElement(ShowTagEnum.KEYWORDS
								.toString());
						xmlStreamWriter.writeCharacters(textValue);
						xmlStreamWriter.writeEndElement();
					} else if (ShowTagEnum.URL.toString().equals(
							tagComponent.getName())) {
						xmlStreamWriter.writeStartElement(ShowTagEnum.URL
								.toString());
						xmlStreamWriter.writeCharacters(textValue);
						xmlStreamWriter.writeEndElement();
					}
				}
				// Also writes end tags for any elements still open, including SHOW.
				xmlStreamWriter.writeEndDocument();
				xmlStreamWriter.flush();
				xmlStreamWriter.close();
			} catch (XMLStreamException e) {
				Logger.logStackTrace(e.getStackTrace());
			} finally {
				// Closing the XMLStreamWriter leaves the file stream open.
				try {
					outputStream.close();
				} catch (IOException e) {
					Logger.logStackTrace(e.getStackTrace());
				}
			}
		} else {
			Logger.ISHOW_LOGGER.log(Level.INFO,
					"User cancelled tagging the show...");
		}
	}

	/**
	 * Returns null when the file does not exist or when any parse or lookup step fails; every
	 * exception is logged and swallowed.
	 */
	public static ShowTag getShowTag(String tagFilePath) {
		ShowTag showTag = null;
		try {
			File tagFile = new File(tagFilePath);
			if (tagFile.exists()) {
				String title = null;
				String topic = null;
				String rating = null;
				String keywords = null;
				String url = null;
				DocumentBuilder docBuilder = DOCUMENT_BUILDER_FACTORY
						.newDocumentBuilder();
				Document tagDoc = docBuilder.parse(tagFile);
				NodeList nodeList = tagDoc
						.getElementsByTagName("TITLE");
				// Only the first matching element is used; item(0) is null when TITLE is absent,
				// so getTextContent throws and the method returns null.
				Node node = nodeList.item(0);
				title = node.getTextContent();
				nodeList = tagDoc
						.getElementsByTagName("TOPIC");
				node = nodeList.item(0);
				topic = node.getTextContent();
				nodeList = tagDoc
						.getElementsByTagName("RATING");
				node = nodeList.item(0);
				rating = node.getTextContent();
				nodeList = tagDoc.getElementsByTagName("KEYWORDS");
				node = nodeList.item(0);
				keywords = node.getTextContent();
				nodeList = tagDoc
						.getElementsByTagName("URL");
				node = nodeList.item(0);
				url = node.getTextContent();
				// Built only after all five values are read, so a partly filled ShowTag is never
				// returned.
				showTag = new ShowTag();
				showTag.setTitle(title);
				showTag.setTopic(topic);
				showTag.setRating(rating);
				showTag.setKeywords(keywords);
				showTag.setUrl(url);
			}
		} catch (Exception e) {
			Logger.logStackTrace(e.getStackTrace());
		}
		return showTag;
	}

	/**
	 * Returns the option reported by GUIBuilder.showOptionPane; tagShow compares it with
	 * JOptionPane.OK_OPTION to decide whether to write.
	 */
	public int getInput(final Component parentComponent,
			List<TagComponent> inputComponents) {
		return GUIBuilder.showOptionPane(parentComponent, inputComponents);
	}
}
