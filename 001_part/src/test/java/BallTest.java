/*
 * Tests Ball by setting its private deltaX and deltaY through reflection, calling step(500, 500),
 * and reading the results back the same way. One test checks that a ball past any edge heads
 * inwards and keeps moving 5 per step. The other reads the bounce clip's balance after a top-edge
 * hit.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

public class BallTest {
	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static int get(Ball ball, String name) throws Exception {
		return field(Ball.class, name).getInt(ball);
	}

	private static Ball ball(int x, int y, int deltaX, int deltaY) throws Exception {
		Ball ball = new Ball(x, y);
		field(Ball.class, "deltaX").setInt(ball, deltaX);
		field(Ball.class, "deltaY").setInt(ball, deltaY);
		return ball;
	}

	@Test
	public void signIsSetAtEachEdgeSoABallPastItIsNeverTurnedBackOut() throws Exception {
		// Far past each edge, moving outwards: every step turns it inwards and it keeps going inwards.
		Object[][] cases = {
			{ ball(-60, 250, -5, 0), "x", 1 },
			{ ball(560, 250, 5, 0), "x", -1 },
			{ ball(250, -60, 0, -5), "y", 1 },
			{ ball(250, 560, 0, 5), "y", -1 },
		};
		for(Object[] c : cases) {
			Ball ball = (Ball)c[0];
			String axis = (String)c[1];
			int inwards = (Integer)c[2];
			int last = get(ball, axis);
			// The first step is not checked: it is where the ball turns. After it, each of the
			// next four steps is compared with the position read just before that step.
			ball.step(500, 500);
			for(int i = 0; i < 4; i++) {
				last = get(ball, axis);
				ball.step(500, 500);
				assertEquals(axis + " moves inwards by 5", last + 5*inwards, get(ball, axis));
			}
		}
	}

	@Test
	public void balanceComesFromXAtTheBounce() throws Exception {
		// Bouncing off the top edge at x = 125, 250 and 500 of a width of 500.
		float[][] cases = { {120, -0.5f}, {245, 0f}, {495, 1f} };
		for(float[] c : cases) {
			// deltaX 5 moves 120 to 125 during the step, and y 0 with deltaY -5 hits the top edge.
			Ball ball = ball((int)c[0], 0, 5, -5);
			ball.step(500, 500);
			// The clip's class is not named here, so balance is read from its runtime class.
			Object clip = field(Ball.class, "bounce").get(ball);
			assertEquals(c[1], field(clip.getClass(), "balance").getFloat(clip), 1e-6f);
		}
	}
}
