/*
 * Builds a two-column drag-and-drop picker: the JTree on the left exports the selected node's text
 * as a plain string, and the JList on the right accepts drops into the copy model, keeping at most
 * maxFilesPerPlaylist entries. Dropping a value already in the list moves it instead of
 * duplicating it, and the Remove button deletes the selected entry. setCopy only reassigns the
 * field; copyTo keeps the model it was built with in init.
 */
package com.quaviro.common.ui.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class FileTree extends JPanel implements ActionListener {

	/**
	 * importData refuses any drop once the list holds exactly this many entries.
	 */
	int maxFilesPerPlaylist = 4;

	JTree tree = null;
	DefaultListModel copy = new DefaultListModel();
	JList copyTo = null;
	JButton remove = null;

	public FileTree(DefaultMutableTreeNode top) {
		super();
		init(top);
	}

	public void init(DefaultMutableTreeNode top) {

		tree = new JTree(top);
		tree.setTransferHandler(new FromTransferHandler());
		tree.setDragEnabled(true);

		JScrollPane scrollPane = new JScrollPane();
		scrollPane.getViewport().add(tree);

		// GridLayout(1, 0) gives one row of equal columns: the tree pane first, then the list
		// panel.
		setLayout(new GridLayout(1, 0));
		add(scrollPane);

		copyTo = new JList(copy);
		copyTo.setTransferHandler(new ToTransferHandler(TransferHandler.COPY));
		copyTo.setDragEnabled(true);
		copyTo.setDropMode(DropMode.INSERT);

		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		JLabel label = new JLabel("Drag Shows Here");
		label.setAlignmentX(Component.LEFT_ALIGNMENT);
		p.add(label);
		JScrollPane sp = new JScrollPane(copyTo);
		sp.setAlignmentX(Component.LEFT_ALIGNMENT);
		p.add(sp);
		remove = new JButton("Remove");
		remove.addActionListener(this);
		// BoxLayout ignores the "SOUTH" constraint, so the button simply stacks under the list.
		p.add("SOUTH", remove);
		p.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));

		// This panel's GridLayout ignores CENTER, so p just becomes the second column.
		add(p, BorderLayout.CENTER);

	}

	public DefaultListModel getCopy() {
		return copy;
	}

	public void setCopy(DefaultListModel copy) {
		this.copy = copy;
	}

	/** Marks every childless node as a leaf that allows no children. */
	protected void makeLeaves(DefaultMutableTreeNode top) {
		Enumeration childEnum = top.preorderEnumeration();
		while (childEnum.hasMoreElements()) {
			DefaultMutableTreeNode descendant = (DefaultMutableTreeNode) childEnum
					.nextElement();
			if (descendant.getChildCount() == 0) {
				descendant.setAllowsChildren(false);
			}
		}
	}

	class FromTransferHandler extends TransferHandler {

		public int getSourceActions(JComponent comp) {
			return COPY;
		}

		private int index = 0;

		public Transferable createTransferable(JComponent comp) {
			TreePath treePath = tree.getSelectionPath();
			if (treePath == null)
				return null;

			// The selected node's own text, "a.mp4" in [root, shows, a.mp4], commas included.
			String filePath = treePath.getLastPathComponent().toString();

			// Returning null when nothing is selected means no drag starts.
			return new StringSelection(filePath.trim());
		}

		public void exportDone(JComponent comp, Transferable trans, int action) {
		}

	}

	class ToTransferHandler extends TransferHandler {

		int action;

		public ToTransferHandler(int action) {
			this.action = action;
		}

		public boolean canImport(TransferSupport support) {
			if (!support.isDrop()) {
				return false;
			}

			if (!support.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				return false;
			}

			// The drop passes only if the source offers every bit of action: COPY (1) against
			// COPY_OR_MOVE (3) gives 1 & 3 = 1 and is accepted.
			boolean actionSupported = (action & support.getSourceDropActions()) == action;
			if (actionSupported) {
				support.setDropAction(action);
				return true;
			}

			return false;
		}

		public boolean importData(TransferHandler.TransferSupport support) {
			// Rechecking here also rejects pastes, since canImport accepts only drops.
			if (!canImport(support))
				return false;

			JList.DropLocation dl = (JList.DropLocation) support
					.getDropLocation();
			int index = dl.getIndex();

			Transferable t = support.getTransferable();
			String data = null;
			try {
				data = (String) t.getTransferData(DataFlavor.stringFlavor);

				// Strings without a dot are refused, so a folder node such as "shows" cannot be
				// added while "a.mp4" can.
				if (!data.contains("."))
					return false;

			} catch (UnsupportedFlavorException e) {
				return false;
			} catch (IOException e) {
				return false;
			}
			JList list = (JList) support.getComponent();
			DefaultListModel model = (DefaultListModel) list.getModel();

			// The cap is checked before the duplicate is removed, so even reordering inside a full
			// list is refused.
			if (model.getSize() == maxFilesPerPlaylist) {
				return false;
			}

			int removedIndex = model.indexOf(data);
			boolean removedElement = model.removeElement(data);

			// If the remove happened before the insert point, decrement
			// to adjust
			if (removedElement && removedIndex < index) {
				// Example: in [a, b, c], dropping a at index 2 removes it from 0, so it is
				// inserted at 1, giving [b, a, c].
				index--;
			}

			model.add(index, data);

			// Selection and focus
			Rectangle rect = list.getCellBounds(index, index);
			list.scrollRectToVisible(rect);
			list.setSelectedIndex(index);
			list.requestFocusInWindow();

			return true;
		}

	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == remove) {
			int index = copyTo.getSelectedIndex();
			// getSelectedIndex is -1 with no selection, so the click then does nothing.
			if (index > -1) {
				DefaultListModel model = (DefaultListModel) copyTo.getModel();
				model.remove(index);
			}
		}
	}

}
