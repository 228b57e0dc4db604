package com.quaviro.ui;

import com.quaviro.common.file.GZipUtil;
import com.quaviro.common.file.MediaFileUtil;
import com.quaviro.common.logging.Logger;
import com.quaviro.common.messaging.Recorder;
import com.quaviro.common.messaging.TrackConfig;
import com.quaviro.common.messaging.TransmitErrorType;
import com.quaviro.common.status.ISHOWStatus;
import com.quaviro.common.ui.util.ImagePanelJframe;
import com.quaviro.media.effects.ImageFunEffect;
import com.quaviro.media.effects.JavaSoundRecorder;
import com.quaviro.media.processing.Downloader;
import com.quaviro.messaging.MultimediaManager;
import com.quaviro.messaging.RTPSocketAdapter;
import com.quaviro.messaging.Receive;
import com.quaviro.messaging.SessionPortInfo;
import com.quaviro.messaging.SessionPortManager;
import com.quaviro.messaging.Transmitter;

import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import javax.imageio.ImageIO;
import javax.media.Buffer;
import javax.media.DataSink;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.Player;
import javax.media.Processor;
import javax.media.ProcessorModel;
import javax.media.control.FormatControl;
import javax.media.control.FrameGrabbingControl;
import javax.media.format.AudioFormat;
import javax.media.format.VideoFormat;
import javax.media.protocol.CaptureDevice;
import javax.media.protocol.DataSource;
import javax.media.protocol.FileTypeDescriptor;
import javax.media.rtp.RTPControl;
import javax.media.rtp.RTPManager;
import javax.media.rtp.ReceiveStreamListener;
import javax.media.rtp.event.NewReceiveStreamEvent;
import javax.media.rtp.event.ReceiveStreamEvent;
import javax.media.util.BufferToImage;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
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
 *
 * A conference with another client: the inviter sends conferenceStart (rest: its IP); the invited
 * client, if its user agrees, takes receive ports for the inviter and answers conferencePorts
 * (rest: IP,audio port,video port), and the inviter answers with its own; each then transmits to
 * the other's ports. The media go as rtpData10954261 lines (startPort[port]endPort[Base64 packet]),
 * the camera as webCamFrameJpeg lines (Base64 JPEG); conferenceClose ends it (or declines).
 */
public class ClientGui extends JFrame {
	private static final long serialVersionUID = 1L;

	public static final String SHOWS_PATH = System.getProperty("user.home") + File.separatorChar + "Documents" + File.separatorChar + "media" + File.separatorChar + "shows";
	private static final int KIND_LENGTH = 15;
	private static final String FILE_PART = "935420privatefl";
	private static final String RTP_DATA = "rtpData10954261";
	private static final String CONFERENCE_START = "conferenceStart";
	private static final String CONFERENCE_PORTS = "conferencePorts";
	private static final String CONFERENCE_CLOSE = "conferenceClose";
	private static final String WEB_CAM_FRAME = "webCamFrameJpeg";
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
	 * The receive port pairs unless the system property quaviro.receivePorts gives others: two ports
	 * a pair, each port also binding the next one, so at least two apart.
	 */
	static final String RECEIVE_PORTS = "22224,22226,22228,22230,22232,22234,22236,22238";
	/** The address the client sends and receives media on. */
	private final String localIP = System.getProperty("quaviro.ip", "127.0.0.1");
	private MultimediaManager multimediaManager = null;
	private final Checkbox audioCheckBox = new Checkbox("Audio", true);
	private final Checkbox videoCheckBox = new Checkbox("Video", true);
	private final JMenuItem menuItemStartConference = new JMenuItem("Start Conference");
	private final JButton buttonStartConference = new JButton("Start Conference");
	private final JMenuItem menuItemStopConference = new JMenuItem("Stop Conference");
	private final JMenuItem menuItemStartClipTransmit = new JMenuItem("Start Clip Transmit");
	private final JButton buttonStartClipTransmit = new JButton("Start Clip Transmit");
	private final JMenuItem menuItemPause = new JMenuItem("Pause");
	private final JMenuItem menuItemContinue = new JMenuItem("Continue");
	private final JMenuItem menuItemShowMyCamera = new JMenuItem("Show My Camera");
	private final JMenuItem menuItemStartShowOnlyFace = new JMenuItem("Start Show Only Face");
	private final JMenuItem menuItemStopShowOnlyFace = new JMenuItem("Stop Show Only Face");
	final JCheckBoxMenuItem menuItemRecord = new JCheckBoxMenuItem("Record My Stream");
	private final JLabel conferenceStatus = new JLabel("No conference");
	private final JTextField downloadUrlTextBox = new JTextField(30);
	private final JButton downloadFileButton = new JButton("Download");
	/** Set by the microphone's start; with waitForVideo, what a recording waits for (on recordSync). */
	public boolean waitForAudio = false;
	public boolean waitForVideo = false;
	public Object recordSync = new Object();
	public boolean readyToRecord = false;
	private boolean receivedAudio = false;
	private boolean receivedVideo = false;
	private final Map<String, Boolean> acceptorWaitList = new ConcurrentHashMap<String, Boolean>();
	private ISHOWStatus ishowStatus = null;
	private final List<String> conferencePartnerNames = new CopyOnWriteArrayList<String>();
	private final Map<String, String> clientIPs = new ConcurrentHashMap<String, String>();
	private boolean conferenceWithSelfOnly = false;
	private boolean videoLinesDownloaded = false;
	private final RtpExport rtpExport = new RtpExport();
	private ImagePanelJframe webCamImagePanelJframe = null;
	private boolean webCamImagePanelJframeWithEffect = false;
	/** The partner the camera frames go to, null when they are shown only here. */
	private volatile String webCamStreamClientName = null;
	private final Map<String, ImagePanelJframe> partnerWebCamFrames = new ConcurrentHashMap<String, ImagePanelJframe>();
	/** The receive ports each partner sent (the own ones in a conference with oneself). */
	private final Map<String, SessionPortInfo> partnerSessionPortInfos = new ConcurrentHashMap<String, SessionPortInfo>();
	/** Sends the packets that come as rtpData lines to the own receive ports. */
	private DatagramSocket rtpDataSocket = null;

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
		multimediaManager = new MultimediaManager(this, new SessionPortManager(createReceiveSessionPortInfos(System.getProperty("quaviro.receivePorts", RECEIVE_PORTS))));
		JMenu conferenceMenu = new JMenu("Conference");
		for (JMenuItem item : Arrays.asList(menuItemStartConference, menuItemStopConference, menuItemStartClipTransmit, menuItemPause, menuItemContinue,
				menuItemShowMyCamera, menuItemStartShowOnlyFace, menuItemStopShowOnlyFace, menuItemRecord)) {
			conferenceMenu.add(item);
		}
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(conferenceMenu);
		setJMenuBar(menuBar);
		ActionListener startConference = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				conference("start", getSelectedClientName());
			}
		};
		menuItemStartConference.addActionListener(startConference);
		buttonStartConference.addActionListener(startConference);
		ActionListener startClipTransmit = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				chooseClip();
			}
		};
		menuItemStartClipTransmit.addActionListener(startClipTransmit);
		buttonStartClipTransmit.addActionListener(startClipTransmit);
		menuItemRecord.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				record(menuItemRecord.isSelected());
			}
		});
		menuItemStopConference.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				conference("stop", null);
			}
		});
		menuItemPause.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				multimediaManager.pauseTransmission();
				multimediaManager.conferencePauseReceive();
				menuItemPause.setEnabled(false);
				menuItemContinue.setEnabled(true);
			}
		});
		menuItemContinue.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				multimediaManager.resumeTransmission();
				multimediaManager.conferenceResumeReceive();
				menuItemContinue.setEnabled(false);
				menuItemPause.setEnabled(true);
			}
		});
		menuItemShowMyCamera.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				startWebCamReadThread();
			}
		});
		menuItemStartShowOnlyFace.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showOnlyFace(true);
			}
		});
		menuItemStopShowOnlyFace.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showOnlyFace(false);
			}
		});
		downloadFileButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				download(downloadUrlTextBox.getText().trim());
			}
		});
		JPanel conferencePanel = new JPanel(new GridLayout(0, 1));
		conferencePanel.add(audioCheckBox);
		conferencePanel.add(videoCheckBox);
		conferencePanel.add(buttonStartConference);
		conferencePanel.add(buttonStartClipTransmit);
		conferencePanel.add(conferenceStatus);
		conferencePanel.add(downloadUrlTextBox);
		conferencePanel.add(downloadFileButton);
		add(conferencePanel, BorderLayout.EAST);
		updateConferenceControls(false);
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
		} else if (kind.equals(RTP_DATA)) {
			sendRtpData(rest);
		} else if (kind.equals(WEB_CAM_FRAME)) {
			showPartnerWebCamFrame(sender, rest);
		} else if (kind.equals(CONFERENCE_START)) {
			acceptConference(sender, rest);
		} else if (kind.equals(CONFERENCE_PORTS)) {
			conferenceWithPartner(sender, rest.split(","));
		} else if (kind.equals(CONFERENCE_CLOSE)) {
			conferenceClosedByPartner(sender);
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
	 * An RTP or RTCP packet a partner's transmitter sent through the server
	 * (startPort[port]endPort[Base64]): sent on as a datagram to that receive port on this client's
	 * address.
	 */
	private void sendRtpData(String rest) {
		int port = Integer.parseInt(rest.substring("startPort".length(), rest.indexOf("endPort")));
		byte[] packet = DatatypeConverter.parseBase64Binary(rest.substring(rest.indexOf("endPort") + "endPort".length()));
		try {
			if (rtpDataSocket == null) {
				rtpDataSocket = new DatagramSocket();
			}
			rtpDataSocket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(localIP), port));
		} catch (IOException e) {
			Logger.logStackTrace(e.getStackTrace());
		}
	}

	/**
	 * A camera frame of a partner (Base64 JPEG), shown in the window "From[name]_cam" with the
	 * partner's volume slider. Frames of a client not in the conference are dropped.
	 */
	private void showPartnerWebCamFrame(String sender, String rest) {
		if (!conferencePartnerNames.contains(sender)) {
			return;
		}
		try {
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(DatatypeConverter.parseBase64Binary(rest)));
			ImagePanelJframe frame = partnerWebCamFrames.get(sender);
			if (frame == null || !frame.isDisplayable()) {
				frame = new ImagePanelJframe(this);
				frame.addVolumeSlider();
				frame.start(image, "From" + sender + "_cam", 1);
				partnerWebCamFrames.put(sender, frame);
			} else {
				frame.updateImage(image, null);
			}
		} catch (IOException e) {
			Logger.logStackTrace(e.getStackTrace());
		}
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
	 * One SessionPortInfo, free, per two ports of the comma-separated list: audio port, video port.
	 */
	static List<SessionPortInfo> createReceiveSessionPortInfos(String ports) {
		List<SessionPortInfo> sessionPortInfos = new ArrayList<SessionPortInfo>();
		String[] portList = ports.split(",");
		for (int i = 0; i + 1 < portList.length; i += 2) {
			SessionPortInfo sessionPortInfo = new SessionPortInfo();
			sessionPortInfo.addPort(Integer.valueOf(portList[i].trim()));
			sessionPortInfo.addPort(Integer.valueOf(portList[i + 1].trim()));
			sessionPortInfos.add(sessionPortInfo);
		}
		return sessionPortInfos;
	}

	/**
	 * "start" with a client's name starts a conference with it; with one's own name (or none), the
	 * client sends its microphone to itself over loopback and plays it, and shows its camera.
	 * "stop" ends the conference.
	 */
	public void conference(String command, String clientName) {
		if ("stop".equals(command)) {
			// The camera reading ends first, and its window closes: it shows each frame through
			// the transmitter, and a frame after the transmitter stopped would open a new window.
			Thread webCamThread = webCamReadThread;
			stopWebCamReadThread();
			if (webCamThread != null && webCamThread != Thread.currentThread()) {
				try {
					webCamThread.join(5000);
				} catch (InterruptedException e) {
					Logger.logStackTrace(e.getStackTrace());
				}
			}
			if (webCamImagePanelJframe != null) {
				webCamImagePanelJframe.dispose();
			}
			// Partners are told before the transmitter's Bye reaches them: closing a player window
			// tells its partner, and partners no window was closed for (no media came yet) are
			// told here.
			multimediaManager.conferenceStopReceive();
			for (String partner : conferencePartnerNames) {
				if (!partner.equals(getLocalClientName())) {
					sendConferenceCloseMessageToConferencePartner(partner);
				}
			}
			multimediaManager.conferenceStopTransmit();
			for (ImagePanelJframe frame : partnerWebCamFrames.values()) {
				frame.dispose();
			}
			partnerWebCamFrames.clear();
			partnerSessionPortInfos.clear();
			acceptorWaitList.clear();
			webCamStreamClientName = null;
			if (rtpExport.isExporting()) {
				rtpExport.stop();
			}
			menuItemRecord.setSelected(false);
			multimediaManager.getSessionPortManager().recycleReceiveSessionPortInfos();
			conferencePartnerNames.clear();
			conferenceWithSelfOnly = false;
			updateConferenceControls(false);
			conferenceStatus.setText("No conference");
		} else if ("start".equals(command)) {
			if (getLocalClientName() == null) {
				notifyUser("Sign in first\n");
			} else if (clientName == null || clientName.isEmpty() || clientName.equals(getLocalClientName())) {
				conferenceWithSelf();
			} else {
				acceptorWaitList.put(clientName, false);
				addConferencePartnerName(clientName);
				updateConferenceControls(true);
				serverMsgStream.println(CONFERENCE_START + clientName + PARSER + localIP);
				conferenceStatus.setText("Waiting for " + clientName);
				notifyUser("Asked " + clientName + " to join a conference\n");
			}
		}
	}

	/**
	 * An invitation ([inviter's IP]): if the user agrees, receive ports are taken for the inviter
	 * and sent to it; else the inviter is told no.
	 */
	private void acceptConference(String sender, String ip) {
		if (JOptionPane.showConfirmDialog(this, sender + " asks you to join a conference. Join?", "Conference", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			serverMsgStream.println(CONFERENCE_CLOSE + sender + PARSER);
			return;
		}
		acceptorWaitList.put(sender, true);
		sendConferencePorts(sender, ip);
	}

	/**
	 * Receives from clientName at ip on free receive ports and sends them, with this client's IP, to
	 * clientName. False (and the conference with clientName closed) when no ports are free.
	 */
	private boolean sendConferencePorts(String clientName, String ip) {
		clientIPs.put(clientName, ip);
		addConferencePartnerName(clientName);
		updateConferenceControls(true);
		SessionPortInfo sessionPortInfo = multimediaManager.conferenceStartReceive(localIP, ip, clientName, false);
		if (sessionPortInfo == null) {
			notifyUser("No free receive ports for a conference with " + clientName + "\n");
			conference("stop", null);
			return false;
		}
		serverMsgStream.println(CONFERENCE_PORTS + clientName + PARSER + localIP + "," + sessionPortInfo.getPorts().get(0) + "," + sessionPortInfo.getPorts().get(1));
		return true;
	}

	/**
	 * A partner's receive ports ([IP], [audio port], [video port]) from a client this one invited
	 * (it accepted: this client now sends its own) or accepted: the microphone and camera go to it.
	 */
	private void conferenceWithPartner(String sender, String[] ipAndPorts) {
		Boolean accepted = acceptorWaitList.get(sender);
		if (accepted == null || (!accepted && !sendConferencePorts(sender, ipAndPorts[0]))) {
			return;
		}
		acceptorWaitList.put(sender, true);
		SessionPortInfo sessionPortInfo = new SessionPortInfo();
		sessionPortInfo.addPort(Integer.valueOf(ipAndPorts[1]));
		sessionPortInfo.addPort(Integer.valueOf(ipAndPorts[2]));
		partnerSessionPortInfos.put(sender, sessionPortInfo);
		TransmitErrorType transmitErrorType = multimediaManager.conferenceStartDeviceTransmit(localIP, ipAndPorts[0], sender, sessionPortInfo);
		notifyUser("Conference with " + sender + ": " + transmitErrorType.type + "\n");
		updateAVGUI(sender);
	}

	/**
	 * The partner closed the conference (or declined it): its player window closes without a close
	 * message back, its ports are released, and the conference stops when no partner is left.
	 */
	private void conferenceClosedByPartner(String sender) {
		notifyUser(sender + " closed the conference\n");
		acceptorWaitList.remove(sender);
		ImagePanelJframe frame = partnerWebCamFrames.remove(sender);
		if (frame != null) {
			frame.dispose();
		}
		Receive receive = multimediaManager.getRc();
		Receive.PlayerWindow playerWindow = receive != null ? receive.findByUsername(sender) : null;
		if (playerWindow != null) {
			playerWindow.setWindowClosingClient(sender);
			multimediaManager.finalCloseConferencePartnerPlayerWindow(sender);
		} else {
			multimediaManager.removeTargetConferencePartner(sender);
			if (conferencePartnerNames.isEmpty()) {
				conference("stop", null);
			}
		}
	}

	/**
	 * Lets the user pick a media file and sends it to the conference partner.
	 */
	void chooseClip() {
		JFileChooser chooser = new JFileChooser();
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			startClipTransmit(chooser.getSelectedFile());
		}
	}

	/**
	 * Sends the clip to the conference partner's receive ports in place of the microphone.
	 */
	void startClipTransmit(File clip) {
		String partner = getConferencePartnerName();
		SessionPortInfo sessionPortInfo = partner != null ? partnerSessionPortInfos.get(partner) : null;
		if (sessionPortInfo == null) {
			notifyUser("Start a conference first\n");
			return;
		}
		TransmitErrorType transmitErrorType = multimediaManager.conferenceStartClipTransmit(localIP, getIP(partner), partner,
				new MediaLocator[] { new MediaLocator(clip.toURI().toString()) }, new TrackConfig(), sessionPortInfo);
		notifyUser("Clip " + clip.getName() + " to " + partner + ": " + transmitErrorType.type + "\n");
	}

	/**
	 * The clip sent to partner ended (Transmitter): the microphone and camera go to it again, as
	 * before the clip.
	 */
	public void clipTransmitEnded(String partner) {
		SessionPortInfo sessionPortInfo = partnerSessionPortInfos.get(partner);
		if (sessionPortInfo != null) {
			TransmitErrorType transmitErrorType = multimediaManager.conferenceStartDeviceTransmit(localIP, getIP(partner), partner, sessionPortInfo);
			notifyUser("Clip ended, conference with " + partner + ": " + transmitErrorType.type + "\n");
		}
	}

	/**
	 * Starts or ends the recording of the own stream: the transmitter also sends it to the export
	 * ports on the LAN address, where rtpExport writes it under SHOWS_PATH. A thread waits on
	 * recordSync until the media waited for arrived there (readyToRecord) and tells the user.
	 */
	void record(boolean start) {
		if (!start) {
			multimediaManager.removeRecordTarget();
			rtpExport.stop();
			return;
		}
		if (multimediaManager.getTrv() == null) {
			notifyUser("Start a conference first\n");
			menuItemRecord.setSelected(false);
			return;
		}
		synchronized (recordSync) {
			readyToRecord = false;
			setReceivedAudio(false);
			setReceivedVideo(false);
			waitForAudio = audioCheckBox.getState();
			// The transmitter sends no video track (the camera goes as frames through the server).
			waitForVideo = false;
		}
		rtpExport.start();
		multimediaManager.addRecordTarget();
		new Thread("record") {
			@Override
			public void run() {
				synchronized (recordSync) {
					long end = System.currentTimeMillis() + 10000;
					while (!readyToRecord && System.currentTimeMillis() < end) {
						try {
							recordSync.wait(1000);
						} catch (InterruptedException e) {
							Logger.logStackTrace(e.getStackTrace());
						}
					}
				}
				notifyUser(readyToRecord ? "Recording my stream into " + SHOWS_PATH + "\n" : "Nothing arrived to record\n");
			}
		}.start();
	}

	private void conferenceWithSelf() {
		String localClientName = getLocalClientName();
		conferenceWithSelfOnly = true;
		clientIPs.put(localClientName, localIP);
		addConferencePartnerName(localClientName);
		SessionPortInfo sessionPortInfo = multimediaManager.conferenceStartReceive(localIP, localIP, localClientName, false);
		if (sessionPortInfo == null) {
			notifyUser("No free receive ports for a conference with myself\n");
			conference("stop", null);
			return;
		}
		partnerSessionPortInfos.put(localClientName, sessionPortInfo);
		updateConferenceControls(true);
		TransmitErrorType transmitErrorType = multimediaManager.conferenceStartDeviceTransmit(localIP, localIP, localClientName, sessionPortInfo);
		notifyUser("Conference with myself: " + transmitErrorType.type + "\n");
		updateAVGUI(localClientName);
	}

	/**
	 * In a conference: Start only while waiting for nothing, Stop, Pause and Continue as the
	 * conference allows.
	 */
	private void updateConferenceControls(boolean inConference) {
		menuItemStartConference.setEnabled(!inConference);
		buttonStartConference.setEnabled(!inConference);
		menuItemStopConference.setEnabled(inConference);
		menuItemPause.setEnabled(inConference);
		menuItemContinue.setEnabled(false);
		menuItemStartShowOnlyFace.setEnabled(false);
		menuItemStopShowOnlyFace.setEnabled(false);
	}

	private void showOnlyFace(boolean showOnlyFace) {
		if (multimediaManager.getTrv() != null) {
			ImageFunEffect imageFunEffect = (ImageFunEffect) multimediaManager.getTrv().getCodecs()[0];
			// The movie ImageFunEffect's main prepared under the effect's video id: flags, maps, frame count.
			if (showOnlyFace) {
				imageFunEffect.processVideo(false, imageFunEffect.getVideoId(), false, true, true, -1, -1);
			}
			imageFunEffect.setShowFaceOnlyEffect(showOnlyFace);
		}
		menuItemStartShowOnlyFace.setEnabled(!showOnlyFace);
		menuItemStopShowOnlyFace.setEnabled(showOnlyFace);
	}

	/**
	 * Downloads url (Downloader, into the home folder) on its own thread; the file is named by the
	 * url's last "=" or "/" part.
	 */
	private void download(final String url) {
		new Thread("download") {
			@Override
			public void run() {
				String fileName = url.substring(Math.max(url.lastIndexOf('='), url.lastIndexOf('/')) + 1);
				String savedTo = new Downloader().download(url, fileName);
				setVideoLinesDownloaded(savedTo != null);
				notifyUser(savedTo != null ? "Downloaded " + savedTo + "\n" : "Could not download " + url + "\n");
			}
		}.start();
	}

	/**
	 * Reads the camera (in RGB) as common.messaging.Recorder does and shows each frame, passed through the
	 * transmitter's effect when one runs, in a window ("From<name>_cam") with the face swap
	 * slider; a click in it selects a face or starts an annotation. Runs until
	 * stopWebCamReadThread; a second call while it runs does nothing.
	 */
	public synchronized void startWebCamReadThread() {
		if (webCamReadThread != null) {
			return;
		}
		webCamReadThread = new Thread("web cam read") {
			@Override
			public void run() {
				Player player = null;
				try {
					// The RGB format is set before the player is built for it.
					DataSource camera = Manager.createDataSource(new Recorder().getCameraMediaLocator());
					FormatControl formatControl = ((CaptureDevice) camera).getFormatControls()[0];
					for (Format format : formatControl.getSupportedFormats()) {
						if (format.getEncoding().equalsIgnoreCase("rgb") && format.toString().indexOf(getDesiredCamWidth() + "x" + getDesiredCamHeight()) != -1) {
							formatControl.setFormat(format);
							break;
						}
					}
					player = Manager.createRealizedPlayer(camera);
					player.start();
					FrameGrabbingControl frameGrabber = (FrameGrabbingControl) player.getControl("javax.media.control.FrameGrabbingControl");
					while (webCamReadThread == this) {
						Buffer buffer = frameGrabber.grabFrame();
						if (buffer != null && buffer.getFormat() != null && buffer.getLength() > 0) {
							showWebCamFrame(new BufferToImage((VideoFormat) buffer.getFormat()).createImage(buffer));
						}
						Thread.sleep(100);
					}
				} catch (InterruptedException e) {
					// stopWebCamReadThread
				} catch (Exception e) {
					notifyUser("Could not read the camera: " + e + "\n");
					Logger.logStackTrace(e.getStackTrace());
				} finally {
					if (player != null) {
						player.close();
					}
					synchronized (ClientGui.this) {
						if (webCamReadThread == this) {
							webCamReadThread = null;
						}
					}
				}
			}
		};
		webCamReadThread.start();
	}

	private void showWebCamFrame(Image frame) {
		// Byte BGR, the layout the effect's face detection (DetectFaceDemo.matify) takes.
		BufferedImage image = new BufferedImage(frame.getWidth(null), frame.getHeight(null), BufferedImage.TYPE_3BYTE_BGR);
		image.createGraphics().drawImage(frame, 0, 0, null);
		Transmitter transmitter = multimediaManager.getTrv();
		Image shownImage = transmitter != null ? ((ImageFunEffect) transmitter.getCodecs()[0]).processImage(image) : image;
		// A window made before the transmitter ran has no face swap slider: it is made again.
		if (webCamImagePanelJframe == null || !webCamImagePanelJframe.isDisplayable() || webCamImagePanelJframeWithEffect != (transmitter != null)) {
			if (webCamImagePanelJframe != null) {
				webCamImagePanelJframe.dispose();
			}
			webCamImagePanelJframeWithEffect = transmitter != null;
			// The info bar and slider first: start adds the picture in the middle, where the bar goes too.
			webCamImagePanelJframe = new ImagePanelJframe(this);
			webCamImagePanelJframe.addInfoBar();
			webCamImagePanelJframe.addColorChangePixelThresholdSlider();
			webCamImagePanelJframe.start(shownImage, "From" + getLocalClientName() + "_cam", 0);
		} else {
			webCamImagePanelJframe.updateImage(shownImage, null);
		}
		String streamClientName = webCamStreamClientName;
		// Not while paused (Pause is enabled only in a conference that runs).
		if (streamClientName != null && menuItemPause.isEnabled()) {
			BufferedImage frameImage = new BufferedImage(shownImage.getWidth(null), shownImage.getHeight(null), BufferedImage.TYPE_INT_RGB);
			frameImage.createGraphics().drawImage(shownImage, 0, 0, null);
			try {
				serverMsgStream.println(WEB_CAM_FRAME + streamClientName + PARSER + DatatypeConverter.printBase64Binary(GZipUtil.compress(frameImage, 0.5f)));
			} catch (IOException e) {
				Logger.logStackTrace(e.getStackTrace());
			}
		}
	}

	/**
	 * Sends the camera to clientName: the camera window's frames also go to it through the server
	 * (to oneself, the camera window is all there is to it).
	 */
	public void startWebCamStreamThread(String clientName) {
		webCamStreamClientName = clientName.equals(getLocalClientName()) ? null : clientName;
		startWebCamReadThread();
	}

	public void updateAVGUI(String clientName) {
		conferenceStatus.setText(conferencePartnerNames.contains(clientName) ? "In conference with " + clientName : conferenceStatus.getText());
	}

	/**
	 * Tells clientName that this side closed the conference.
	 */
	public void sendConferenceCloseMessageToConferencePartner(String clientName) {
		serverMsgStream.println(CONFERENCE_CLOSE + clientName + PARSER);
		notifyUser("Closed the conference with " + clientName + "\n");
	}

	/**
	 * The first site-local address of an interface that is up, else the local host's address.
	 */
	public static InetAddress getLocalHostLANAddress() throws UnknownHostException {
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
						if (address.isSiteLocalAddress()) {
							return address;
						}
					}
				}
			}
		} catch (SocketException e) {
			Logger.logStackTrace(e.getStackTrace());
		}
		return InetAddress.getLocalHost();
	}

	public String getLocalUniqueIP() {
		return localIP;
	}

	public String getIP(String clientName) {
		return clientIPs.get(clientName);
	}

	public Checkbox getAudioCheckBox() {
		return audioCheckBox;
	}

	public Checkbox getVideoCheckBox() {
		return videoCheckBox;
	}

	public JMenuItem getMenuItemStartConference() {
		return menuItemStartConference;
	}

	public JButton getButtonStartConference() {
		return buttonStartConference;
	}

	public JMenuItem getMenuItemStartClipTransmit() {
		return menuItemStartClipTransmit;
	}

	public JButton getButtonStartClipTransmit() {
		return buttonStartClipTransmit;
	}

	public JMenuItem getMenuItemStartShowOnlyFace() {
		return menuItemStartShowOnlyFace;
	}

	public JMenuItem getMenuItemStopShowOnlyFace() {
		return menuItemStopShowOnlyFace;
	}

	public JMenuItem getMenuItemPause() {
		return menuItemPause;
	}

	public JMenuItem getMenuItemContinue() {
		return menuItemContinue;
	}

	public JLabel getConferenceStatus() {
		return conferenceStatus;
	}

	public JTextField getDownloadUrlTextBox() {
		return downloadUrlTextBox;
	}

	public JButton getDownloadFileButton() {
		return downloadFileButton;
	}

	public void setVideoLinesDownloaded(boolean videoLinesDownloaded) {
		this.videoLinesDownloaded = videoLinesDownloaded;
	}

	public boolean isReceivedAudio() {
		return receivedAudio;
	}

	public void setReceivedAudio(boolean receivedAudio) {
		this.receivedAudio = receivedAudio;
	}

	public boolean isReceivedVideo() {
		return receivedVideo;
	}

	public void setReceivedVideo(boolean receivedVideo) {
		this.receivedVideo = receivedVideo;
	}

	public Map<String, Boolean> getAcceptorWaitList() {
		return acceptorWaitList;
	}

	public void clearAcceptorWaitList() {
		acceptorWaitList.clear();
	}

	public ISHOWStatus getIshowStatus() {
		return ishowStatus;
	}

	public void addConferencePartnerName(String clientName) {
		if (!conferencePartnerNames.contains(clientName)) {
			conferencePartnerNames.add(clientName);
		}
	}

	public void removeConferencePartnerName(String clientName) {
		conferencePartnerNames.remove(clientName);
	}

	/**
	 * The first partner of the conference, null without one.
	 */
	public String getConferencePartnerName() {
		return conferencePartnerNames.isEmpty() ? null : conferencePartnerNames.get(0);
	}

	/**
	 * The name in the partner field, or one's own name when it is empty.
	 */
	public String getSelectedClientName() {
		String selectedClientName = partnerNameField.getText().trim();
		return selectedClientName.isEmpty() ? getLocalClientName() : selectedClientName;
	}

	public MultimediaManager getMultimediaManager() {
		return multimediaManager;
	}

	public int getDesiredCamWidth() {
		return 640;
	}

	public int getDesiredCamHeight() {
		return 480;
	}

	public boolean isConferenceWithSelfOnly() {
		return conferenceWithSelfOnly;
	}

	/**
	 * Thin clients (browser guests) sign in under names holding "netGuest".
	 */
	public boolean isConferencingWithAThinClient() {
		String conferencePartnerName = getConferencePartnerName();
		return conferencePartnerName != null && conferencePartnerName.contains("netGuest");
	}

	public boolean isWaitForMediaFromConferencePartner() {
		return !conferenceWithSelfOnly;
	}

	public RtpExport getRtpExport() {
		return rtpExport;
	}

	/**
	 * The export of the own stream (the record target): an RTPManager on each export port of the
	 * LAN address (audio 54444, video 44444) writes each stream that arrives to a file under
	 * SHOWS_PATH ([name]_[millis].wav, .mov for video) until stop, and tells Receive's
	 * updateClientRecordStatus that the stream's media arrived.
	 */
	public class RtpExport implements ReceiveStreamListener {
		private final List<RTPManager> rtpManagers = new ArrayList<RTPManager>();
		private final List<RTPSocketAdapter> rtpSocketAdapters = new ArrayList<RTPSocketAdapter>();
		private final List<Processor> processors = new ArrayList<Processor>();
		private final List<DataSink> dataSinks = new ArrayList<DataSink>();
		private volatile boolean exporting = false;

		public boolean isExporting() {
			return exporting;
		}

		synchronized void start() {
			try {
				InetAddress address = getLocalHostLANAddress();
				for (String port : Arrays.asList(MultimediaManager.AUDIO_EXPORT_PORT, MultimediaManager.VIDEO_EXPORT_PORT)) {
					RTPSocketAdapter rtpSocketAdapter = new RTPSocketAdapter(address, Integer.parseInt(port), address, Integer.parseInt(port), ClientGui.this);
					rtpSocketAdapters.add(rtpSocketAdapter);
					RTPManager rtpManager = RTPManager.newInstance();
					rtpManager.addReceiveStreamListener(this);
					rtpManager.initialize(rtpSocketAdapter);
					rtpManagers.add(rtpManager);
				}
				exporting = true;
			} catch (Exception e) {
				notifyUser("Could not receive on the export ports: " + e + "\n");
				Logger.logStackTrace(e.getStackTrace());
				stop();
			}
		}

		@Override
		public void update(ReceiveStreamEvent event) {
			if (event instanceof NewReceiveStreamEvent) {
				final DataSource dataSource = event.getReceiveStream().getDataSource();
				new Thread("rtp export") {
					@Override
					public void run() {
						export(dataSource);
					}
				}.start();
			}
		}

		private void export(DataSource dataSource) {
			try {
				Format format = ((RTPControl) dataSource.getControl("javax.media.rtp.RTPControl")).getFormat();
				boolean video = format instanceof VideoFormat;
				Processor processor = Manager.createRealizedProcessor(new ProcessorModel(dataSource,
						new Format[] { video ? new VideoFormat(VideoFormat.JPEG) : new AudioFormat(AudioFormat.LINEAR) },
						new FileTypeDescriptor(video ? FileTypeDescriptor.QUICKTIME : FileTypeDescriptor.WAVE)));
				File file = new File(SHOWS_PATH, getLocalClientName() + "_" + System.currentTimeMillis() + (video ? ".mov" : ".wav"));
				DataSink dataSink = Manager.createDataSink(processor.getDataOutput(), new MediaLocator(file.toURI().toString()));
				dataSink.open();
				dataSink.start();
				processor.start();
				synchronized (this) {
					processors.add(processor);
					dataSinks.add(dataSink);
				}
				notifyUser("Recording " + file + "\n");
				Receive receive = multimediaManager.getRc();
				if (receive != null) {
					receive.updateClientRecordStatus(format);
				}
			} catch (Exception e) {
				notifyUser("Could not record: " + e + "\n");
				Logger.logStackTrace(e.getStackTrace());
			}
		}

		/**
		 * Ends the files (the processors first, so the sinks write the whole stream) and frees the
		 * export ports.
		 */
		synchronized void stop() {
			exporting = false;
			for (Processor processor : processors) {
				processor.stop();
				processor.close();
			}
			for (DataSink dataSink : dataSinks) {
				dataSink.close();
			}
			for (RTPManager rtpManager : rtpManagers) {
				rtpManager.removeTargets("Recording stopped");
				rtpManager.dispose();
			}
			for (RTPSocketAdapter rtpSocketAdapter : rtpSocketAdapters) {
				rtpSocketAdapter.close();
			}
			processors.clear();
			dataSinks.clear();
			rtpManagers.clear();
			rtpSocketAdapters.clear();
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
