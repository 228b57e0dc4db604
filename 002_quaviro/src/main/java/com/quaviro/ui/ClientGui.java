package com.quaviro.ui;

import com.quaviro.common.file.MediaFileUtil;
import com.quaviro.common.logging.Logger;
import com.quaviro.media.effects.JavaSoundRecorder;
import com.quaviro.media.processing.Downloader;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.imageio.ImageIO;
import javax.sound.sampled.SourceDataLine;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.xml.bind.DatatypeConverter;

/**
 * The client program's main window. main signs in to the server under a name; afterwards every
 * line to the server goes through getServerMsgStream(), and a reader thread acts on the lines the
 * server delivers.
 *
 * Lines: the first line sent is the client's name (sign-in), which the server answers with the same
 * line. Every later line is [kind: 15 characters][name][getParser()][rest]; going out, the name is
 * the client the line is for, and coming in, the client that sent it.
 */
public class ClientGui extends JFrame {
	private static final long serialVersionUID = 1L;

	public static final String SHOWS_PATH = System.getProperty("user.home") + File.separatorChar + "Documents" + File.separatorChar + "media" + File.separatorChar + "shows";
	private static final int KIND_LENGTH = 15;
	private static final String FILE_PART = "935420privatefl";
	private static final String PARSER = "<parser>";

	private String localClientName = null;
	private PrintStream serverMsgStream = null;

	final JTextArea messageArea = new JTextArea(15, 50);
	private final JRadioButton scaryButton = new JRadioButton("Scary");
	private final JRadioButton normalVoiceChangeButton = new JRadioButton("Normal", true);
	private final JRadioButton noVoiceChangeButton = new JRadioButton("None");
	private final JCheckBox recordingCheckBox = new JCheckBox("Keep recorded chunks");
	final JTextField partnerNameField = new JTextField(12);
	final JButton voiceChatButton = new JButton("Start voice chat");
	private final JCheckBox selectFaceCheckBox = new JCheckBox("Select face (click it)");
	private final JCheckBox parodizeNoseCheckBox = new JCheckBox("Nose");
	private final JCheckBox parodizeMouthCheckBox = new JCheckBox("Mouth");
	private final JCheckBox enlargeEyesCheckBox = new JCheckBox("Sunglasses");
	private final JCheckBox devilizeFaceCheckBox = new JCheckBox("Devil");
	private final JCheckBox crownCheckBox = new JCheckBox("Crown");
	private final JCheckBox maskWebCamFacesCheckBox = new JCheckBox("Face mask");
	private final JButton faceMaskButton = new JButton("Mask picture...");
	private final JLabel progressBarStep = new JLabel();
	private final JProgressBar progressBar = new JProgressBar(0, 100);
	private volatile Point selectedFacePoint = null;
	private volatile Image selectedFaceMaskImage = null;
	/** The camera read thread while one runs; it reads as long as it is this field's value. */
	volatile Thread webCamReadThread = null;

	/**
	 * Builds the window, not yet signed in and not yet shown (nor packed: a packed window keeps the
	 * program running, and ImageFunEffect's main builds one that it never shows).
	 */
	public ClientGui() {
		super("Quaviro");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		JPanel voicePanel = new JPanel();
		voicePanel.add(new JLabel("Partner:"));
		voicePanel.add(partnerNameField);
		voicePanel.add(voiceChatButton);
		voicePanel.add(new JLabel("Voice change:"));
		ButtonGroup voiceChangeGroup = new ButtonGroup();
		for (JRadioButton button : Arrays.asList(scaryButton, normalVoiceChangeButton, noVoiceChangeButton)) {
			voiceChangeGroup.add(button);
			voicePanel.add(button);
		}
		voicePanel.add(recordingCheckBox);
		voiceChatButton.setEnabled(false);
		voiceChatButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				startVoiceChat(partnerNameField.getText().trim());
			}
		});
		messageArea.setEditable(false);
		add(voicePanel, BorderLayout.NORTH);
		add(new JScrollPane(messageArea), BorderLayout.CENTER);
		JPanel effectsPanel = new JPanel();
		effectsPanel.add(new JLabel("Effects:"));
		for (JCheckBox effect : Arrays.asList(selectFaceCheckBox, parodizeNoseCheckBox, parodizeMouthCheckBox, enlargeEyesCheckBox, devilizeFaceCheckBox, crownCheckBox, maskWebCamFacesCheckBox)) {
			effectsPanel.add(effect);
		}
		effectsPanel.add(faceMaskButton);
		faceMaskButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				chooseFaceMaskImage();
			}
		});
		JPanel progressPanel = new JPanel();
		progressPanel.add(progressBarStep);
		progressPanel.add(progressBar);
		progressBarStep.setVisible(false);
		progressBar.setVisible(false);
		JPanel southPanel = new JPanel(new GridLayout(2, 1));
		southPanel.add(effectsPanel);
		southPanel.add(progressPanel);
		add(southPanel, BorderLayout.SOUTH);
	}

	/**
	 * Connects to the server, signs in under name and waits for the server's answer, then starts the
	 * thread that reads the server's lines.
	 */
	public void signIn(String host, int port, String name) throws IOException {
		Socket server = new Socket(host, port);
		serverMsgStream = new PrintStream(server.getOutputStream(), true, "UTF-8");
		final BufferedReader serverReader = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
		serverMsgStream.println(name);
		localClientName = serverReader.readLine();
		if (localClientName == null) {
			throw new IOException("The server closed the connection at sign-in");
		}
		setTitle("Quaviro - " + localClientName);
		voiceChatButton.setEnabled(true);
		notifyUser("Signed in to " + host + ":" + port + " as " + localClientName + "\n");
		new Thread("server reader") {
			@Override
			public void run() {
				try {
					String line;
					while ((line = serverReader.readLine()) != null) {
						handleServerLine(line);
					}
				} catch (IOException e) {
					Logger.logStackTrace(e.getStackTrace());
				}
				notifyUser("Disconnected from the server\n");
			}
		}.start();
	}

	/**
	 * Acts on one line the server delivered.
	 */
	void handleServerLine(String line) {
		int parserIndex = line.indexOf(PARSER, KIND_LENGTH);
		String kind = line.substring(0, KIND_LENGTH);
		String sender = line.substring(KIND_LENGTH, parserIndex);
		String rest = line.substring(parserIndex + PARSER.length());
		if (kind.equals(FILE_PART)) {
			receiveFile(sender, rest);
		} else {
			Logger.ISHOW_LOGGER.log(Level.WARNING, "Unknown line from " + sender + ": " + kind);
		}
	}

	/**
	 * A voice chat chunk, sent whole as one part:
	 * startTotalFileParts..endTotalFilePartsstartCurrentFilePart..endCurrentFilePartstartfn[file name]endfn[Base64].
	 * It is written to SHOWS_PATH/recordings and played.
	 */
	private void receiveFile(String sender, String rest) {
		String fileName = rest.substring(rest.indexOf("startfn") + "startfn".length(), rest.indexOf("endfn"));
		File recordings = new File(SHOWS_PATH, "recordings");
		recordings.mkdirs();
		String filePath = new File(recordings, fileName).getAbsolutePath();
		MediaFileUtil.writeToFile(DatatypeConverter.parseBase64Binary(rest.substring(rest.indexOf("endfn") + "endfn".length())), filePath);
		Logger.ISHOW_LOGGER.log(Level.INFO, "Received " + filePath + " from " + sender);
		String wavFilePath = filePath;
		if (!filePath.endsWith(".wav")) {
			wavFilePath = filePath.substring(0, filePath.lastIndexOf('.')) + ".wav";
			MediaFileUtil.executeProcess("\"" + getDownloadedFFMPEGFilePath() + "\" -y -i \"" + filePath + "\" \"" + wavFilePath + "\"");
		}
		playAudioFile(wavFilePath);
	}

	/**
	 * Plays a WAV file on the speakers and returns when it has been played.
	 */
	private void playAudioFile(String wavFilePath) {
		try {
			AudioInputStream ais = AudioSystem.getAudioInputStream(new File(wavFilePath));
			SourceDataLine speakers = AudioSystem.getSourceDataLine(ais.getFormat());
			speakers.open(ais.getFormat());
			speakers.start();
			byte[] buffer = new byte[4096];
			int bytesRead;
			while ((bytesRead = ais.read(buffer)) > 0) {
				speakers.write(buffer, 0, bytesRead);
			}
			speakers.drain();
			speakers.close();
			ais.close();
		} catch (Exception e) {
			Logger.ISHOW_LOGGER.log(Level.WARNING, "Could not play " + wavFilePath + ": " + e);
		}
	}

	/**
	 * Streams the microphone to partner in half-second chunks, voice changed as chosen in the
	 * window, until the program ends.
	 */
	void startVoiceChat(String partner) {
		JavaSoundRecorder recorder = new JavaSoundRecorder(partner, serverMsgStream);
		recorder.setClientGui(this);
		recorder.start(serverMsgStream);
		voiceChatButton.setEnabled(false);
		notifyUser("Voice chat with " + partner + " started\n");
	}

	/**
	 * Lets the user pick the picture the face mask puts over the selected face, and turns the mask on.
	 */
	void chooseFaceMaskImage() {
		JFileChooser chooser = new JFileChooser();
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			try {
				selectedFaceMaskImage = ImageIO.read(chooser.getSelectedFile());
				maskWebCamFacesCheckBox.setSelected(selectedFaceMaskImage != null);
			} catch (IOException e) {
				notifyUser("Could not read " + chooser.getSelectedFile() + ": " + e + "\n");
			}
		}
	}

	/**
	 * Appends to the window's message area, and logs it.
	 */
	public void notifyUser(String message) {
		messageArea.append(message);
		Logger.ISHOW_LOGGER.log(Level.INFO, message.trim());
	}

	public String getLocalClientName() {
		return localClientName;
	}

	public PrintStream getServerMsgStream() {
		return serverMsgStream;
	}

	public static String getParser() {
		return PARSER;
	}

	public JRadioButton getScaryButton() {
		return scaryButton;
	}

	public JRadioButton getNoVoiceChangeButton() {
		return noVoiceChangeButton;
	}

	public boolean isTurnOnRecording() {
		return recordingCheckBox.isSelected();
	}

	public JCheckBox getSelectFace() {
		return selectFaceCheckBox;
	}

	public Point getSelectedFacePoint() {
		return selectedFacePoint;
	}

	public void setSelectedFacePoint(Point selectedFacePoint) {
		this.selectedFacePoint = selectedFacePoint;
	}

	public boolean isMaskWebCamFaces() {
		return maskWebCamFacesCheckBox.isSelected();
	}

	public Image getSelectedFaceMaskImage() {
		return selectedFaceMaskImage;
	}

	public JCheckBox getParodizeNose() {
		return parodizeNoseCheckBox;
	}

	public JCheckBox getParodizeMouth() {
		return parodizeMouthCheckBox;
	}

	public JCheckBox getEnlargeEyesOfCurrentSelectedBgMovieFace() {
		return enlargeEyesCheckBox;
	}

	public JCheckBox getDevilizeFace() {
		return devilizeFaceCheckBox;
	}

	public JCheckBox getCrown() {
		return crownCheckBox;
	}

	/**
	 * Stops the camera read thread, if one runs: it ends once it is no longer webCamReadThread.
	 */
	public void stopWebCamReadThread() {
		Thread thread = webCamReadThread;
		webCamReadThread = null;
		if (thread != null) {
			thread.interrupt();
		}
	}

	/**
	 * The preparation's progress in percent (hidden until a preparation shows it).
	 */
	public JProgressBar getProgressBar() {
		return progressBar;
	}

	/**
	 * The preparation step the progress bar belongs to.
	 */
	public JLabel getProgressBarStep() {
		return progressBarStep;
	}

	public String getDownloadedFFMPEGFilePath() {
		return getNonTemp(getFinalFilePathIfDownloadedAlready(false, Downloader.deriveFFMPEGName()));
	}

	/**
	 * Looks for fileName where Downloader saves it (the home folder). The list holds the finished
	 * file, then (only with withTemp) the partial download, which Downloader keeps under the name
	 * without its suffix; an entry is null when that file is not there.
	 */
	public static List<String> getFinalFilePathIfDownloadedAlready(boolean withTemp, String fileName) {
		File finalFile = new File(System.getProperty("user.home"), fileName);
		File tempFile = new File(System.getProperty("user.home"), fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName);
		return Arrays.asList(finalFile.exists() ? finalFile.getAbsolutePath() : null,
				withTemp && tempFile.exists() && !tempFile.equals(finalFile) ? tempFile.getAbsolutePath() : null);
	}

	public static String getNonTemp(List<String> filePaths) {
		return filePaths.get(0);
	}

	public static String getTemp(List<String> filePaths) {
		return filePaths.get(1);
	}

	/**
	 * Arguments: server host, server port, name. Shows the window and signs in.
	 */
	public static void main(String[] args) {
		ClientGui clientGui = new ClientGui();
		clientGui.pack();
		clientGui.setVisible(true);
		try {
			clientGui.signIn(args[0], Integer.parseInt(args[1]), args[2]);
		} catch (IOException e) {
			clientGui.notifyUser("Could not sign in to " + args[0] + ":" + args[1] + ": " + e + "\n");
		}
	}
}
