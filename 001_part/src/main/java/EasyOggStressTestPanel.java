/*
 * Runs the demo. Each mouse click adds a Ball at the pointer, looping music starts when the panel
 * is built, and a timer moves every ball and then repaints.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.Timer;

import org.newdawn.easyogg.OggClip;

//makes a very simple bouncing ball program...
public class EasyOggStressTestPanel extends JPanel {
	private final List<Ball> balls = new ArrayList<Ball>();
	private final Timer timer;
	
	public EasyOggStressTestPanel() {
		super();
		setBackground(Color.BLACK);
		
		addMouseListener( new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				Ball ball = new Ball(e.getX(), e.getY());
				balls.add(ball);
			}
		});
		
		try {
			OggClip music = new OggClip("organloop.ogg");
			music.loop();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The integer division 1000/30 gives a 33 ms delay, about 30 ticks a second. Swing timers
		// fire on the event thread, the same thread as clicks and painting, so the list is only
		// touched from one thread.
		timer = new Timer(1000/30, new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				step();
			}
		});
		
		timer.start();
	}
	
	public void step() {
		for(Ball ball : balls) {
			// The current size is read on every tick, so the walls follow any resize of the panel.
			ball.step(getWidth(), getHeight());
		}
		repaint();
	}
	
	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		
		g.setColor(Color.WHITE);
		g.drawString("Balls: " + balls.size(), 10, 10);
		// This hint is drawn only until the first click.
		if(balls.isEmpty())
			g.drawString("Click!", getWidth()/2, getHeight()/2);
		
		for(Ball ball : balls) {
			ball.draw(g);
		}
	}
}
