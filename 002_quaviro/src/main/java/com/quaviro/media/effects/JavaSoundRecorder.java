/*
 * Captures microphone audio on a background thread and either streams it to a server or records it
 * into one WAV file, depending on whether start gets a PrintStream. In streaming mode it loops
 * forever: it collects half a second of audio, saves it as a temporary WAV, optionally
 * pitch-shifts it and converts it to OGG with an external ffmpeg, then sends the bytes
 * Base64-encoded in one of two message formats chosen from the client name. Each chunk's file
 * paths go into a sorted map, and finish stops the lines and deletes those files. The static start
 * and main run file-only recordings that a second thread stops with finish after 500 ms.
 */
package com.quaviro.media.effects;

import be.tarsos.dsp.example.PitchShiftingExample;
import be.tarsos.dsp.pitch.PitchProcessor;

import com.quaviro.common.file.MediaFileUtil;
import com.quaviro.media.codec.ConvertAudioFormat;
import com.quaviro.ui.ClientGui;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.xml.bind.DatatypeConverter;

public class JavaSoundRecorder {
	private ConvertAudioFormat caf = new ConvertAudioFormat();
	private PitchShiftingExample pse = new PitchShiftingExample();
  /**
   * Consulted on every streamed chunk for the scary, no-voice-change and recording buttons, the
   * ffmpeg path and the local client name, so it must be set before start is called with a stream.
   */
  private ClientGui clientGui = null;
	// record duration, in seconds
  final static double RECORD_TIME_IN_SECONDS = 0.5;
  
	/**
	 * Chunk number to the files written for that chunk. The sorted map keeps them in recording
	 * order, and finish deletes every path listed here while the streaming thread may still add.
	 */
	private Map<Integer,List<String>> recordingLoopRecordedAudioFilePathsMap = new ConcurrentSkipListMap<Integer,List<String>>();

  // path of the wav file
  File wavFile = null;
   // format of audio file
  AudioFileFormat.Type fileType = AudioFileFormat.Type.WAVE;
   // the playback line and the line from which audio data is captured
  SourceDataLine speakers;
  TargetDataLine line;
  
  /**
   * Selects how a chunk is sent: a name containing "netGuest" gets the thin-client message, a name
   * equal to the GUI's local name gets nothing, and any other name gets the private-file message.
   */
  private String theClientName = null;
  /**
   * Only returned by the getter; the streaming thread uses the PrintStream passed to start, which
   * shadows this field.
   */
  private PrintStream serverMsgStream;
  
  /**
   * File-only recorder: the client name stays null, so this instance suits start(null), which
   * writes to wavFile.
   */
  public JavaSoundRecorder(File wavFile) {
    this.wavFile = wavFile;
    this.serverMsgStream = null;
	}
  
  /**
   * Streaming recorder: wavFile stays null, so this instance needs a non-null stream in start.
   */
  public JavaSoundRecorder(String theClientName, PrintStream serverMsgStream) {
	    this.theClientName = theClientName;
	    this.serverMsgStream = serverMsgStream;
	}

	/**
	 * Defines an audio format
	 */
	AudioFormat getAudioFormat() {
		// 16-bit stereo gives 4-byte frames, so one second at 44100 Hz is 176,400 bytes; the same
		// format opens the microphone, the speakers and each saved chunk.
		float sampleRate = 44100.0F;
		// 8000,11025,16000,22050,44100
		int sampleSizeInBits = 16;
		// 8,16
		int channels = 2;
		// 1,2
		boolean signed = true;
		// true,false
		boolean bigEndian = true;
		// true,false
		AudioFormat format = new AudioFormat(sampleRate, sampleSizeInBits, channels, signed, bigEndian);
		return format;
	}
	
	public String getTheClientName() {
		return theClientName;
	}

	public void setTheClientName(String theClientName) {
		this.theClientName = theClientName;
	}
	
	/**
	 * Returns the live map, so callers see entries as the streaming thread adds them.
	 */
	public Map<Integer,List<String>> getRecordingLoopRecordedAudioFilePathsMap() {
		return recordingLoopRecordedAudioFilePathsMap;
	}

	public void setRecordingLoopRecordedAudioFilePathsMap(
			Map<Integer,List<String>> recordingLoopRecordedAudioFilePathsMap) {
		// The thread reads the field at each put, so a map set while streaming receives the later
		// chunks, and finish deletes only the files listed in the current map.
		this.recordingLoopRecordedAudioFilePathsMap = recordingLoopRecordedAudioFilePathsMap;
	}
	
	public ClientGui getClientGui() {
		return clientGui;
	}

	public void setClientGui(ClientGui clientGui) {
		this.clientGui = clientGui;
	}
	
	public SourceDataLine getSpeakers() {
		return speakers;
	}

	public void setSpeakers(SourceDataLine speakers) {
		this.speakers = speakers;
	}
	
	public PrintStream getServerMsgStream() {
		return serverMsgStream;
	}
	
	public File getWavFile() {
		return wavFile;
	}

	public void setWavFile(File wavFile) {
		this.wavFile = wavFile;
	}

    /**
     * Reads the whole file and drops its first 44 bytes, the size of a canonical WAV header; a
     * 1,044-byte file yields 1,000 bytes. Returns null if the file is missing, and a file shorter
     * than 44 bytes makes the array size negative, so the allocation throws.
     */
    public static byte[] getHeaderlessWavBytes(String wavFilePath) {
       String noHeaderWavFilePath = wavFilePath.replace(".wav", "headerless.wav");

       byte[] bytes = null;
	   try {
		    File sourceWavFile = new File(wavFilePath);
		    System.out.println("Wav file has " + sourceWavFile.length() + " bytes");
			InputStream is = new FileInputStream(sourceWavFile);

			int bufferLength = 1024;
			byte[] buffer = new byte[bufferLength];

			int bytesRead = 0;
            List<Byte> byteList = new ArrayList<Byte>();
            try {
            	boolean firstRead = true;
                // Each read fills at most 1024 bytes, and only the bytesRead copied entries are
                // kept; a read error stops the loop and keeps what was read so far.
                while ((bytesRead = is.read(buffer, 0, bufferLength))
                        > 0) {
                	for (int i = 0; i < bytesRead; i++) {
                			byteList.add(buffer[i]);
                	}
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                try {
                    is.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            
            // skip the 44 byte wav header
            bytes = new byte[byteList.size() - 44];
            System.out.println("Should Process " + (byteList.size() - 44)  + " bytes");


            for (int i = 44; i < byteList.size(); i++) {
            	bytes[i - 44] = byteList.get(i);
            }
	       } catch (FileNotFoundException ex) {
	            ex.printStackTrace();
	       }
	       return bytes;
	}
    
    /**
     * Same reading loop without skipping a header; returns null when the file can't be opened, and
     * after a read error returns only the bytes read before it.
     */
    public static byte[] getBytes(String filePath) {

        byte[] bytes = null;
	   try {
			InputStream is = new FileInputStream(new File(filePath));

			int bufferLength = 1024;
			byte[] buffer = new byte[bufferLength];

			int bytesRead = 0;
          List<Byte> byteList = new ArrayList<Byte>();
          try
          {
          	boolean firstRead = true;
          	while ((bytesRead = is.read(buffer, 0, bufferLength)) > 0)
            {
           		for (int i = 0; i < bytesRead; i++){
                	byteList.add(buffer[i]);
              }	
           }
          }catch (IOException ex){
              ex.printStackTrace();
          } finally {
              try {
                  is.close();
              } catch (IOException ex) {
                  ex.printStackTrace();
              }
          }
            
          bytes = new byte[byteList.size()];


          for (int i = 0; i < byteList.size(); i++) {
          	bytes[i] = byteList.get(i);
          }
	       } catch (FileNotFoundException ex) {
	            ex.printStackTrace();
	       }
	       return bytes;
	}
    
    /**
     * With a null stream the thread records the microphone into wavFile until finish closes the
     * line; otherwise it enters the endless chunk loop and never reaches the recording code. The
     * thread is started before it is returned.
     */
    public Thread start(final PrintStream serverMsgStream) {
      Thread theThread = new Thread() {
         @Override
        public void run() {
		    // Substring that marks a thin client in theClientName.
		    String thinClientNameIdInEveryThinClientName = "netGuest"; 
         try
          {
            AudioFormat format = getAudioFormat();
            DataLine.Info speakersInfo = new DataLine.Info(SourceDataLine.class, format);
            DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
            // checks if system supports the data line
            if (!AudioSystem.isLineSupported(info))
            {
              System.out.println("Line not supported");
              System.exit(0);
            }
            if (!AudioSystem.isLineSupported(speakersInfo))
            {
                    System.out.println("speakers Line not supported");
                    System.exit(0);
            }
            System.out.println("Start capturing...");
                       if (serverMsgStream != null) {
                       int i = 1;
                       File tempFile = null;
                       // Both lines must be opened with the format before they are started; finish
                       // later stops and closes them through these fields.
                       speakers = (SourceDataLine) AudioSystem.getLine(speakersInfo);
                       line = (TargetDataLine) AudioSystem.getLine(info);
   					   speakers.open(format);
                       line.open(format);
                       speakers.start();
                       line.start();
                       System.out.println("Start recording number " + i);
                       int totalNumOfBytesAvailable = 0;
                       int numOfBytesRead;
                       int normalSoundChunk = 1024;
                       long bitsPerSecond = Math.round(getAudioFormat().getSampleRate() * getAudioFormat().getChannels() * getAudioFormat().getSampleSizeInBits());
               		   List<byte[]> bytesList = new ArrayList<byte[]>();
                       long recordingChunkStartTime = System.currentTimeMillis();
                       double recordTimeInMilliseconds = RECORD_TIME_IN_SECONDS  * 1000.0;
	                    // The outer loop catches any exception from a chunk, prints it and
	                    // re-enters the inner loop, so one failed chunk does not end streaming; i
	                    // and the chunk start time keep their values.
	                    while(true) {
	                    	try {
	                    	  while (true) {
                                // The counter and the current time in the prefix keep each chunk's
                                // temporary name distinct.
                                tempFile = File.createTempFile(i + "videoparody2018" + System.currentTimeMillis() + "wav", ".wav");
                                tempFile.getAbsolutePath();
	                            // capture one chunk of audio from the microphone
	                            while(System.currentTimeMillis() - recordingChunkStartTime < recordTimeInMilliseconds) {
	                              byte[] data = new byte[normalSoundChunk];
	                              numOfBytesRead = line.read(data, 0, normalSoundChunk);
	                              totalNumOfBytesAvailable += numOfBytesRead;
		                          bytesList.add(data);
	                            }
	                            
                                // The blocks are joined in capture order into one byte array
                                // before being saved.
                                ByteArrayOutputStream os = new ByteArrayOutputStream(); 
                                for(byte[] byteArray : bytesList) 
                                   os.write(byteArray); 
                                byte[] data = os.toByteArray();

		                        MediaFileUtil.saveAsWav(data, getAudioFormat(), tempFile.getAbsolutePath());
                               	
                             	  // Passed to PitchShiftingExample.startCli as the pitch argument;
                             	  // selecting the scary button flips its sign.
                             	  int voiceChangeToThisPitch = 400;
                               	  if (clientGui.getScaryButton() != null && 
                                		clientGui.getScaryButton().isSelected()) {
                                		  voiceChangeToThisPitch = -400;
                                }

           		                String outputFileUrl = null;
           		                String speakerVoiceChangedWavFilePath = null;
           		                byte[] audioByteArray = null;
           		                StringBuilder oggFilePathStringBuilder = new StringBuilder();
           		                String monoTempFile = tempFile.getAbsolutePath().replace(".wav", "Mono.wav");
           		                boolean hasAudibleSpeech = true;
                                // Voice change is on when the no-voice-change button is not
                                // selected; the pitch shifter then reads the chunk WAV itself, and
                                // the Mono.wav path is never written.
                                if (clientGui != null && !clientGui.getNoVoiceChangeButton().isSelected()) {
                                	monoTempFile = tempFile.getAbsolutePath();
                                	hasAudibleSpeech = true;
                                }
                                StringBuilder isRegularWavStringBuilder = new StringBuilder();
                                
           		                if (hasAudibleSpeech) {
           		                	if (clientGui != null && !clientGui.getNoVoiceChangeButton().isSelected()) {
           		                		speakerVoiceChangedWavFilePath = tempFile.getAbsolutePath().replace(".wav", "videoparody2018" + System.currentTimeMillis() + "voiceChanged.wav");
           		                		double gainLevel = 1.0;
           		                		// Pitch-shifts the chunk into a new WAV, which ffmpeg then
           		                		// converts to OGG, picking the format from the .ogg
           		                		// extension.
           		                		PitchShiftingExample.startCli(monoTempFile,speakerVoiceChangedWavFilePath,voiceChangeToThisPitch,gainLevel);
           		                		String oggFilePath = speakerVoiceChangedWavFilePath.replace(".wav", "videoparody2018" + System.currentTimeMillis() + ".ogg");
           		                		MediaFileUtil.executeProcess("\"" + clientGui.getDownloadedFFMPEGFilePath() + "\"" + " -i " + "\"" + speakerVoiceChangedWavFilePath + "\"" + " \"" + oggFilePath + "\"");
           		                		oggFilePathStringBuilder.append(oggFilePath);
           		                		clientGui.getDownloadedFFMPEGFilePath();
   
           		                		audioByteArray = getBytes(oggFilePath);
           		                		// From here on tempFile names the OGG, so the bytes sent
           		                		// and the path saved later refer to the converted file.
           		                		tempFile = new File(oggFilePath);
           		                	}
	           		                else {
	           		                	// regular wav edit here, when not doing any effects at all like click not voice change
	           		                	audioByteArray = getBytes(tempFile.getAbsolutePath());
	           		                	isRegularWavStringBuilder.append("yes");
	           		                }
           		                boolean playbackRegularClientVoice = false;
           		                byte[] curAudioByteArray = audioByteArray;
           		                
           		                // Thin clients get the bytes reread from tempFile, which is the
           		                // OGG after voice change and the WAV otherwise; other clients get
           		                // audioByteArray from the same file.
           		                String soundAsStringB64 = theClientName.contains(thinClientNameIdInEveryThinClientName) ? DatatypeConverter.printBase64Binary(getBytes(tempFile.getAbsolutePath())) : DatatypeConverter.printBase64Binary(audioByteArray);

            		                // True only in the plain-WAV branch, since only that branch
            		                // appends "yes".
            		                boolean isRegularWavBeingSent = isRegularWavStringBuilder != null && isRegularWavStringBuilder.length() > 0 && isRegularWavStringBuilder.toString().equalsIgnoreCase("yes");

           	                boolean isThinClient = false;
      	                	
           	                // The assignment sets isThinClient and tests it in one step.
           	                if (isThinClient = theClientName.contains(thinClientNameIdInEveryThinClientName)) {
   	                    		try {
   	                    			
   	                    			serverMsgStream.println("rtpData10954261" + theClientName + ClientGui.getParser() + "startPort" + "22224" + "endPort" + soundAsStringB64);
   	                    			
   	                    		} catch (Exception e) {
   	                    			e.printStackTrace();
   	                    		}
      	                	}
           	                else if (!theClientName.equalsIgnoreCase(clientGui.getLocalClientName())) {
	   	                				// Total size and current part size are both the whole
	   	                				// array length, so each chunk goes out as a single part,
	   	                				// named after the local client and the chunk counter.
	   	                				serverMsgStream.println("935420privatefl" + 
	   	                						theClientName + ClientGui.getParser() + "startTotalFileParts" + curAudioByteArray.length + "endTotalFilePartsstartCurrentFilePart" +
	   	                							curAudioByteArray.length + "endCurrentFilePartstartfn" + 
	   	                               "From" + clientGui.getLocalClientName() + "_" + "livechat_" + i + (isRegularWavBeingSent ? ".wav" : ".ogg") + "endfn" +
	   	                                soundAsStringB64);
           	                	}
           		                }
           		                else {
           		                	clientGui.notifyUser("You> listening... \n");
           		                }
           	                
		                        // Clearing the blocks and the byte count starts the next chunk
		                        // empty.
		                        bytesList.clear();
		                        totalNumOfBytesAvailable = 0;

                			                    List<String> filePathsOfRecordedAudio = new ArrayList<String>();
				                                
                			                    // When the GUI's recording switch is off, the
                			                    // chunk's files are deleted at once; the exists
                			                    // checks cover paths that were never created in this
                			                    // chunk.
                			                    if (!clientGui.isTurnOnRecording())
                			                    {
				     	                			if (tempFile != null) {
				     	                				 tempFile.delete();
				     	                			}
				     	                			if (monoTempFile != null) {
				     	                				File mtf = new File(monoTempFile);
				     	                				if (mtf.exists()) {
				     	                					mtf.delete();
				     	                				}
				     	                			}
				     	                			if (speakerVoiceChangedWavFilePath != null) {
				     	                				File svcf = new File(speakerVoiceChangedWavFilePath);
				     	                				if (svcf.exists()) {
				     	                					svcf.delete();
				     	                				}
				     	                			}
				     	                			
				     	                			if (oggFilePathStringBuilder != null) {
				     	                				File ofps = new File(oggFilePathStringBuilder.toString());
				     	                				if (ofps.exists()) {
				     	                					ofps.delete();
				     	                				}
				     	                			}
			                			        }
                			                    // In the voice-change case monoTempFile holds the
                			                    // original chunk WAV, so that file stays listed even
                			                    // though tempFile now names the OGG; without voice
                			                    // change the voice-changed path added here is null.
                			                    filePathsOfRecordedAudio.add(tempFile.getAbsolutePath());
                			                    filePathsOfRecordedAudio.add(monoTempFile);
                			                    filePathsOfRecordedAudio.add(speakerVoiceChangedWavFilePath);
                			                    filePathsOfRecordedAudio.add(oggFilePathStringBuilder.toString());
                			                    // Paths are recorded whether or not they were just
                			                    // deleted, so finish may try them again.
                			                    recordingLoopRecordedAudioFilePathsMap.put(i, filePathsOfRecordedAudio);
                                                // The timer restarts after the processing above, so
                                                // each chunk's capture window begins when the
                                                // previous chunk's processing has finished.
                                                recordingChunkStartTime = System.currentTimeMillis();
                                                i++;
	                    	  }
	                    	} catch (Exception e) {
	                    		e.printStackTrace();
	                    		}
	                      }
                    }
                       // below for recording only
                       line = (TargetDataLine) AudioSystem.getLine(info);
                       line.open(format);
                       line.start();
                       // AudioSystem.write blocks and keeps writing until the stream ends, which
                       // happens when finish stops and closes the line.
                       AudioInputStream ais = new AudioInputStream(line);
                       System.out.println("Start recording...");

                       // start recording
			           AudioSystem.write(ais, fileType, wavFile);
          } catch (LineUnavailableException ex)
        {
            ex.printStackTrace();
            // Stops the lines and deletes the chunk files listed so far after a failure in either
            // mode.
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            finish();

        }
    }
};
    theThread.start();
    return theThread;
  }
    /**
     * Runs a YIN pitch detector over the file with 1024-sample buffers and no overlap, assuming
     * 44100 Hz, and returns the detector's audible-pitch flag.
     */
    public boolean hasAudibleSpeech(String audioFilePath)
            {
                int sampleRate = 44100;
                int bufferSize = 1024;
                int overlap = 0;

                AudioPitchDetector pde = new AudioPitchDetector(PitchProcessor.PitchEstimationAlgorithm.YIN, sampleRate, bufferSize, overlap, audioFilePath);
                pde.startPitchDetection();
           
    	  return pde != null && pde.isHasAudiblePitch();
    }

  /**
   * Stops and closes the speakers if they were opened, then the capture line; that line must
   * already exist, otherwise the exception is printed and the listed files are not deleted.
   */
  public void finish() {
    try {
    	if (speakers != null) {
        	speakers.stop();
        	speakers.close();
    	}
      line.stop();
      line.close();
    	for (Map.Entry<Integer, List<String>> entry : recordingLoopRecordedAudioFilePathsMap.entrySet()) {
    	    List<String> filePaths = entry.getValue();
    	    for (String filePath : filePaths) {
    	    	// Without voice change the voice-changed wav path is null.
    	    	if (filePath == null) {
    	    		continue;
    	    	}
    	    	File file = new File(filePath);
    	    	// Deletes every non-null path from every chunk in ascending chunk order; delete
    	    	// just returns false for a file that is already gone.
    	    	file.delete();
    	    	System.out.println("Deleted recorded audio file: " + filePath);
    	    }
    	}
    } catch (Exception e) {
        e.printStackTrace();
    }
    
    System.out.println("Finished");
  }


  /**
   * Records to a fixed path with the file-only constructor; the stopper calls finish after 500 ms,
   * ending the blocking write in the recording thread.
   */
  public static void start()
  {
      final JavaSoundRecorder recorder = new JavaSoundRecorder(new File("C:\\Users\\sampleuser\\RecordAudio.wav"));

     // creates a new thread that waits for a specified
     // of time before stopping
      Thread stopper = new Thread(new Runnable() {
               
     @Override
     public void run() {
         try {
             Thread.sleep(500);
         } catch (InterruptedException ex)
         {
             ex.printStackTrace();
          }
    
         recorder.finish();
        }
     });   
  
       stopper.start();
 
       // start recording
       recorder.start(null);
   }
  
  
  public static void main(String[] args) {

      // The first argument, if given, is the output WAV path; otherwise the built-in path is used.
      String audioFilePath = args.length > 0 ? args[0] : "C:/Users/sampleuser/RecordAudio.wav";
      final JavaSoundRecorder recorder = new JavaSoundRecorder(new File(audioFilePath));

      // creates a new thread that waits for a specified
      // of time before stopping
      Thread stopper = new Thread(new Runnable() {
          @Override
          public void run() {
              try {
                  Thread.sleep(500);
              } catch (InterruptedException ex)
              {
                  ex.printStackTrace();
              }
              recorder.finish();
          }
      });
   
      // The stopper starts before the recording thread, so finish comes about 500 ms later and
      // needs the capture line to be open by then.
      stopper.start();
 
      // start recording
      recorder.start(null);
  }

}
