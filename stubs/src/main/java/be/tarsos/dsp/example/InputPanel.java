package be.tarsos.dsp.example;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * Stands in for the TarsosDSP example class InputPanel, which no Maven artifact holds: one choice per
 * Java Sound mixer that has capture lines; choosing one fires a "mixer" property change whose new
 * value is that Mixer.
 */
public class InputPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private Mixer mixer = null;

	public InputPanel() {
		super(new GridLayout(0, 1));
		setBorder(new TitledBorder("Choose a microphone input"));
		ButtonGroup group = new ButtonGroup();
		for (Mixer.Info info : AudioSystem.getMixerInfo()) {
			final Mixer candidate = AudioSystem.getMixer(info);
			if (candidate.getTargetLineInfo().length > 0) {
				JRadioButton button = new JRadioButton(Shared.toLocalString(info.getName()));
				button.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						Mixer old = mixer;
						mixer = candidate;
						firePropertyChange("mixer", old, mixer);
					}
				});
				group.add(button);
				add(button);
			}
		}
	}
}
