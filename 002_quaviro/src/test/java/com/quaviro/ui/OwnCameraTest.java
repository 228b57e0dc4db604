package com.quaviro.ui;

import static com.quaviro.media.effects.Programs.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

import org.junit.rules.TemporaryFolder;

import com.quaviro.common.ui.util.ImagePanelJframe;
import com.quaviro.media.effects.ImageFunEffect;
import com.quaviro.media.effects.ImageFunEffectTest;
import com.quaviro.media.effects.Programs;
import com.quaviro.media.processing.Downloader;

/**
 * J23: the own camera window: frames of the camera stand-in pass through the transmitter's
 * ImageFunEffect (which saves each processed frame) into an ImagePanelJframe; a click there picks a
 * face point or takes a note; the face swap slider sets the effect's threshold and restarts the camera
 * reading.
 */
public class OwnCameraTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A camera window stays until its inactivity timer ends it: the next test would find it. */
	@After
	public void closeCameraWindows() {
		for (Window window : Window.getWindows()) {
			if (window instanceof ImagePanelJframe) {
				window.dispose();
			}
		}
	}

	private static ImagePanelJframe cameraWindow() {
		for (Window window : Window.getWindows()) {
			if (window instanceof ImagePanelJframe && window.isDisplayable() && "alice".equals(((ImagePanelJframe) window).getTitle())) {
				return (ImagePanelJframe) window;
			}
		}
		return null;
	}

	private static JSlider slider(Container container) {
		for (Component component : container.getComponents()) {
			JSlider slider = component instanceof JSlider ? (JSlider) component
					: component instanceof Container ? slider((Container) component) : null;
			if (slider != null) {
				return slider;
			}
		}
		return null;
	}

	/** A client signed in as nobody that takes the name alice, the camera started by hand. */
	private static ClientGui alice() {
		ClientGui clientGui = new ClientGui() {
			@Override
			public String getLocalClientName() {
				return "alice";
			}
		};
		clientGui.getVideoCheckBox().setState(false);
		return clientGui;
	}

	@Test
	public void cameraFramesPassThroughTheEffectIntoTheWindow() throws Exception {
		final ClientGui clientGui = alice();
		try {
			clientGui.getMenuItemStartConference().doClick();
			assertNotNull("transmitter", clientGui.getMultimediaManager().getTrv());
			final ImageFunEffect imageFunEffect = (ImageFunEffect) clientGui.getMultimediaManager().getTrv().getCodecs()[0];
			final File processedFrames = tmp.newFolder("frames");
			imageFunEffect.setCurrentWebStreamImagesFolderPath(processedFrames.getPath() + File.separator);

			clientGui.startWebCamReadThread();
			await("camera window", () -> cameraWindow() != null && cameraWindow().getImageInPanel() != null);
			await("frames processed by the effect", () -> processedFrames.list().length > 0);
			final ImagePanelJframe window = cameraWindow();
			assertEquals(640, window.getImageInPanel().getWidth(null));

			clientGui.getSelectFace().setSelected(true);
			Component panel = window.getPanel();
			panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 100, 120, 1, false));
			assertEquals(new Point(100, 120), clientGui.getSelectedFacePoint());

			await("face swap slider", () -> slider(window.getContentPane()) != null);
			JSlider faceSwapSlider = slider(window.getContentPane());
			faceSwapSlider.setValue(5);
			assertEquals(500, imageFunEffect.getColorChangeThreshold());
			assertTrue(imageFunEffect.isDetectWebCamMotion());
			// The slider stops the reading (its effect reset) and starts it again: new frames come.
			for (int i = 0; i < 2; i++) {
				final Image shown = window.getImageInPanel();
				await("camera read again after the slider", () -> window.getImageInPanel() != shown);
			}

			// Stop ends the camera reading before the transmitter, and its window with it
			clientGui.conference("stop", null);
			Thread.sleep(1000);
			assertNull(cameraWindow());
		} finally {
			clientGui.conference("stop", null);
		}
	}

	/** White pixels where a short text with its baseline at (x, y) is drawn. */
	private static int whiteAbove(BufferedImage image, int x, int y) {
		int white = 0;
		for (int i = x; i < x + 36; i++)
			for (int j = y - 16; j < y; j++)
				white += new Color(image.getRGB(i, j)).equals(Color.WHITE) ? 1 : 0;
		return white;
	}

	/** A click pauses for a note; the note entered with Enter is drawn into the image at the click. */
	@Test
	public void noteEnteredAfterAClickIsDrawnWhereTheClickWas() throws Exception {
		final ClientGui clientGui = alice();
		final ImagePanelJframe window = new ImagePanelJframe(clientGui);
		try {
			// As in a conference that runs; no new frame comes meanwhile.
			clientGui.getMenuItemPause().setEnabled(true);
			final BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
			SwingUtilities.invokeAndWait(() -> window.start(image, "Fromalice_cam", 0));
			Thread.sleep(1000);
			final Container panel = window.getPanel();
			panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 40, 100, 1, false));
			final JTextField note = await("note field", () -> panel.getComponentCount() > 0 ? (JTextField) panel.getComponent(0) : null);
			final int before = whiteAbove(image, 40, 100);
			SwingUtilities.invokeAndWait(() -> {
				note.setText("abc");
				note.dispatchEvent(new KeyEvent(note, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
			});
			await("the note drawn", () -> whiteAbove(image, 40, 100) > before);
		} finally {
			clientGui.dispose();
		}
	}

	private static Color pixel(ImagePanelJframe window, int x, int y) {
		return new Color(((BufferedImage) window.getImageInPanel()).getRGB(x, y));
	}

	/**
	 * Show Only Face with a movie J17 prepared (5 frames of a drawn face) and a drawn face before the
	 * camera: the movie's frames loop in the camera window (top left), the Devil colours the movie's
	 * face, and the face swap slider puts the camera's face (blue background) over it.
	 */
	@Test
	public void showOnlyFaceDrawsTheEffectsOnThePreparedMovie() throws Exception {
		File home = new File(System.getProperty("user.home")), work = tmp.newFolder("work"), camera = new File(work, "me.png");
		if (!new File(home, Downloader.deriveFFMPEGName()).exists()) {
			Programs.home(home);
		}
		String videoId = tmp.getRoot().getName();
		ImageFunEffectTest.movie(work, home, videoId);
		ImageFunEffectTest.runMain(work, home, videoId, "1", "5");
		ImageIO.write(ImageFunEffectTest.person(Color.BLUE), "png", camera);
		System.setProperty("camera.file", camera.getPath());
		final ClientGui clientGui = alice();
		try {
			clientGui.getMenuItemStartConference().doClick();
			final ImageFunEffect imageFunEffect = (ImageFunEffect) clientGui.getMultimediaManager().getTrv().getCodecs()[0];
			ImageFunEffectTest.detectors(imageFunEffect);
			imageFunEffect.setVideoId(videoId);
			clientGui.startWebCamReadThread();
			await("Start Show Only Face", () -> clientGui.getMenuItemStartShowOnlyFace().isEnabled());
			clientGui.getMenuItemStartShowOnlyFace().doClick();
			final ImagePanelJframe window = await("camera window", () -> cameraWindow());
			await("the movie, its face without effect", () -> pixel(window, 5, 5).getRed() > 150 && pixel(window, 176, 70).getGreen() > 120);
			clientGui.getDevilizeFace().setSelected(true);
			await("the devil on the movie's face", () -> pixel(window, 176, 70).getRed() > 200 && pixel(window, 176, 70).getGreen() < 60);

			slider(window.getContentPane()).setValue(50);
			await("the camera's face over the movie's", () -> {
				int cameraBackground = 0;
				for (int x = 0; x < 352; x++)
					for (int y = 0; y < 288; y++)
						cameraBackground += pixel(window, x, y).getBlue() > 200 && pixel(window, x, y).getRed() < 60 ? 1 : 0;
				return cameraBackground > 100;
			});
			final int[] last = { 0 }, wraps = { 0 };
			await("the movie loops", () -> {
				int frame = imageFunEffect.getNumberOfFramesCurrentBgVideoWasOn().get();
				assertTrue("frame " + frame, frame <= 6);
				wraps[0] += frame < last[0] ? 1 : 0;
				last[0] = frame;
				return wraps[0] >= 2;
			});
		} finally {
			System.clearProperty("camera.file");
			clientGui.conference("stop", null);
		}
	}
}
