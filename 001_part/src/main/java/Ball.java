/*
 * Models one disc with a random size, color and velocity. Each step moves it by its velocity and
 * turns it back from any edge of the area. Every turn plays a sound panned by the disc's
 * horizontal position.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.io.IOException;

import org.newdawn.easyogg.OggClip;

/*
 * Simple Ball class that represents a ball that will play a sound when it hits the edge.
*/
public class Ball {
	private int x;
	private int y;
	private int deltaX;
	private int deltaY;
	private int radius;
	private Color color;
	private OggClip bounce;

	public Ball(int x, int y) {
		this.x = x;
		this.y = y;

		// The random factor lies in [0,1), so the radius is 10 to 19.
		radius = 10 + (int)(Math.random()*10);
		// The range -15 plus [0,30) is truncated toward zero, so -14.7 becomes -14 and each
		// component falls in -14..14.
		deltaX = (int)(-15 + (Math.random()*30));
		deltaY = (int)(-15 + (Math.random()*30));
		color = new Color( (int)(255*Math.random()), (int)(255*Math.random()), (int)(255*Math.random()), (int)(100+155*Math.random()) );
		
		try {
			bounce = new OggClip("hit.ogg");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void step(int environmentWidth, int environmentHeight) {
		x += deltaX;
		y += deltaY;
		if(x < radius) {
			// The sign is forced, not flipped, so a ball that has passed the edge keeps heading
			// inward.
			deltaX = Math.abs(deltaX);
			bounce(environmentWidth);
		}			
		if(x > environmentWidth-radius) {
			deltaX = -Math.abs(deltaX);
			bounce(environmentWidth);
		}			
		if(y < radius) {
			deltaY =  Math.abs(deltaY);
			// Vertical hits also pass the width, because panning depends only on x.
			bounce(environmentWidth);
		}			
		if(y > environmentHeight-radius) {
			deltaY = -Math.abs(deltaY);
			bounce(environmentWidth);
		}			
	}

	private void bounce(int environmentWidth) {
		try {
			// If loading fails, the field keeps the earlier clip.
			bounce = new OggClip("hit.ogg");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The balance runs from -1 at x=0 to +1 at x=width: with a width of 500, x=125 gives
		// -1+250/500 = -0.5.
		bounce.setBalance(-1 + (2*x)/(float)environmentWidth);
		bounce.play();
	}

	public void draw(Graphics g) {
		g.setColor(color);
		// fillOval takes the top-left corner of the bounding box, so the disc is centered on x,y.
		g.fillOval(x-radius, y-radius, radius*2, radius*2);
	}
}
