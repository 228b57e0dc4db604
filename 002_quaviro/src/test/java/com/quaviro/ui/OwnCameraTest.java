package com.quaviro.ui;

import static com.quaviro.media.effects.Programs.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JSlider;

import org.junit.Rule;
import org.junit.Test;

import org.junit.rules.TemporaryFolder;

import com.quaviro.common.ui.util.ImagePanelJframe;
import com.quaviro.media.effects.ImageFunEffect;

/**
 * J23: the own camera window: frames of the camera stand-in pass through the transmitter's
 * ImageFunEffect (which saves each processed frame) into an ImagePanelJframe; a click there picks a
 * face point; the face swap slider sets the effect's threshold and restarts the camera reading.
 */
public class OwnCameraTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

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

	@Test
	public void cameraFramesPassThroughTheEffectIntoTheWindow() throws Exception {
		final ClientGui clientGui = new ClientGui() {
			@Override
			public String getLocalClientName() {
				return "alice";
			}
		};
		clientGui.getVideoCheckBox().setState(false);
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
		} finally {
			clientGui.conference("stop", null);
		}
	}
}
