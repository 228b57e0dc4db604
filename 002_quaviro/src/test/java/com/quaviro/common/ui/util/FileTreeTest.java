package com.quaviro.common.ui.util;

import static org.junit.Assert.assertEquals;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Drags with the mouse from the tree into the list, as a user does. */
public class FileTreeTest {

	FileTree fileTree;
	JFrame frame;
	Robot robot;

	@Before
	public void show() throws Exception {
		final DefaultMutableTreeNode top = new DefaultMutableTreeNode("shows");
		for (String name : new String[] {"a.mov", "b.mov", "folder", "c.mov", "e.mov", "Intro, part 2.mov"}) {
			top.add(new DefaultMutableTreeNode(name));
		}
		SwingUtilities.invokeAndWait(() -> {
			fileTree = new FileTree(top);
			frame = new JFrame("FileTree");
			frame.add(fileTree);
			frame.setBounds(40, 40, 400, 300);
			frame.setVisible(true);
		});
		robot = new Robot();
		robot.setAutoDelay(20);
		robot.waitForIdle();
		Thread.sleep(300);
	}

	@After
	public void close() throws Exception {
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	/** Drags tree row 'row' (0 is the root) and drops it at the end of the list. */
	void drag(int row) throws Exception {
		Rectangle bounds = fileTree.tree.getRowBounds(row);
		Point from = new Point(bounds.x + 10, bounds.y + bounds.height / 2);
		SwingUtilities.convertPointToScreen(from, fileTree.tree);
		Point to = new Point(20, fileTree.copyTo.getHeight() - 5);
		SwingUtilities.convertPointToScreen(to, fileTree.copyTo);
		robot.mouseMove(from.x, from.y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		for (int i = 1; i <= 20; i++) {
			robot.mouseMove(from.x + (to.x - from.x) * i / 20, from.y + (to.y - from.y) * i / 20);
		}
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
		Thread.sleep(600);
	}

	/** J30: shows (a name with a comma too) are dragged into the playlist; Remove takes out the selected one. */
	@Test
	public void dragShowsIntoThePlaylistAndRemoveOne() throws Exception {
		drag(1);
		drag(6);
		drag(2);
		assertEquals(Arrays.asList("a.mov", "Intro, part 2.mov", "b.mov"), Collections.list(fileTree.getCopy().elements()));
		// the last drop is selected
		SwingUtilities.invokeAndWait(fileTree.remove::doClick);
		assertEquals("[a.mov, Intro, part 2.mov]", fileTree.getCopy().toString());
	}

	@Test
	public void dropWithoutADotOrAFifthEntryIsRefusedAndAMoveKeepsItsPlace() throws Exception {
		drag(3);
		assertEquals("[]", fileTree.getCopy().toString());
		drag(1);
		drag(2);
		drag(4);
		// a.mov is already at 0: moved to the end, the drop index drops by one as it is taken out
		drag(1);
		assertEquals("[b.mov, c.mov, a.mov]", fileTree.getCopy().toString());
		SwingUtilities.invokeAndWait(() -> fileTree.getCopy().addElement("d.mov"));
		drag(5);
		assertEquals("[b.mov, c.mov, a.mov, d.mov]", fileTree.getCopy().toString());
	}
}
