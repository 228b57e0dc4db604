/*
 * Drives XMLTagger's Swing dialog from a background thread and checks the XML file it writes and
 * what getShowTag reads back from it. Each test starts pressWhenShown before calling tagShow, so
 * the helper thread can find the open dialog and click OK or Cancel. The thread searches the
 * dialog's component tree with find. fields builds the six input components that tagShow is given,
 * and each test then parses the resulting file or checks that none was written.
 */
package com.quaviro.common.taggers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.quaviro.common.file.FileUtilTest;
import com.quaviro.media.show.ShowTag;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLTaggerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Waits for the "Tag Your Show" dialog and presses the button with the given text. */
	static void pressWhenShown(final String buttonText) {
		// Polls the open windows every 100 ms, up to 300 times (about 30 seconds), and gives up
		// quietly if interrupted.
		new Thread(() -> {
			for (int i = 0; i < 300; i++) {
				for (Window w : Window.getWindows()) {
					// Only a showing dialog with this exact title counts, so other windows left
					// open by earlier tests are ignored.
					if (w instanceof JDialog && w.isShowing() && "Tag Your Show".equals(((JDialog) w).getTitle())) {
						JButton button = find((JDialog) w, buttonText);
						// The click is posted to the event dispatch thread, because Swing
						// components must be driven from there, not from this helper thread.
						SwingUtilities.invokeLater(button::doClick);
						return;
					}
				}
				try { Thread.sleep(100); } catch (InterruptedException e) { return; }
			}
		}).start();
	}

	/**
	 * Depth-first search through nested containers that returns the first JButton whose text
	 * matches exactly, or null if none does.
	 */
	static JButton find(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof JButton && text.equals(((JButton) child).getText())) {
				return (JButton) child;
			}
			JButton found = child instanceof Container ? find((Container) child, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * The rating list selects index 1, so "Educational" is the value the tests expect back.
	 * DURATION is also supplied here but is not written to the file.
	 */
	static List<TagComponent> fields() {
		java.awt.List rating = new java.awt.List();
		rating.add("Family");
		rating.add("Educational");
		rating.select(1);
		return new ArrayList<TagComponent>(Arrays.asList(new TagComponent("TITLE", new JTextField("Java in a week")),
				new TagComponent("DURATION", new JTextField("90")), new TagComponent("TOPIC", new JTextArea("Programming")),
				new TagComponent("RATING", rating), new TagComponent("KEYWORDS", new JTextField("java, course")),
				new TagComponent("URL", new JTextField("http://example.com/java"))));
	}

	/** J29: OK in the dialog writes the SHOW file and closes it, and getShowTag reads it back. */
	@Test(timeout = 60000)
	public void okWritesTheFiveTagsAndGetShowTagReadsThem() throws Exception {
		File show = new File(tmp.getRoot(), "show.xml");
		// The button text comes from the look and feel's OptionPane resources, so the match holds
		// whatever label the current locale gives the OK button.
		pressWhenShown(UIManager.getString("OptionPane.okButtonText"));
		new XMLTagger().tagShow(null, fields(), show.getPath());
		// Zero open descriptors on the path shows that tagShow has closed the file once it
		// returns.
		assertEquals(0, FileUtilTest.openDescriptors(show.getPath()));

		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(show).getDocumentElement();
		assertEquals("SHOW", root.getTagName());
		List<String> names = new ArrayList<String>();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			names.add(n.getNodeName());
		}
		// Only five of the six fields become children of SHOW, in the order given; the DURATION
		// field is left out.
		assertEquals(Arrays.asList("TITLE", "TOPIC", "RATING", "KEYWORDS", "URL"), names);

		ShowTag tag = XMLTagger.getShowTag(show.getPath());
		assertEquals(Arrays.asList("Java in a week", "Programming", "Educational", "java, course", "http://example.com/java"),
				Arrays.asList(tag.getTitle(), tag.getTopic(), tag.getRating(), tag.getKeywords(), tag.getUrl()));
	}

	/** A rating list with nothing selected gives an empty RATING. */
	@Test(timeout = 60000)
	public void okWithNoRatingSelectedWritesItEmpty() throws Exception {
		File show = new File(tmp.getRoot(), "norating.xml");
		List<TagComponent> fields = fields();
		((java.awt.List) fields.get(3).getComponent()).deselect(1);
		pressWhenShown(UIManager.getString("OptionPane.okButtonText"));
		new XMLTagger().tagShow(null, fields, show.getPath());
		assertEquals(0, FileUtilTest.openDescriptors(show.getPath()));

		ShowTag tag = XMLTagger.getShowTag(show.getPath());
		// The selection-less list shows up as an empty string, not null, while the other fields
		// come through unchanged.
		assertEquals(Arrays.asList("Java in a week", "", "http://example.com/java"), Arrays.asList(tag.getTitle(), tag.getRating(), tag.getUrl()));
	}

	@Test(timeout = 60000)
	public void cancelWritesNothingAndIncompleteFilesGiveNoTag() throws Exception {
		File show = new File(tmp.getRoot(), "cancelled.xml");
		pressWhenShown(UIManager.getString("OptionPane.cancelButtonText"));
		new XMLTagger().tagShow(null, fields(), show.getPath());
		assertFalse(show.exists());

		// After Cancel no file exists, and getShowTag gives null for a path that does not exist.
		assertNull(XMLTagger.getShowTag(show.getPath()));
		File noUrl = tmp.newFile("nourl.xml");
		Files.write(noUrl.toPath(), "<SHOW><TITLE>t</TITLE><TOPIC>t</TOPIC><RATING>R</RATING><KEYWORDS>k</KEYWORDS></SHOW>".getBytes());
		// A file holding every tag except URL also gives null, so all five tags are needed for a
		// ShowTag.
		assertNull(XMLTagger.getShowTag(noUrl.getPath()));
	}
}
