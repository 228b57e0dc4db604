package be.tarsos.dsp.example;

import java.awt.GridLayout;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

import be.tarsos.dsp.pitch.PitchProcessor.PitchEstimationAlgorithm;

/**
 * Stands in for the TarsosDSP example class PitchDetectionPanel, which no Maven artifact holds: one
 * choice per PitchEstimationAlgorithm, whose action command is the algorithm's name. YIN is chosen at
 * the start.
 */
public class PitchDetectionPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	public PitchDetectionPanel(ActionListener algoChangedListener) {
		super(new GridLayout(0, 1));
		setBorder(new TitledBorder("Pitch detection algorithm"));
		ButtonGroup group = new ButtonGroup();
		for (PitchEstimationAlgorithm algo : PitchEstimationAlgorithm.values()) {
			JRadioButton button = new JRadioButton(algo.name(), algo == PitchEstimationAlgorithm.YIN);
			button.setActionCommand(algo.name());
			button.addActionListener(algoChangedListener);
			group.add(button);
			add(button);
		}
	}
}
