/*
 * Shows one stream of video frames in a window, with optional sliders for an effect threshold and
 * a peer's volume, click-placed text annotations, and closing itself on inactivity. start creates
 * the ImagePanel, takes clientName from the title, places the frame by position and starts the
 * activity timer; panel stays null until then or setPanel, so getImageInPanel, updateImage and
 * isDrawingAnnotation need it first. Each paint restamps the timer, so when about 10 seconds pass
 * with no repaint the timer calls executeOnInactivityDetection and the frame disposes itself.
 */
package com.quaviro.common.ui.util;

import com.quaviro.common.file.MediaFileUtil;
import com.quaviro.media.effects.ImageFunEffect;
import com.quaviro.media.processing.ColorUtils;
import com.quaviro.messaging.MultimediaManager;
import com.quaviro.messaging.Receive;
import com.quaviro.ui.ClientGui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ImagePanelJframe extends JFrame
		implements ActivityTimerThread.ActivityActionI {

	private final Font annotationFont = new Font("Verdana", Font.BOLD, 16);
	private ImagePanel panel = null;
	private int panelWidth = 320;
	private int panelHeight = 240;
	/**
	 * Never set true in this class; it drives setResizable and the rescaling in paintComponent.
	 */
	private boolean enableCamImageFrameResizing = false;
	private JLabel infoLabel = null;
	private ClientGui clientGui = null;
	private String clientName = null;
	private ColorUtils colorUtils = new ColorUtils();
	private ActivityTimerThread activityTimerThread = new ActivityTimerThread(
			10, ImagePanelJframe.class.getName(), this);

	public ImagePanelJframe() {
		System.out.println("Create ImagePanelJframe");
		addWindowListener();
	}

	/**
	 * The panel size comes from clientGui's desired camera size, so clientGui must not be null.
	 */
	public ImagePanelJframe(ClientGui clientGui) {
		this.clientGui = clientGui;
		this.panelWidth = this.clientGui.getDesiredCamWidth();
		this.panelHeight = this.clientGui.getDesiredCamHeight();
		addWindowListener();
	}

	public ImagePanelJframe(int width, int height) {
		// No ClientGui is available here, so the given size is used
		this.panelWidth = width;
		this.panelHeight = height;
		addWindowListener();
	}

	public ImagePanelJframe(ClientGui clientGui, int width, int height) {
		this.clientGui = clientGui;
		this.panelWidth = this.clientGui.getDesiredCamWidth();
		this.panelHeight = this.clientGui.getDesiredCamHeight();
		addWindowListener();
	}

	public ClientGui getClientGui() {
		return clientGui;
	}

	/**
	 * Also resets the panel size, which start uses for the frame bounds, so call this before
	 * start.
	 */
	public void setClientGui(ClientGui clientGui) {
		this.clientGui = clientGui;
		this.panelWidth = this.clientGui.getDesiredCamWidth();
		this.panelHeight = this.clientGui.getDesiredCamHeight();
	}

	public ImagePanel getPanel() {
		return panel;
	}

	public void setPanel(ImagePanel panel) {
		this.panel = panel;
	}

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public Image getImageInPanel() {
		return this.panel.getImg();
	}

	public void addWindowListener() {
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Without clientGui nothing runs here, and the frame's HIDE_ON_CLOSE default just
				// hides it.
				if (clientGui != null) {
					clientGui.conference("stop", null);
					dispose();
				}
			}

			public void windowMaximizing(WindowEvent e) {

			}
		});
	}

	public ActivityTimerThread getActivityTimerThread() {
		return activityTimerThread;
	}

	public void setActivityTimerThread(
			ActivityTimerThread activityTimerThread) {
		this.activityTimerThread = activityTimerThread;
	}

	public boolean isDrawingAnnotation() {
		// A count above zero means an annotation is still within its run of repaints in
		// paintComponent.
		if (panel.currentNumOfAnnotationDraws > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * addColorChangePixelThresholdSlider reads infoLabel's location and size, so this must run
	 * before it.
	 */
	public void addInfoBar() {

		infoLabel = new JLabel();
		infoLabel.setSize(panelWidth, 5);
		infoLabel.setBackground(Color.BLUE);
		infoLabel.setVisible(true);
		infoLabel
				.setText("Face Swap Slider - '0=Off' '1-100=On' '100=Accurate Swap'");
		infoLabel.setLocation(0, 0);
		add(infoLabel);
		pack();

	}

	public void addColorChangePixelThresholdSlider() {

		final JSlider slider = new JSlider(JSlider.HORIZONTAL, 0, 100, 0);
		slider.setMinorTickSpacing(1);
		slider.setMajorTickSpacing(5);
		slider.setPaintTicks(true);
		slider.setPaintLabels(true);
		slider.setLabelTable(slider.createStandardLabels(5));

		MultimediaManager multimediaManager = clientGui
				.getMultimediaManager();
		if (multimediaManager == null
				|| multimediaManager.getTrv() == null) {
			return;
		}
		// The first codec of the Trv must be an ImageFunEffect, or this cast throws.
		final ImageFunEffect ife = ((ImageFunEffect) multimediaManager
				.getTrv().getCodecs()[0]);

		slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				System.out
						.println("Color Changed Pixel Threshold Slider: "
								+ slider.getValue() * 100);
				// The slider value is scaled by 100, so 37 sets a threshold of 3700.
				ife.setColorChangeThreshold(slider.getValue() * 100);
				// At 0 only the fast background flags are set; any other value also starts the
				// webcam read thread and turns on motion detection and face-over-background
				// drawing.
				if (slider.getValue() == 0) {
					ife.setFlagsForFastProcessingOfBgMovie();
				} else {
					ife.setFlagsForFastProcessingOfBgMovie();
					clientGui.startWebCamReadThread();
					ife.setDetectWebCamMotion(true);
					ife.setFlagsForDrawingWebCamFaceOnTopBgMovieFace();
				}
			}
		});
		
		setLocation((int)infoLabel.getLocation().getX(), (int)infoLabel.getSize().getHeight());

		// Until the slider is moved, motion detection is off and the webcam image stops being
		// converted after the first hit.
		ife.setDetectWebCamMotion(false);
		ife.setStopConvertingWebCamImageToJavaImageAfterFirstHit(true);
		slider.setEnabled(true);
		add("North", slider);
		pack();	
		
	}

	public void addVolumeSlider() {

		final JSlider slider = new JSlider(JSlider.HORIZONTAL, 0, 10, 5);
		slider.setMinorTickSpacing(1);
		slider.setMajorTickSpacing(1);
		slider.setPaintTicks(true);
		slider.setPaintLabels(true);
		slider.setLabelTable(slider.createStandardLabels(5));

		MultimediaManager multimediaManager = clientGui
				.getMultimediaManager();
		if (multimediaManager == null
				|| multimediaManager.getTrv() == null) {
			return;
		}
		final ImageFunEffect ife = ((ImageFunEffect) multimediaManager
				.getTrv().getCodecs()[0]);
		
		final ImagePanel thisImagePanel = this.panel;

		slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Each change looks up the PlayerWindow for clientName and passes the raw slider
				// value as its gain; with no clientName, from a title lacking "From" or "_",
				// nothing happens.
				if (clientGui.getMultimediaManager() != null
						&& clientGui.getMultimediaManager().getRc() != null
						&& clientName != null) {
					Receive.PlayerWindow pw = clientGui.getMultimediaManager()
							.getRc().findByUsername(clientName);
					if (pw != null) {
						pw.setGain(slider.getValue());
					}
				}
			}
		});


		slider.setEnabled(true);
		add("South", slider);
		pack();

	}

	public void start(Image image, String title, int position) {

		ImagePanelJframe.this.panel = new ImagePanel(this, image, title);

		// These indices come from getTitle(), which the ImagePanel constructor just set to title.
		// Example: "FromX_1" has "From" at 0 and "_" at 5, so clientName is substring(4, 5), "X";
		// an underscore before the name makes substring throw.
		int indexOfClientName = getTitle().indexOf("From");
		int indexOfUnderscore = getTitle().indexOf("_");
		clientName = (indexOfClientName != -1 && indexOfUnderscore != -1) ? title
				.substring(indexOfClientName + 4, indexOfUnderscore) : null;
		// The frame title becomes the bare clientName, or null when no name was found.
		setTitle(clientName);

		int screenWidth = (int) Toolkit.getDefaultToolkit().getScreenSize()
				.getWidth();
		int screenHeight = (int) Toolkit.getDefaultToolkit().getScreenSize()
				.getHeight();
		int panelXCoordinate = 0;
		int panelYCoordinate = 0;
		// Position 1 shifts the frame one panel width right (x = 320 at the default size); 2
		// shifts it one panel height down (y = 240) and then sizes it to the image; 0 or any other
		// value leaves it at the origin.
		if (position == 0) {
			panelXCoordinate = 0;
		} else if (position == 1) {
			panelXCoordinate = this.panelWidth;
		} else if (position == 2) {
			panelYCoordinate = this.panelHeight;
			this.panelWidth = image.getWidth(null);
			this.panelHeight = image.getHeight(null);
			panelXCoordinate = 0;
		}

		ImagePanelJframe.this.setBounds(panelXCoordinate, panelYCoordinate,
				this.panelWidth, this.panelHeight);
		ImagePanelJframe.this.setResizable(this.enableCamImageFrameResizing);

		add(ImagePanelJframe.this.panel);
		setVisible(true);
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

		// A Thread can start only once, so a second call to start throws
		// IllegalThreadStateException unless setActivityTimerThread has supplied a fresh thread.
		activityTimerThread.start();
	}

	public void updateImage(Image image, String title) {
		panel.updateImage(image);
	}

	class ImagePanel extends JPanel {
		private Image img;
		private Point drawPoint = null;
		/**
		 * Each annotation is drawn on this many paints before paintComponent clears it.
		 */
		private int numOfAnnotationDraws = 2;
		private int currentNumOfAnnotationDraws = 0;
		private boolean isDrawingAnnotation = false;
		private String text = "media-host.example";
		/**
		 * Polled by the annotation thread and set true by the text field's Enter handler.
		 */
		private Boolean userFinishedEnteringAnnotation = new Boolean(false);
		private ImagePanelJframe imagePanelJframe = null;

		public ImagePanel(final ImagePanelJframe imagePanelJframe,
				Image img, String title) {

			this.imagePanelJframe = imagePanelJframe;

			final ImagePanel imagePanel = ImagePanel.this;

			addMouseListener(new MouseAdapter() {
				public void mouseClicked(final MouseEvent e) {
					// While face selection is on, a click records the face point instead of
					// starting an annotation.
					if (clientGui.getSelectFace().isSelected()) {
						clientGui.setSelectedFacePoint(new java.awt.Point(
								e.getX(), e.getY()));
					} else {
						if (currentNumOfAnnotationDraws == 0) {
							// The work runs on its own thread because it waits in a sleep loop for
							// the Enter key; on the event thread that loop would block the very
							// key event that ends it.
							Thread t = new Thread() {

								public void run() {

									drawPoint = new java.awt.Point(e.getPoint()
											.getLocation());

									// Reads the clicked pixel, which needs img to be a
									// BufferedImage and the point inside it; the color name is
									// only printed.
									int rgb = ((BufferedImage) imagePanel.img).getRGB(
											drawPoint.x, drawPoint.y);
									Color color = new Color(rgb);
									System.out.println(color.getRed()
											+ ", " + color.getGreen() + ", "
											+ color.getBlue());

									final String drawPointColorNameString = colorUtils
											.getColorNameFromColor(color);
									System.out
											.println("drawPointColorNameString = "
													+ drawPointColorNameString);

									

									// An annotation is only offered while the pause menu item is
									// enabled, and that item is clicked before the text field
									// appears.
									if (clientGui.getMenuItemPause()
											.isEnabled()) {
										clientGui.getMenuItemPause().doClick();
										final JTextField annotationTextField = new JTextField();
										annotationTextField
												.setFont(annotationFont);

										// Outside a self-only conference the resize flag applies;
										// in a self-only one the frame is fixed while the
										// stop-show-only-face item is enabled.
										if (!clientGui
												.isConferenceWithSelfOnly()) {
											imagePanelJframe
													.setResizable(enableCamImageFrameResizing);
										} else {
											if (clientGui
													.getMenuItemStopShowOnlyFace()
													.isEnabled()) {
												imagePanelJframe
														.setResizable(false);
											} else {
												imagePanelJframe
														.setResizable(enableCamImageFrameResizing);
											}
										}

										// The field runs from the click to the image's right edge
										// and is 50 px tall: on a 320-wide image clicked at x =
										// 100 it is 220 wide. setBounds works because the panel
										// has no layout manager.
										int annotationTextFieldWidth = img
												.getWidth(null)
												- drawPoint.x;
										int annotationTextFieldHeight = 50;
										annotationTextField.setBounds(
												drawPoint.x, drawPoint.y,
												annotationTextFieldWidth,
												annotationTextFieldHeight);
										imagePanel.add(annotationTextField);

										pack();

										userFinishedEnteringAnnotation = false;

										annotationTextField
												.addKeyListener(new KeyListener() {

													@Override
													public void keyTyped(
															KeyEvent keyEvent) {

													}

													@Override
													public void keyReleased(
															KeyEvent keyEvent) {
														if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER) {

															// Blank input removes the field and clicks the
															// continue item; other input is appended to a fixed
															// prefix, put in the download box and the download
															// button is clicked, without clicking continue.
															// Either way text keeps the input for drawing.
															if (annotationTextField
																	.getText() == null
																	|| annotationTextField
																			.getText()
																			.trim()
																			.isEmpty()) {
																text = annotationTextField
																		.getText();
																imagePanel
																		.remove(annotationTextField);
																clientGui
																		.getMenuItemContinue()
																		.doClick();
															} else {
																String url = "http://media-host.example/get?v=836"
																		+ annotationTextField
																				.getText();
																clientGui
																		.setVideoLinesDownloaded(false);
																clientGui
																		.getDownloadUrlTextBox()
																		.setText(
																				url);
																clientGui
																		.getDownloadFileButton()
																		.doClick();
																text = annotationTextField
																		.getText();
																imagePanel
																		.remove(annotationTextField);
															}

															userFinishedEnteringAnnotation = true;
														}
													}

													@Override
													public void keyPressed(
															KeyEvent keyEvent) {

													}

												});

										annotationTextField.setEnabled(true);
										annotationTextField.setFocusable(true);
										annotationTextField.setVisible(true);
										annotationTextField.requestFocus();

										while (!userFinishedEnteringAnnotation) {
											try {
												System.out
														.println("Sleep 1 second until user input annotation text");
												Thread.sleep(1000);
											} catch (Exception ex) {
												ex.printStackTrace();
											}
										}
									}

									repaint();// implicitly calls paintComponent
								}
							};
							t.start();
						} else {
							System.out
									.println("Still drawing last annotation. "
											+ (numOfAnnotationDraws - currentNumOfAnnotationDraws)
											+ " annotations left until last annotation draw is completed");
						}
					}
				}
			});

			this.img = img;
			Dimension size = new Dimension(img.getWidth(null),
					img.getHeight(null));
			setPreferredSize(size);
			setMinimumSize(size);
			setSize(size);
			setLayout(null);

			ImagePanelJframe.this.setAlwaysOnTop(false);
			ImagePanelJframe.this.setTitle(title);
			this.updateImage(img);
		}

		public void updateImage(Image img) {

			if (img != null) {

				this.img = img;
				repaint();

			}
		}

		public Image getImg() {
			return img;
		}

		public void setImg(Image img) {
			if (img != null) {
				this.img = img;
			}
		}

		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			try {
				Graphics imgGraphics = img.getGraphics();

				if (enableCamImageFrameResizing
						&& (img.getWidth(null) != getSize().getWidth() || img
								.getHeight(null) != getSize().getHeight())) {
					img = MediaFileUtil.resize((BufferedImage) img,
							(int) getSize().getWidth(), (int) getSize()
									.getHeight());
				}

				// Counts paints of the annotation: with a limit of 2, the first two paints after a
				// click draw it, and the third clears drawPoint, the count and text so nothing is
				// drawn.
				if (drawPoint != null
						&& currentNumOfAnnotationDraws < numOfAnnotationDraws) {
					currentNumOfAnnotationDraws++;
				} else {
					drawPoint = null;
					currentNumOfAnnotationDraws = 0;
					text = "";
				}
				// Drawing goes into img itself, so the text is written into that image object's
				// pixels rather than only onto the screen.
				addToImage(imgGraphics, drawPoint, text);
				imgGraphics.dispose();

				g.drawImage(img, 0, 0, null);
				ImagePanelJframe.this.activityTimerThread.timeLastActive
						.set(System.currentTimeMillis());
			} catch (Exception e) {

			}
		}
	}

	public void addToImage(Graphics g, java.awt.Point drawPoint, String text) {
		// A null drawPoint draws nothing; otherwise white bold text is drawn with its baseline at
		// the point.
		if (drawPoint != null) {
			g.setFont(this.annotationFont);
			g.setColor(Color.WHITE);
			g.drawString(text, drawPoint.x, drawPoint.y);
		}
	}

	@Override
	public void executeOnInactivityDetection() {
		this.dispose();
	}

}
