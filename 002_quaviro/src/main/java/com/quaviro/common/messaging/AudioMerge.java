package com.quaviro.common.messaging;

import com.quaviro.common.file.MediaFileUtil;
import com.quaviro.media.codec.ConvertAudioFormat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.media.format.AudioFormat;

/**
 * This class merges audio files by interleaving their samples.
 * 
 * We currently just merge, the shortest must control the merge
 * 
 */
public class AudioMerge {
	private ConvertAudioFormat caf = new ConvertAudioFormat();

	/**
	 * Merges the given files two at a time, interleaving two bytes from each,
	 * and finally renames the result to outputURL.
	 * 
	 * @param theFiles
	 * @param outputURL
	 */
	public void merge(String[] theFiles, String outputURL) {
		// Returns without writing anything if fewer than two paths are given, or if the WAV check
		// returns fewer than two paths.
		String origOutputURL = outputURL;
		String[] files = new String[0];
		if (theFiles == null || theFiles.length < 2)
			return;
		else {
			// Only the first two inputs are merged in this pass. Each later pass merges the
			// previous result with the next input.
			files = new String[] { theFiles[0], theFiles[1] };
			// Insure that everything is converted to wav
			files = caf.confirmFilesAreInWaveFormat(files);
			if (files == null || files.length < 2)
				return;

			List<byte[]> fileBytesList = new ArrayList<byte[]>();
			int shortestFileLength = 0;
			int shortestArrayIndex = 0;

			for (String file : files) {
				// Convert to byte arrays
				try {
					byte[] fileBytes = MediaFileUtil.getBytes(file);
					fileBytesList.add(fileBytes);
					// A length of 0 means no file has been read yet. A file that fails to read is
					// skipped and adds nothing to fileBytesList.
					if (shortestFileLength == 0
							|| fileBytes.length < shortestFileLength) {
						shortestFileLength = fileBytes.length;
						shortestArrayIndex = (fileBytesList.size() - 1);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			// The output is as long as the shortest input, so the longer input's tail is dropped.
			// Inputs of 1044 and 2044 bytes give 1044 bytes: a 44-byte header plus 1000
			// interleaved bytes.
			byte[] outputByteArray = new byte[shortestFileLength];

			int whichArray = 0;

			for (int i = 0; i < shortestFileLength; i++) {
				if (i < 44) {
					// Copy the 44-byte WAV header from the shortest file
					outputByteArray[i] = fileBytesList.get(shortestArrayIndex)[i];
				} else {
					// At i = 44 the source flips from 0 to 1. Bytes 44-45 come from the second
					// file, 46-47 from the first, and so on.
					if (i % 2 == 0) {// Switch the source array every two bytes
						if (whichArray == 0)
							whichArray = 1;
						else
							whichArray = 0;
					}
					if (i >= fileBytesList.get(0).length && whichArray == 0)
						whichArray = 1;
					else if (i >= fileBytesList.get(1).length && whichArray == 1)
						whichArray = 0;

					outputByteArray[i] = fileBytesList.get(whichArray)[i];
				}
			}

			// The nanoTime suffix gives each pass its own intermediate file. The next pass's
			// output then never overwrites the input it is reading.
			long nanoTime = System.nanoTime();

			// GSM output is written as WAV first and then converted. outputURL becomes the
			// converter's returned path, and that path feeds the next pass.
			if (outputURL.endsWith(".gsm")) {
				try {
					// Make the intermediate file name unique
					outputURL = outputURL.replace(".gsm", nanoTime + ".gsm");

					// Write the output audio to a non final output since we
					// have to use it as input to our converter which writes
					// gsms
					String waveOutputFilePath = outputURL.replace(".gsm",
							".wav");
					MediaFileUtil.writeToFile(outputByteArray,
							waveOutputFilePath);

					File theFile = new File(waveOutputFilePath);
					File outputAudioFileDirectory = theFile.getAbsoluteFile().getParentFile();
					// Convert wav output to gsm output
					String outputAudioFileName = theFile.getName().replace(
							".wav", ".gsm");
					File realAudioFile = new File(waveOutputFilePath);

					AudioFormat gsmOutputAudioFormat = new AudioFormat("gsm");

					outputURL = caf.convert(realAudioFile,
							outputAudioFileDirectory, outputAudioFileName,
							"audio.x_gsm", gsmOutputAudioFormat);

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {// The extension isn't .gsm so we simply write the output
				try {
					// Make the intermediate file name unique, also for a name without ".wav"
					outputURL = outputURL.contains(".wav") ? outputURL.replace(".wav", nanoTime + ".wav") : outputURL + nanoTime;

					MediaFileUtil.writeToFile(outputByteArray, outputURL);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			System.out.println("Merged audio files into " + outputURL);

			// In a recursive pass theFiles[0] is the previous result. With four inputs the passes
			// merge (0,1), then (r1,2), then (r2,3), and r3 is renamed.
			int remainingFiles = theFiles.length - 2;
			if (remainingFiles > 0) {
				// Recursive call to bring all other incoming audio files into
				// the merged file
				String[] newFiles = new String[remainingFiles + 1];
				newFiles[0] = outputURL;
				System.arraycopy(theFiles, 2, newFiles, 1, remainingFiles);
				merge(newFiles, origOutputURL);
			} else {
				// Rename the final output file to have its original desired name,
				// replacing any existing file of that name
				
				File finalAudioOutputFile = new File (outputURL);
				System.out.println("Renamed final output file from " + outputURL + " to...");
				File finalAudioFile = new File (origOutputURL);
				// An existing file at the final name is deleted before the rename. The delete and
				// rename results are not checked, so if either fails the output keeps its suffixed
				// name.
				if (finalAudioFile.exists()) {
					finalAudioFile.delete();
				}
				finalAudioOutputFile.renameTo(new File (origOutputURL));
				System.out.println(origOutputURL);
			}
		}

	}

	/**
	 * @param args
	 *            optional: two or more input files, then the output file
	 */
	public static void main(String[] args) {
		AudioMerge am = new AudioMerge();
		am.merge(args.length > 2 ? Arrays.copyOf(args, args.length - 1) : new String[] {
				"C:\\Users\\jdoe\\Documents\\media\\shows\\aaa1_talent_audio.mov_Sun_Dec_18_12_35_59_CST_20161_talent_audio.mov",
				"C:\\Users\\jdoe\\Documents\\media\\shows\\k1_talent_audio.mov_Sun_Jan_01_16_14_23_CST_20171_talent_audio.mov",
				"C:\\Users\\jdoe\\Documents\\media\\shows\\m3alem.wav" }, 
				args.length > 2 ? args[args.length - 1] : "C:\\Users\\jdoe\\Documents\\media\\shows\\finalaudio.wav");
	}

}
