package com.quaviro.messaging;

import static com.quaviro.media.effects.Programs.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramSocket;

import javax.imageio.ImageIO;
import javax.media.Controller;
import javax.media.rtp.ReceiveStream;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;

import org.junit.rules.TemporaryFolder;

import com.quaviro.common.file.MediaFixtures;
import com.quaviro.common.ui.util.ImagePanelJframe;
import com.quaviro.media.effects.Programs;
import com.quaviro.ui.ClientGui;

import stubs.server.MessageServer;

/**
 * J25, J26: a conference through the stand-in server between alice (this JVM) and bob (ClientGui's
 * main in another JVM, on 127.0.0.2, his camera a picture): bob invites alice, whose user says yes;
 * the tone in the sink (the microphone of both) reaches alice's player for bob, bob's camera frames
 * her window "bob" with his volume slider; bob sends a clip, which alice plays; bob stops, which
 * closes alice's player window and camera window and frees her ports. After the clip, bob's
 * microphone comes again; after bob's stop, alice can start a conference at once.
 */
public class ConferenceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static <T extends Component> T find(Container container, Class<T> type) {
		for (Component component : container.getComponents()) {
			T found = type.isInstance(component) ? type.cast(component) : component instanceof Container ? find((Container) component, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static <T extends Component> T window(Class<T> type, String title) {
		for (Window window : Window.getWindows()) {
			if (window.isShowing() && type.isInstance(window) && title.equals(window instanceof Frame ? ((Frame) window).getTitle() : ((JDialog) window).getTitle())) {
				return type.cast(window);
			}
		}
		return null;
	}

	@Test
	public void conferenceWithAnotherClientThroughTheServer() throws Exception {
		MessageServer server = new MessageServer(0);
		server.start();
		int port = server.getPort();
		int alicePort = ReceiveTest.freePortPair();
		System.setProperty("quaviro.receivePorts", alicePort + "," + ReceiveTest.freePortPair());
		final ClientGui alice = new ClientGui();
		System.clearProperty("quaviro.receivePorts");
		alice.getVideoCheckBox().setState(false);
		alice.signIn("localhost", port, "alice");
		final MultimediaManager multimediaManager = alice.getMultimediaManager();
		BufferedImage picture = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		Graphics graphics = picture.getGraphics();
		graphics.setColor(new Color(200, 40, 160));
		graphics.fillRect(0, 0, 640, 480);
		File pictureFile = tmp.newFile("bob.png");
		ImageIO.write(picture, "png", pictureFile);
		File bobLog = tmp.newFile("bob.log");
		Process tone = Programs.playIntoSink(Programs.tones(tmp.newFile("tone.wav"), 733, 120));
		File bobHome = Programs.home(tmp.newFolder("bob"));
		new File(bobHome, "Documents/media/images").mkdirs();
		Process bob = Programs.java(bobHome, bobLog, "-Dquaviro.ip=127.0.0.2", "-Dcamera.file=" + pictureFile,
				"-Dquaviro.receivePorts=" + ReceiveTest.freePortPair() + "," + ReceiveTest.freePortPair(), Partner.class.getName(), "localhost", String.valueOf(port), "bob", "alice");
		PrintStream bobCommands = new PrintStream(bob.getOutputStream(), true);
		try {
			JDialog invitation = await("invitation", () -> window(JDialog.class, "Conference"));
			SwingUtilities.invokeAndWait(() -> find(invitation.getContentPane(), JOptionPane.class).setValue(JOptionPane.YES_OPTION));

			final Receive.PlayerWindow playerWindow = await("bob's audio played", () -> multimediaManager.getRc() != null
					&& multimediaManager.getRc().findByUsername("bob") != null && multimediaManager.getRc().findByUsername("bob").audioPlayer != null
					&& multimediaManager.getRc().findByUsername("bob").audioPlayer.getState() == Controller.Started ? multimediaManager.getRc().findByUsername("bob") : null);
			await("packets from bob", () -> playerWindow.audioStream.getSourceReceptionStats().getPDUProcessed() > 50);
			ImagePanelJframe bobCamera = await("bob's camera", () -> window(ImagePanelJframe.class, "bob"));
			Color pixel = new Color(((BufferedImage) bobCamera.getImageInPanel()).getRGB(320, 240));
			assertEquals(200, pixel.getRed(), 12);
			assertEquals(40, pixel.getGreen(), 12);
			assertEquals(160, pixel.getBlue(), 12);
			find(bobCamera.getContentPane(), JSlider.class).setValue(2);
			assertEquals(0.2f, playerWindow.gain.getLevel(), 0.01f);

			final ReceiveStream microphone = playerWindow.audioStream;
			bobCommands.println("clip " + MediaFixtures.tone(tmp.newFile("clip.wav"), 44100, 2, 8, 1234));
			await("clip played", () -> {
				Receive.PlayerWindow clipWindow = multimediaManager.getRc().findByUsername("bob");
				return clipWindow != null && clipWindow.audioStream != microphone && clipWindow.audioPlayer.getState() == Controller.Started
						&& clipWindow.audioStream.getSourceReceptionStats().getPDUProcessed() > 10;
			});
			// the microphone's Bye, later than the clip, starts no wait for new media (which disables Start)
			Thread.sleep(2500);
			assertTrue(alice.getButtonStartClipTransmit().isEnabled());
			// after the clip, bob's microphone comes again and the conference goes on
			final ReceiveStream clip = multimediaManager.getRc().findByUsername("bob").audioStream;
			await("bob's microphone after the clip", () -> {
				Receive.PlayerWindow micWindow = multimediaManager.getRc().findByUsername("bob");
				return micWindow != null && micWindow.audioStream != clip && micWindow.audioStream != microphone
						&& micWindow.audioStream.getSourceReceptionStats().getPDUProcessed() > 50;
			});
			Thread.sleep(2500);
			assertTrue(alice.getButtonStartClipTransmit().isEnabled());

			bobCommands.println("stop");
			await("conference stopped by bob", () -> multimediaManager.getRc() == null);
			// the close came before bob's Bye: no wait for new media disables Start again
			Thread.sleep(2500);
			assertFalse(bobCamera.isDisplayable());
			assertNull(multimediaManager.getTrv());
			for (SessionPortInfo sessionPortInfo : multimediaManager.getSessionPortManager().getReceiveSessionPortInfos()) {
				assertFalse(sessionPortInfo.isInUse());
			}
			new DatagramSocket(alicePort).close();
			assertTrue(alice.getMenuItemStartConference().isEnabled());
		} finally {
			tone.destroy();
			bob.destroy();
			alice.conference("stop", null);
			alice.dispose();
		}
	}

	/**
	 * A client started by ClientGui's main that invites a partner. Arguments: host, port, name,
	 * partner. Commands on its input: "clip [file]" sends the file (picked in the file chooser),
	 * "stop" stops the conference.
	 */
	public static class Partner {
		public static void main(final String[] args) throws Exception {
			ClientGui.main(new String[] { args[0], args[1], args[2] });
			final ClientGui gui = (ClientGui) Frame.getFrames()[0];
			gui.conference("start", args[3]);
			BufferedReader commands = new BufferedReader(new InputStreamReader(System.in));
			String command;
			while ((command = commands.readLine()) != null) {
				if (command.startsWith("clip ")) {
					SwingUtilities.invokeLater(() -> gui.getMenuItemStartClipTransmit().doClick());
					JDialog dialog = await("file chooser", () -> window(JDialog.class, "Open"));
					JFileChooser chooser = find(dialog.getContentPane(), JFileChooser.class);
					File clip = new File(command.substring(5));
					SwingUtilities.invokeAndWait(() -> {
						chooser.setSelectedFile(clip);
						chooser.approveSelection();
					});
				} else if (command.equals("stop")) {
					SwingUtilities.invokeAndWait(() -> gui.conference("stop", null));
				}
			}
		}
	}
}
