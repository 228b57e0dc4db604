/*
 * Shows the bouncing-ball panel either as an applet's content pane or, through main, in a 500 by
 * 500 frame that ends the program when it is closed.
 */
import javax.swing.JApplet;
import javax.swing.JFrame;

/**
 * Simple applet to run the panel.
 */
public class EasyOggStressTest extends JApplet {
	@Override
	public void init() {
		setContentPane(new EasyOggStressTestPanel());
	}

	public static void main(String... args) {
		JFrame frame = new JFrame("EasyOGG Stress Test");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setContentPane(new EasyOggStressTestPanel());
		frame.setSize(500, 500);
		frame.setVisible(true);
	}
}
