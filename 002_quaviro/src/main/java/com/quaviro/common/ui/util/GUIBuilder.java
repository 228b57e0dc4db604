/*
 * Builds a modal OK/Cancel dialog from TagComponents: each becomes a horizontal row of its name
 * label and its component, the rows are stacked vertically, and the JOptionPane result is
 * returned. Edits stay in the passed-in components, so their values can be read after return.
 */
package com.quaviro.common.ui.util;

import com.quaviro.common.taggers.TagComponent;

import java.awt.Component;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;

public class GUIBuilder {

	private static final String SPACE = " ";
	
	public static int showOptionPane(Component parentComponent, List<TagComponent> inputComponents) {
			
		Box modifyableFields = new Box(BoxLayout.Y_AXIS);
		Box[] boxes = new Box[inputComponents.size()];
		int compCount = 0;
		
		// One lowered-bevel border instance is shared by all text fields and areas.
		Border bevBorder = BorderFactory.createLoweredBevelBorder();

		for (TagComponent tagComponent : inputComponents) {			
			boxes[compCount] = new Box(BoxLayout.X_AXIS);			
			
			// The trailing space separates the name from its field.
			JLabel label = new JLabel(tagComponent.getName() + SPACE);
			label.setAlignmentX(Box.LEFT_ALIGNMENT);
			
			Component component = tagComponent.getComponent();
			
			// Only JTextField, JTextArea and java.awt.List get contents; any other component
			// leaves its row box empty.
			if (component instanceof JTextField) {				
				JTextField jtextField = (JTextField) component;
				jtextField.setAlignmentX(Box.RIGHT_ALIGNMENT);
				jtextField.setBorder(bevBorder);
				boxes[compCount].add(label);
				boxes[compCount].add(jtextField);				
			} else if (component instanceof JTextArea) {
				JTextArea jtextArea = (JTextArea) component;
				jtextArea.setAlignmentX(Box.RIGHT_ALIGNMENT);
				jtextArea.setBorder(bevBorder);				
				boxes[compCount].add(label);
				boxes[compCount].add(jtextArea);
			} else if (component instanceof java.awt.List) {
				java.awt.List list = (java.awt.List) component;
				boxes[compCount].add(label);
				boxes[compCount].add(list);
			}
			
			
			modifyableFields.add(boxes[compCount]);
		}
		
		// Returns OK_OPTION, CANCEL_OPTION, or CLOSED_OPTION when the window is closed.
		return JOptionPane.showConfirmDialog(parentComponent, modifyableFields, "Tag Your Show", JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE);
	}
	
}
