import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class EasyOggStressTestPanelTest {
	private static int[] paint(EasyOggStressTestPanel panel) {
		BufferedImage img = new BufferedImage(500, 500, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		panel.paint(g);
		g.dispose();
		return img.getRGB(0, 0, 500, 500, null, 0, 500);
	}

	// The count as the panel draws it, on black, in the panel's font; only the top strip is compared.
	private static int[] count(EasyOggStressTestPanel panel, int n) {
		BufferedImage img = new BufferedImage(500, 500, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setFont(panel.getFont());
		g.setColor(Color.WHITE);
		g.drawString("Balls: " + n, 10, 10);
		g.dispose();
		return img.getRGB(0, 0, 500, 14, null, 0, 500);
	}

	@Test
	public void clicksAddBallsThatMoveAndAreCounted() throws Exception {
		EasyOggStressTestPanel panel = new EasyOggStressTestPanel();
		panel.setSize(500, 500);
		// All on the event thread, so the panel's own timer steps nothing in between.
		SwingUtilities.invokeAndWait(() -> {
			for(int i = 0; i < 3; i++)
				panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, 0, 0, 200 + 40*i, 250, 1, false));
			int[] before = paint(panel);
			assertArrayEquals(count(panel, 3), Arrays.copyOf(before, 500*14));
			assertFalse(Arrays.equals(count(panel, 2), Arrays.copyOf(before, 500*14)));
			panel.step();
			assertFalse("balls moved", Arrays.equals(before, paint(panel)));
		});
	}
}
