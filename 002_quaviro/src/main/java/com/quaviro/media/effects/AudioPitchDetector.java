/*
 * Detects pitch in an audio file, or in a chosen microphone when the window is open, and collects
 * each pitched frame's frequency and timestamp through the handlePitch callback.
 * startPitchDetection clears the shared result lists, opens the file (trying several name
 * variants) and runs the dispatcher on the calling thread, so the lists are complete when it
 * returns. getListOfSpokenUtterances then splits those parallel lists into start/end second pairs
 * wherever a time gap or a pitch jump occurs. main chains these steps: it detects, splits, cuts
 * each utterance into a WAV file with ffmpeg, and pairs each utterance with transcript lines whose
 * durations cover it.
 */
package com.quaviro.media.effects;

import be.tarsos.dsp.AudioDispatcher;
import be.tarsos.dsp.AudioEvent;
import be.tarsos.dsp.example.InputPanel;
import be.tarsos.dsp.example.PitchDetectionPanel;
import be.tarsos.dsp.example.Shared;
import be.tarsos.dsp.io.jvm.JVMAudioInputStream;
import be.tarsos.dsp.pitch.PitchDetectionHandler;
import be.tarsos.dsp.pitch.PitchDetectionResult;
import be.tarsos.dsp.pitch.PitchProcessor;
import be.tarsos.dsp.pitch.PitchProcessor.PitchEstimationAlgorithm;

import com.quaviro.common.file.MediaFileUtil;
import com.quaviro.media.processing.Downloader;
import com.quaviro.ui.ClientGui;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class AudioPitchDetector extends JFrame implements PitchDetectionHandler {

	private static final long serialVersionUID = 3501426880288136245L;

	private final JTextArea textArea;

	// Keep track of the current second. So that at the change of a second
	// other information (max, avg frequency) can be shown.
	private final AtomicInteger currentSecond;
	/**
	 * Holds the pitches of the current second, truncated to whole Hz. It is a TreeSet, so equal
	 * values collapse and iteration is ascending, which getMedian relies on.
	 */
	private final Set<Integer> currentSecondPitches;

	/**
	 * These are the defaults for the no-argument constructor; the other constructor replaces them
	 * through updateProperties.
	 */
	private float sampleRate = 44100.0f;
	private int bufferSize = 1024;
	private int overlap = 0;
	private String audioFilePath = null;
	private String utteranceDirectory = null;
	private String utteranceText = null;

	/**
	 * Maps timestamp to pitch for every pitched frame, in arrival order.
	 */
	private final Map<Double, Float> timePitchMap = new LinkedHashMap<Double, Float>();
	/**
	 * These four maps are keyed by whole second, as the timestamp truncated to an int.
	 */
	private final Map<Integer, Integer> secondAvgPitchMap = new TreeMap<Integer, Integer>();
	private final Map<Integer, Integer> secondMedianPitchMap = new TreeMap<Integer, Integer>();
	private final Map<Integer, Integer> secondMaxPitchMap = new TreeMap<Integer, Integer>();
	private final Map<Integer, Integer> secondMinPitchMap = new TreeMap<Integer, Integer>();

	/**
	 * handlePitch only ever sets this to true; only the setter clears it.
	 */
	private volatile boolean hasAudiblePitch = false;

	/**
	 * main checks this to decide whether to cut WAV clips and match transcript lines.
	 */
	private volatile boolean createUtteranceWavFiles = true;

	/**
	 * detectedPitchResults and pitchTimestamps are parallel: entry i was detected at timestamp i.
	 * getListOfSpokenUtterances depends on the two lists having equal length and order. The
	 * setters replace the lists, and the next startPitchDetection clears whichever lists are set.
	 */
	private List<Double> detectedPitchResults = new ArrayList<Double>();
	private List<Double> pitchTimestamps = new ArrayList<Double>();
	/**
	 * Holds the timestamps of frames where no pitch was found.
	 */
	private List<Double> silencePitchTimestamps = new ArrayList<Double>();

	private MediaFileUtil mfu = new MediaFileUtil();

	public boolean isHasAudiblePitch() {
		return hasAudiblePitch;
	}

	public void setHasAudiblePitch(boolean hasAudiblePitch) {
		this.hasAudiblePitch = hasAudiblePitch;
	}

	public String getAudioFilePath() {
		return audioFilePath;
	}

	public void setAudioFilePath(String audioFilePath) {
		this.audioFilePath = audioFilePath;
	}

	public String getUtteranceDirectory() {
		return utteranceDirectory;
	}

	public String getUtteranceText() {
		return utteranceText;
	}

	public void setUtteranceDirectory(String utteranceDirectory) {
		this.utteranceDirectory = utteranceDirectory;
	}

	public void setUtteranceText(String utteranceText) {
		this.utteranceText = utteranceText;
	}

	public JTextArea getTextArea() {
		return textArea;
	}

	public Map<Integer, Integer> getSecondMedianPitchMap() {
		return secondMedianPitchMap;
	}

	public Map<Integer, Integer> getSecondMaxPitchMap() {
		return secondMaxPitchMap;
	}

	public Map<Integer, Integer> getSecondMinPitchMap() {
		return secondMinPitchMap;
	}

	public boolean isCreateUtteranceWavFiles() {
		return createUtteranceWavFiles;
	}

	public void setCreateUtteranceWavFiles(boolean createUtteranceWavFiles) {
		this.createUtteranceWavFiles = createUtteranceWavFiles;
	}

	public Map<Integer, Integer> getSecondAvgPitchMap() {
		return secondAvgPitchMap;
	}

	public MediaFileUtil getMfu() {
		return mfu;
	}

	public void setMfu(MediaFileUtil mfu) {
		this.mfu = mfu;
	}

	private Thread dispatcherThread = null;
	private AudioDispatcher dispatcher;
	private Mixer currentMixer;
	private PitchEstimationAlgorithm algo;

	// -- UI components and models
	private ActionListener algoChangeListener = new ActionListener() {
		@Override
		public void actionPerformed(final ActionEvent e) {
			String name = e.getActionCommand();
			PitchEstimationAlgorithm newAlgo = PitchEstimationAlgorithm.valueOf(name);
			algo = newAlgo;
			try {
				// Before a microphone is chosen, the new algorithm waits for it.
				if (currentMixer != null) {
					setNewMixer(currentMixer);
				}
				startPitchDetection(sampleRate, bufferSize, overlap, audioFilePath);
			} catch (LineUnavailableException e1) {
				e1.printStackTrace();
			} catch (UnsupportedAudioFileException e1) {
				e1.printStackTrace();
			}
		}
	};

	/**
	 * Uses YIN and builds the window, unlike the other constructor.
	 */
	public AudioPitchDetector() {
		textArea = new JTextArea();
		currentSecond = new AtomicInteger(-1);
		currentSecondPitches = new TreeSet<Integer>();
		
		algo = PitchEstimationAlgorithm.YIN;


		initGui();
	}
	
	/**
	 * Builds no GUI, so this object can be used headless as main does. The int sample rate is
	 * widened to the float field.
	 */
	public AudioPitchDetector(PitchEstimationAlgorithm algo, int sampleRate, int bufferSize, int overlap,
			String audioFilePath) {
		textArea = new JTextArea();
		currentSecond = new AtomicInteger(-1);
		currentSecondPitches = new TreeSet<Integer>();

		updateProperties(algo, sampleRate, bufferSize, overlap, audioFilePath);
	}

	/**
	 * Only stores the values. Nothing restarts until startPitchDetection or setNewMixer is called
	 * again.
	 */
	public void updateProperties(PitchEstimationAlgorithm algo, int sampleRate, int bufferSize, int overlap,
			String audioFilePath) {
		this.algo = algo;
		this.sampleRate = sampleRate;
		this.bufferSize = bufferSize;
		this.overlap = overlap;
		this.audioFilePath = audioFilePath;
	}

	// Initialize the user interface components
	public void initGui() {
		// Selecting a mixer in the input panel opens that microphone and then also runs the
		// file-based detection.
		setLayout(new GridLayout(0, 1));
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setTitle("Pitch Detector");
		final JPanel inputPanel = new InputPanel();
		add(inputPanel);
		inputPanel.addPropertyChangeListener("mixer", new PropertyChangeListener() {
			@Override
			public void propertyChange(final PropertyChangeEvent e) {
				try {
					setNewMixer((Mixer) e.getNewValue());
					startPitchDetection();
				} catch (LineUnavailableException e1) {
					e1.printStackTrace();
				} catch (UnsupportedAudioFileException e1) {
					e1.printStackTrace();
				}
			}
		});
		add(new PitchDetectionPanel(algoChangeListener));
		textArea.setEditable(false);
		add(new JScrollPane(textArea));
	}

	// set a new mixer.
	private void setNewMixer(final Mixer mixer) throws LineUnavailableException, UnsupportedAudioFileException {

		if (dispatcher != null) {
			dispatcher.stop();
		}
		currentMixer = mixer;

		textArea.append("Started listening with " + Shared.toLocalString(mixer.getMixerInfo().getName()) + "\n");

		final AudioFormat format = new AudioFormat(sampleRate, 16, 1, true, true);

		final DataLine.Info dataLineInfo = new DataLine.Info(TargetDataLine.class, format);
		TargetDataLine line;
		line = (TargetDataLine) mixer.getLine(dataLineInfo);

		final int numberOfSamples = bufferSize;
		line.open(format, numberOfSamples);
		line.start();
		// The chosen microphone is what gets analysed, on its own thread.
		dispatcher = new AudioDispatcher(new JVMAudioInputStream(new AudioInputStream(line)), bufferSize, overlap);
		// The dispatcher runs on its own thread, so handlePitch fires asynchronously while the GUI
		// stays responsive.
		dispatcher.addAudioProcessor(new PitchProcessor(algo, sampleRate, bufferSize, this));
		dispatcherThread = new Thread(dispatcher, "Audio dispatching");
		dispatcherThread.start();
	}

	public AudioDispatcher getDispatcher() {
		return dispatcher;
	}

	public void setDispatcher(AudioDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	public Thread getDispatcherThread() {
		return dispatcherThread;
	}

	public void setDispatcherThread(Thread dispatcherThread) {
		this.dispatcherThread = dispatcherThread;
	}

	public List<Double> getDetectedPitchResults() {
		return detectedPitchResults;
	}

	public List<Double> getPitchTimestamps() {
		return pitchTimestamps;
	}

	public void setDetectedPitchResults(List<Double> detectedPitchResults) {
		this.detectedPitchResults = detectedPitchResults;
	}

	public void setPitchTimestamps(List<Double> pitchTimestamps) {
		this.pitchTimestamps = pitchTimestamps;
	}

	/**
	 * Uses the field values for every parameter.
	 */
	public void startPitchDetection() {
		startPitchDetection(sampleRate, bufferSize, overlap, this.audioFilePath);
	}
	/**
	 * The parameters shadow the fields, so the PitchProcessor gets the passed sampleRate and
	 * bufferSize. dispatcher.run() executes on the caller's thread and returns only after the
	 * whole stream is processed. Any exception is printed rather than thrown, so a caller can tell
	 * success only from the result lists.
	 */
	public void startPitchDetection(float sampleRate, int bufferSize, int overlap, String audioFilePath) {
		// Clearing happens before the file is opened, so a failed run leaves all three lists
		// empty.
		detectedPitchResults.clear();
		pitchTimestamps.clear();
		silencePitchTimestamps.clear();
		try {

			AudioInputStream theNonFinalStream = null;
			boolean error = false;

			try {
				theNonFinalStream = AudioSystem.getAudioInputStream(new File(audioFilePath));

			} catch (Exception e) {
				e.printStackTrace();
				error = true;
			}

			// Each fallback runs only when every earlier attempt failed. String.replace swaps
			// every occurrence. For "a.wav", the second try is the same path, the third
			// "aMono.wav" and the fourth "aNotMono.wav". For "aNotMono.wav", the second try is
			// "a.wav".
			if (error) {
				try {
					theNonFinalStream = AudioSystem
							.getAudioInputStream(new File(audioFilePath.replace("NotMono.wav", ".wav")));
					error = false;

				} catch (Exception e) {
					e.printStackTrace();
					error = true;
				}
			}

			if (error) {
				try {
					theNonFinalStream = AudioSystem
							.getAudioInputStream(new File(audioFilePath.replace(".wav", "Mono.wav")));
					error = false;

				} catch (Exception e) {
					e.printStackTrace();
					error = true;
				}
			}

			if (error) {
				
				try {
					theNonFinalStream = AudioSystem
							.getAudioInputStream(new File(audioFilePath.replace(".wav", "NotMono.wav")));
					error = false;

				} catch (Exception e) {
					e.printStackTrace();
					error = true;
				}
			}

			// If all four attempts failed, this is still null.
			AudioInputStream stream = theNonFinalStream;

			JVMAudioInputStream audioStream = new JVMAudioInputStream(stream);

			dispatcher = new AudioDispatcher(audioStream, bufferSize, overlap);

			dispatcher.addAudioProcessor(new PitchProcessor(algo, sampleRate, bufferSize, this));

			dispatcher.run();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Round to certain number of decimals
	 * 
	 * @param value
	 *            number to be rounded
	 * @param places
	 *            precision of the result
	 * @return rounded double
	 */
	public static double round(double value, int places) {
		// Rejects negative precision before any rounding.
		if (places < 0)
			throw new IllegalArgumentException();

		// new BigDecimal(double) keeps the exact binary value, so rounding can go down where
		// decimal intuition says up. For example, 2.675 is stored slightly below itself and rounds
		// to 2.67 with places 2.
		BigDecimal bd = new BigDecimal(value);
		bd = bd.setScale(places, RoundingMode.HALF_UP);
		return bd.doubleValue();
	}

	/**
	 * All work, including the long detection run and ffmpeg calls, happens inside invokeAndWait on
	 * the Swing event thread. Optional arguments are: audio file path, transcript path and output
	 * base directory, and each has a built-in default.
	 */
	public static void main(final String... strings) throws InterruptedException, InvocationTargetException {

		SwingUtilities.invokeAndWait(new Runnable() {

			public void run() {
				// "gui" as the only argument opens the pitch detector window instead.
				if (strings.length == 1 && strings[0].equals("gui")) {
					AudioPitchDetector window = new AudioPitchDetector();
					window.setSize(500, 700);
					window.setVisible(true);
					return;
				}
				try {
					// A failure to set the look and feel is ignored on purpose, since nothing here
					// depends on it.
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				} catch (Exception e) {
				}

				final int sampleRate = 44100;

				final int bufferSize = 1024;
				final int overlap = 0;

				final String audioFilePath = strings.length > 0 ? strings[0] : "C:/Users/exampleuser/Documents/media/shows/recordings/svMbDTF0qkM_BaywatchInternationalTrai14936140679462.5402.980resized.wav";
				final String transcriptFilePath = strings.length > 1 ? strings[1] : "C:/Users/exampleuser/Documents/media/ADELE-HELLOMetalCover-1_0Rfn52BxzXM41_0envttRfn52BxzXM4.vtt";
				// This uses AMDF, whereas the GUI constructor defaults to YIN.
				AudioPitchDetector pde = new AudioPitchDetector(PitchEstimationAlgorithm.AMDF, sampleRate, bufferSize,
						overlap, audioFilePath);
				pde.setUtteranceText("There's no question about that. I also have");

				
				pde.setAudioFilePath(audioFilePath);
				// Each run writes into a fresh subdirectory named by the current milliseconds, so
				// repeated runs do not overwrite clips.
				pde.setUtteranceDirectory((strings.length > 2 ? strings[2] : "C:/Users/exampleuser/Documents/media/songify/") + System.currentTimeMillis() + "/");

				// mkdir creates only the last directory level and its result is not checked.
				new File(pde.utteranceDirectory).mkdir();
				pde.startPitchDetection();
				
				//If we want to create individual WAV audios from the original wav file and add those to a list 
					//so we can test applying stutterer effect directly from those WAV audios
				if(pde.isCreateUtteranceWavFiles()) {
				
				List<List<Double>> listOfSpokenUtterances = pde.getListOfSpokenUtterances(pde.getDetectedPitchResults(),
						pde.getPitchTimestamps());
				System.out.println("List of spoken uterrances start and end second..");
				System.out.println(listOfSpokenUtterances);
				
				List<String> ffmpegFilePathList = ClientGui.getFinalFilePathIfDownloadedAlready(false, Downloader.deriveFFMPEGName());
				String ffmpegFilePath = ClientGui.getNonTemp(ffmpegFilePathList);
				ClientGui.getTemp(ffmpegFilePathList);
				File ffmpegFile = null;
				// When no ffmpeg path is found, ffmpegFile stays null. Cutting and transcript
				// matching are then skipped for every utterance, though the utterances are still
				// printed.
				if(ffmpegFilePath != null) {
					ffmpegFile = new File(ffmpegFilePath);
				}
				int utteranceNum = 1;
				pde.getMfu();
				
				// It's important that the timestamp for each line is the start of that line
				List<Map<String, TimeIndexer>> transcriptTimeIndexerMapList = MediaFileUtil.buildTranscriptTimeIndexerMap(transcriptFilePath);
				System.out.println(transcriptTimeIndexerMapList);
				
				List<List<String>> listOfAudioLineTextsPerEachOfOurCurrentAudioClip = new ArrayList<List<String>>();
				String audioLine;
				TimeIndexer audioTimeIndexer;
				
				double audioLineDuration;
				double audioLineDurationOfAllLinesRetrievedForOurCurrentAudioClip;
				
				Map<String, TimeIndexer> transcriptTimeIndexerMap;
				
				// This index is shared across all utterances. It moves forward inside the inner
				// loop and once more after each utterance, so each utterance starts on the line
				// after the last one consumed.
				int transcriptTimeIndexerMapIndex = 0;
				for(List<Double> spokenUtterance : listOfSpokenUtterances)
				{
					System.out.println("Utterance " + utteranceNum + ": " + spokenUtterance.get(0) + " - " + spokenUtterance.get(1));
					
					// Past the end, the index stays on the last transcript entry, so later
					// utterances reuse it.
					if(transcriptTimeIndexerMapIndex >= transcriptTimeIndexerMapList.size()) {
						transcriptTimeIndexerMapIndex--;
					}
					transcriptTimeIndexerMap = transcriptTimeIndexerMapList.get(transcriptTimeIndexerMapIndex);
					
					audioLine = transcriptTimeIndexerMap.keySet().iterator().next();
					audioTimeIndexer = transcriptTimeIndexerMap.values().iterator().next();
					
					audioLineDuration = audioTimeIndexer.getDuration();
					
					audioLineDurationOfAllLinesRetrievedForOurCurrentAudioClip = 0;
					
					audioLineDurationOfAllLinesRetrievedForOurCurrentAudioClip += audioLineDuration;
					
					List<String> audioLineTextsToFillTheDurationOfOurCurrentAudioClip = new ArrayList<String>();
					
					if(ffmpegFile != null && ffmpegFile.exists()) {
						// The cut starts at the utterance start (-ss) and lasts the rounded
						// duration (-t). For an utterance 2 from 1.5 to 3.256, the duration is
						// 1.76 and the file is "2_1.5-3.256_1.76.wav".
						double roundedDurationTo2DecimalPlaces = round(spokenUtterance.get(1) - spokenUtterance.get(0), 2);
						MediaFileUtil.executeProcess("\"" + ffmpegFilePath + "\"" + " -ss " + spokenUtterance.get(0) + " -t " + roundedDurationTo2DecimalPlaces + " -i " + pde.audioFilePath + " " + pde.utteranceDirectory + utteranceNum + "_" + spokenUtterance.get(0) + "-" + spokenUtterance.get(1) + "_" + roundedDurationTo2DecimalPlaces + ".wav");
						
						audioLineTextsToFillTheDurationOfOurCurrentAudioClip.add(audioLine);
						// neededAudioLines is never changed from 0, so the loop condition reduces
						// to the duration check.
						int neededAudioLines = 0;
						// Keep adding transcript lines until their total duration covers the utterance duration
						while(audioLineTextsToFillTheDurationOfOurCurrentAudioClip.size() < neededAudioLines || (audioLineDurationOfAllLinesRetrievedForOurCurrentAudioClip < roundedDurationTo2DecimalPlaces)) {
							// At the end of the list the index is clamped again, so the last line
							// can be counted and added more than once until its repeated durations
							// cover the utterance.
							transcriptTimeIndexerMapIndex++;
							
							if(transcriptTimeIndexerMapIndex >= transcriptTimeIndexerMapList.size()) {
								transcriptTimeIndexerMapIndex--;
							}
							
							transcriptTimeIndexerMap = transcriptTimeIndexerMapList.get(transcriptTimeIndexerMapIndex);
							
							audioLine = transcriptTimeIndexerMap.keySet().iterator().next();
							audioTimeIndexer = transcriptTimeIndexerMap.values().iterator().next();
							
							audioLineDuration = audioTimeIndexer.getDuration();
							
							audioLineDurationOfAllLinesRetrievedForOurCurrentAudioClip += audioLineDuration;
							
							
							// If this line pushes the total more than 0.5 s past the utterance,
							// and this is not one of the final utterances, the line is not added.
							// The index steps back so the next utterance starts on it. The total
							// has already passed the duration, so the loop then ends. For a 2.0 s
							// utterance with lines of 1.2 s and 1.5 s, the total of 2.7 exceeds
							// 2.5, so only the first line is kept. A total of 2.3 would keep both
							// lines.
							if(neededAudioLines == 0 && (utteranceNum < listOfSpokenUtterances.size() - 1) && audioLineDurationOfAllLinesRetrievedForOurCurrentAudioClip > (roundedDurationTo2DecimalPlaces + .5d) ) {
									
									transcriptTimeIndexerMapIndex--;
									continue;
							}
								audioLineTextsToFillTheDurationOfOurCurrentAudioClip.add(audioLine);

					}
					
					// Only utterances that were cut get an entry, so the clip numbers printed
					// below can differ from utterance numbers when ffmpeg is missing.
					listOfAudioLineTextsPerEachOfOurCurrentAudioClip.add(audioLineTextsToFillTheDurationOfOurCurrentAudioClip);
					}
					
					utteranceNum++;
					transcriptTimeIndexerMapIndex++;
					
				}
				int ourAudioClipCutNum = 1;
				for(List<String> audioLineTextsForCurrentAudioClip : listOfAudioLineTextsPerEachOfOurCurrentAudioClip)
				{
					System.out.println("Audio line texts for our audio clip cut #: " + ourAudioClipCutNum);
					for(String audioLineText : audioLineTextsForCurrentAudioClip)
					{
						System.out.println(audioLineText);
					}
					
					ourAudioClipCutNum++;
				}
				}
				
				
				
				
				// These print the final per-second maximum and minimum pitch maps.
				System.out.println(pde.getSecondMaxPitchMap());
				System.out.println(pde.getSecondMinPitchMap());
				System.out.println("Done");
				
			}

		});
		
	}

	/**
	 * Rounds the mean of the distinct values: {100, 101} gives 201/2 = 100.5, which rounds to 101.
	 * An empty set gives NaN, which Math.round turns into 0. handlePitch always adds a value
	 * before calling this.
	 */
	private int getAvg(Set<Integer> intList) {
		int avg = 0;
		int total = 0;
		for (Integer currentInt : intList) {
			total += currentInt;
		}

		avg = Math.round(((float) total) / intList.size());
		return avg;
	}

	/**
	 * Picks index floor(size/2) of the array in iteration order, which is ascending only for
	 * sorted sets such as the TreeSet handlePitch passes. For an even size it takes the upper
	 * middle: {100, 200, 300, 400} gives index 2, which is 300.
	 */
	private int getMedian(Set<Integer> intList) {
		int median = 0;
		int medianIndex = (int) Math.floor(intList.size() / 2.0);
		median = intList.toArray(new Integer[intList.size()])[medianIndex];
		return median;
	}

	/**
	 * An empty set returns Integer.MAX_VALUE. A Set argument selects this overload, not the
	 * Collection one.
	 */
	public int getMin(Set<Integer> intList) {
		int min = Integer.MAX_VALUE;

		for (Integer currentInt : intList) {
			if (currentInt < min) {
				min = currentInt;
			}
		}
		return min;
	}
	
	/**
	 * Same result as the Set overload, but it also prints each value it checks.
	 */
	public int getMin(Collection<Integer> intList) {
		int min = Integer.MAX_VALUE;

		for (Integer currentInt : intList) {
			System.out.println("min int: " + currentInt);
			if (currentInt < min) {
				min = currentInt;
			}
		}
		return min;
	}

	/**
	 * An empty set returns Integer.MIN_VALUE.
	 */
	public int getMax(Set<Integer> intList) {
		int max = Integer.MIN_VALUE;
		for (Integer currentInt : intList) {
			
			if (currentInt > max) {
				max = currentInt;
			}
		}
		return max;
	}
	
	public int getMax(Collection<Integer> intList) {
		int max = Integer.MIN_VALUE;
		for (Integer currentInt : intList) {
			System.out.println("max int: " + currentInt);
			if (currentInt > max) {
				max = currentInt;
			}
		}
		return max;
	}

	/**
	 * A method that takes list of detected pitch results as well as list of timestamps of those results, and returns a list of
	 * spoken utterances from them (also based on gap in seconds indicating two utterances have been spoken in a speech song)
	 * 
	 * @param listOfDetectedPitchResults A list containing results of detected pitch (translates to spoken word). 
	 * @param pitchTimestamps A list containing each timestamp associated with the listOfDetectedPitchResults (in order)
	 * @return a list of spoken utterances
	 */
	public List<List<Double>> getListOfSpokenUtterances(List<Double> listOfDetectedPitchResults, List<Double> pitchTimestamps) {
		List<List<Double>> listOfSpokenUtterances = new ArrayList<List<Double>>();
		int newUtterancePitchDiff = 50;
		double newUtteranceSecondDiff = 0.03;
		double minDurationInSecondsFor1Utterance = 0.2;
		boolean utteranceStarted = false, saveUtterance = false;
		double startSecondOfUtterance = 0, endSecondOfUtterance = 0;
		
		Double previousDetectedPitchResult = null, previousPitchSecond = null;
		
		int pitchIndex = 0, numOfUtterances = 0;
		for(Double detectedPitchResult : listOfDetectedPitchResults) {
			if(utteranceStarted){
				
				// The first frame always takes the else branch, so both previous values are set
				// before this comparison runs.
				if( (previousPitchSecond != null && Math.abs(pitchTimestamps.get(pitchIndex) - previousPitchSecond) >= newUtteranceSecondDiff) || (Math.abs(detectedPitchResult - previousDetectedPitchResult) >= newUtterancePitchDiff)
						) {
					//Check to make sure current timestamp minus start second is equal or over our min utterance seconds requirement
					  endSecondOfUtterance = pitchTimestamps.get(pitchIndex);
					if( (endSecondOfUtterance - startSecondOfUtterance) >= minDurationInSecondsFor1Utterance) {
						saveUtterance = true;
						numOfUtterances++;
						System.out.println("Found Utterance " + numOfUtterances + ". (" + startSecondOfUtterance + "-" + endSecondOfUtterance + ")");
							
							for(double curSilencePitchTimestamp : silencePitchTimestamps) {
								if(curSilencePitchTimestamp > previousPitchSecond) {
									break;
								}
							}
						listOfSpokenUtterances.add(Arrays.asList(startSecondOfUtterance, endSecondOfUtterance));
						//TODO: Fill in silence gaps with empty values so utterances can be aligned 100%,?? however, no idea if that would be needed after all
						
						startSecondOfUtterance = pitchTimestamps.get(pitchIndex);
						utteranceStarted = true;
					} 
					
					
				}
			} else {
				
				startSecondOfUtterance = pitchTimestamps.get(pitchIndex);
				utteranceStarted = true;
				
			}
			previousDetectedPitchResult = detectedPitchResult;
			previousPitchSecond = pitchTimestamps.get(pitchIndex);
			
			pitchIndex++;
			
			
		}
		
		//If we still have an unfinished utterance, finish off utterance
		//TODO: Check for duration requirement and if not met whatsoever, then remove the added utterance
		if(utteranceStarted) {
			
			numOfUtterances++;
			System.out.println("Found Utterance " + numOfUtterances + ". (" + startSecondOfUtterance + "-" + pitchTimestamps.get(pitchTimestamps.size() -1) + ")");
			listOfSpokenUtterances.add(Arrays.asList(startSecondOfUtterance,pitchTimestamps.get(pitchTimestamps.size() -1)));
		}
		
		
		return listOfSpokenUtterances;
		
	}

	/**
	 * A handler callback method that gets triggered in real time when a pitch
	 * is detected.
	 */
	@Override
	public void handlePitch(PitchDetectionResult pitchDetectionResult, AudioEvent audioEvent) {
		double timeStamp = audioEvent.getTimeStamp();
		if (pitchDetectionResult.getPitch() != -1.0f) {

			float pitch = pitchDetectionResult.getPitch();
			float probability = pitchDetectionResult.getProbability();
			// RMS is scaled by 100 only for the printed message.
			double rms = audioEvent.getRMS() * 100;

			timePitchMap.put(audioEvent.getTimeStamp(), pitch);
			// Truncation groups frames by whole second: 1.98 s falls in second 1 and 2.01 s in
			// second 2, which starts a fresh set.
			int second = (int) audioEvent.getTimeStamp();
			if (second != currentSecond.intValue()) {
				currentSecond.set(second);
				currentSecondPitches.clear();
			}
			// The int cast truncates, so 220.9 Hz is stored as 220, and equal truncated values
			// count once in the statistics.
			currentSecondPitches.add((int) pitch);

			// These entries are rewritten on every pitched frame. A second's value is final only
			// after its last frame. The values are pitch in Hz.
			secondAvgPitchMap.put(second, getAvg(currentSecondPitches));
			secondMedianPitchMap.put(second, getMedian(currentSecondPitches));
			secondMaxPitchMap.put(second, getMax(currentSecondPitches));
			secondMinPitchMap.put(second, getMin(currentSecondPitches));
			secondMaxPitchMap.put(second, getMax(currentSecondPitches));
			String message = String.format("There was Pitch detected at %.2fs: %.2fHz " + "( %.2f probability, RMS: %.5f )\n",
					timeStamp, pitch, probability, rms);

			hasAudiblePitch = true;
			// TODO: Add option to have timestamps added before each message, just in case that's needed
		textArea.append(message);
		textArea.setCaretPosition(textArea.getDocument().getLength());
		// Adding the pitch and timestamp together keeps the two lists parallel.
		detectedPitchResults.add((double) pitchDetectionResult.getPitch());
		pitchTimestamps.add(timeStamp);
		} else {
			silencePitchTimestamps.add(timeStamp);
		}

	}
}
