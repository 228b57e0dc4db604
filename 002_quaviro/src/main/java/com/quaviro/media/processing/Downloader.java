/*
 * Downloads a file over HTTP into the user's home directory and can resume a partial download.
 * Bytes are first written to a partial file, named like the target without its suffix, and are
 * then copied to the final name. Before each transfer a ranged request from the local byte count
 * reads the remaining length and the server's Content-Range start, which decide whether the file
 * is already complete, must restart from zero or can continue. A static flag lets only one
 * download run at a time across all instances. It also derives an ffmpeg file name from the OS and
 * architecture, downloads it and records its path.
 */
package com.quaviro.media.processing;

import com.quaviro.common.file.MediaFileUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

public class Downloader
{
	private static final Logger LOG = Logger.getLogger(Downloader.class.getName());
	/**
	 * Static, so it is shared by every instance; while it is set, download returns null without
	 * doing anything.
	 */
	private static final AtomicBoolean isRunning = new AtomicBoolean(false);
	private static String url = "http://www.media-downloads.example/";
	private String ffmpegBinary;
	
	public Downloader()
	{
	}
	/*
	 * ffmpeg naming convention
	 * OperatingSystem_ProcessorArchitecture_ffmpeg.Suffix
	 * Suffix = exe for Windows | blank for others
	 * e.g. 
	 * linux_32_bits_ffmpeg
	 * windows_64_bits_ffmpeg.exe
	 * mac_os_x_32_bits_ffmpeg
	 */
	//============================= Static Getters ================================//
	public static String deriveFFMPEGName()
	{
		// Example on 64-bit Linux: "linux" + "_" + "64_bits" + "_ffmpeg" + "" gives
		// "linux_64_bits_ffmpeg".
		return operatingSystemName() + "_" + processorArchitecture() + "_ffmpeg" + Downloader.suffix();
	}
	public static String deriveTalentEinsteinServerFFMPEGUrlPath()
	{
		// Builds a query URL by appending "get?v=" and the derived ffmpeg name to the base URL.
		return url + "get?v=" + Downloader.deriveFFMPEGName();
	}
	
	private static String processorArchitecture()
	{
		// On Windows a 64-bit OS is detected by the ProgramFiles(x86) variable being set;
		// elsewhere by os.arch containing "64", as in "amd64".
		boolean is64bit = false;
		if (System.getProperty("os.name").contains("Windows"))
		{
		    is64bit = (System.getenv("ProgramFiles(x86)") != null);
		}
		else
		{
		    is64bit = (System.getProperty("os.arch").indexOf("64") != -1);
		}
		if(is64bit)
		{
			return "64_bits";
		}
		else
		{
			return "32_bits";
		}
	}
	public static void main(String... strings)
	{
		Downloader downloader = new Downloader();
		String filename = Downloader.deriveFFMPEGName();
		// optional arguments: the base URL, then the file name
		filename = strings.length > 1 ? strings[1] : "jmf-2_1_1e-windows-i586.exe"; 
		String url = (strings.length > 0 ? strings[0] : "http://www.media-downloads.example/") + filename;
		downloader.download(url, filename);
	}
	/*
	 * @return the path of the downloaded file or null if file wasn't downloaded;
	 */
	public String download(String url, String fileName)
	{
		String saveTo = null;
		
		// one download at a time: the check and the set are one step, and a refused call leaves the flag alone
		if(Downloader.isRunning.compareAndSet(false, true))
		{
			// a name without a dot has no suffix; it is then downloaded in place, as its own partial file
			String suffix = fileName.lastIndexOf(".") < 0 ? "" : fileName.substring(fileName.lastIndexOf("."));
			// The file is saved under the user's home directory with the given name, e.g.
			// ~/tool.exe, and its partial file is ~/tool.
			String userDirectory = System.getProperty("user.home");
			saveTo = new File(userDirectory, fileName).getAbsolutePath();
			File file = new File(saveTo);
			long localFileSize = 0; 
			// coming from previously downloaded partial file
			if(file.exists())
			{
				// A file already exists under the final name, so its size is the local size to
				// check against the server.
				localFileSize = MediaFileUtil.getTotalNumOfBytes(saveTo);
				// delete leftover partial file
				File tempFile =  new File(saveTo.replace(suffix, ""));
				if(tempFile.exists() && !tempFile.equals(file))
				{
					tempFile.delete();
				}
			}
			else
			{
				// No final file yet, so the local size comes from the partial file, the name with
				// the suffix removed.
				localFileSize = MediaFileUtil.getTotalNumOfBytes(saveTo.replace(suffix, ""));
			}
			HttpURLConnection conn = null;
			try
			{
				URL website = new URL(url);
				conn = (HttpURLConnection) website.openConnection();
				conn.disconnect();
				// reopen connection
				conn = (HttpURLConnection) website.openConnection();
				long remainingSizeToBeDownloaded = getFileSize(conn, localFileSize);
				
				// Content-Range gives the first byte the server will send, which may differ from
				// the requested start.
				String connectionField = conn.getHeaderField("content-range");
				long downloadedSizePerServerResponse = 0;
				if (connectionField != null) 
				{
					// Dropping the first six characters removes the unit and its separator, so
					// "bytes 100-499/500" becomes "100-499/500" and the first element is "100".
					String[] connectionRanges = connectionField.substring("bytes=".length()).split("-");
					// "bytes */N" answers a range past the end: all N bytes are here, none remain
					if(connectionRanges[0].startsWith("*/"))
					{
						connectionRanges[0] = connectionRanges[0].substring("*/".length());
						remainingSizeToBeDownloaded = 0;
					}
					downloadedSizePerServerResponse = Long.valueOf(connectionRanges[0]);
				}
				// server starts from byte 0 although local data exists, 
				// so the partial file is discarded and the whole file is downloaded again
				if(downloadedSizePerServerResponse == 0 && localFileSize > 0)
				{
					File tempFile =  new File(saveTo.replace(suffix, ""));
					if(tempFile.exists())
					{
						tempFile.delete();
					}
				}
				// From here on the local size is the server's start byte, so writing resumes where
				// the server actually begins.
				localFileSize = downloadedSizePerServerResponse;
				long size = remainingSizeToBeDownloaded + localFileSize;
				if(file.exists() && size == localFileSize)
				{
					LOG.info("Found an already downloaded file: " + saveTo + " with size " + localFileSize 
								+ " matching remote file size " + url + " of " 
								+ size);
				}
				else
				{
					LOG.info("Started downloading " + url);
					downloadExecutable(suffix, localFileSize, remainingSizeToBeDownloaded, website, conn, saveTo);
					// Success is judged by whether the final file exists after the copy in
					// downloadExecutable.
					if(file.exists())
					{
						LOG.info("Downloaded file Stored at: " + saveTo);
						file.setExecutable(true);
					}
					else
					{
						LOG.warning("Unable to download because perhaps could not find " + fileName);
						saveTo = null;
					}
				}				
			}
			catch(MalformedURLException e)
			{
				e.printStackTrace();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
			// Reached after success or after a caught I/O failure, freeing the flag for the next
			// call.
			Downloader.isRunning.set(false);
		}
		return saveTo;
	}
	public String downloadFFMPEG()
	{
		// The remote path is the base URL plus the derived name, and the file is saved in the home
		// directory under that same name.
		String remoteFileName = Downloader.deriveFFMPEGName();
		String remoteFilePath = url + remoteFileName;
		String saveTo = download(remoteFilePath, remoteFileName);
		if(saveTo != null && new File(saveTo).exists())
		{
			// The path is kept only if the downloaded file is on disk; otherwise any earlier path
			// is cleared.
			this.ffmpegBinary = saveTo;
		}
		else
		{
			this.ffmpegBinary = null;
		}
		return ffmpegBinary;	
	}
	public String ffmpegBinary()
	{
		String path = null;
		if(ffmpegBinary != null)
		{
			// Returns the recorded path with the OS suffix removed, e.g. ".exe" on Windows; null
			// if nothing was downloaded.
			path = ffmpegBinary.replace(suffix(), "");
		}
		return path;
	}
	private void downloadExecutable(String suffix, long localFileSize, long remainingSizeToBeDownloaded, 
			URL website, HttpURLConnection conn, String saveTo)
	{
		InputStream input = null;
		
		try 
		{
			// ask for the part not on disk yet, which is written from localFileSize on
			conn = (HttpURLConnection) website.openConnection();
			// A fresh connection is opened because getFileSize has already disconnected the
			// earlier one.
			conn.setRequestProperty("Range", "bytes=" + localFileSize + "-");
			input = conn.getInputStream();
			String fileNameWithoutSuffix = saveTo.replace(suffix, "");
			
			// total size including the part already on disk
			long fileLength = localFileSize + remainingSizeToBeDownloaded;
			System.out.println("fileLength = " + fileLength);
			// A positive remaining size also makes fileLength positive, so the progress division
			// below never divides by zero.
			if(remainingSizeToBeDownloaded > 0)
			{
				BufferedInputStream in = new BufferedInputStream(input);
				final RandomAccessFile fout = new RandomAccessFile(fileNameWithoutSuffix, "rw");
				// Seeking to the local size makes the new bytes follow the part already on disk
				// instead of overwriting it.
				fout.seek(localFileSize);
				final int MAX_BUFFER_SIZE = 1024;
				byte data[] = new byte[MAX_BUFFER_SIZE];
				int count = 0;
				int progress = 0;
				// Stops at end of stream or once progress reaches 100, e.g. 1024 of 1024 bytes
				// gives (1024*100)/1024 = 100.
				while ((count = in.read(data, 0, MAX_BUFFER_SIZE)) != -1 && progress != 100)
				{
					System.out.println("Attempted to read " + MAX_BUFFER_SIZE + " bytes. Read " + count + " bytes");
					localFileSize += count;
					System.out.println("local file size = " + localFileSize);
					fout.write(data, 0, count);
					progress = (int) ((localFileSize * 100) / fileLength);
					System.out.println("progress = " + progress + "%");
				}
				fout.close();
				in.close();
			}
			// give the partial file its final name by copying it
			File file = new File(fileNameWithoutSuffix);
			// Final name is the partial file's directory, a separator, its name and the suffix,
			// e.g. ~/tool plus ".exe" gives ~/tool.exe.
			String finalFileName = file.getParent() + File.separatorChar + file.getName() + suffix;
			System.out.println("Renaming file: " + file.getAbsolutePath() + " to " + finalFileName);
			File finalFile = new File(finalFileName);
			MediaFileUtil.copyFile(file, finalFile);
			// With an empty suffix both names are the same file, so the partial file is deleted
			// only when it differs from the final file.
			if(!finalFile.equals(file))
			{
				file.delete();
			}
			finalFile.setExecutable(true);
		} 
		catch (MalformedURLException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	private long getFileSize(HttpURLConnection conn, long downloadedSize)
	{
		try 
		{
			conn.setAllowUserInteraction(true);
	 
			// The open-ended range asks for everything from the local byte count on, so
			// Content-Length is the number of bytes still missing.
			String bytesRange = "bytes=" + downloadedSize + "-"; 
			System.out.println("requested bytes range: " + bytesRange);
			conn.setRequestProperty("Range", bytesRange);
			
			conn.connect();
			String contentLength = conn.getHeaderField("Content-Length");
			// A missing Content-Length counts as 0, meaning nothing remains; any exception returns
			// -1 instead.
			long size = (contentLength == null) ? 0 : Long.parseLong(contentLength);
			System.out.println("Remaining file size to download: " + size + " bytes");
			return size;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			// Disconnects in every case, so callers must open a new connection to transfer data.
			conn.disconnect();
		}
 
		return -1;
	}
	private long getWholeFileSize(HttpURLConnection conn)
	{
		try 
		{
			conn.setAllowUserInteraction(true);
	 
			// Set bytes range
			conn.setRequestProperty("Range", "bytes=0-");
			conn.connect();
			String contentLength = conn.getHeaderField("Content-Length");
			long size = (contentLength == null) ? 0 : Long.parseLong(contentLength);
			System.out.println("Whole file size: " + size + " bytes");
			return size;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			conn.disconnect();
		}
 
		return -1;
	}
	private static String operatingSystemName()
	{
		String operatingSystemName = System.getProperty("os.name").toLowerCase();
		String result = null;
		// The lowercase name "windows" holds "indows" at index 1, so the test is greater than
		// zero; an OS matching no branch gives null.
		if(operatingSystemName.indexOf("indows") > 0)
		{
			result = "windows";
		}
		else if(operatingSystemName.indexOf("nux") >= 0)
		{
			result = "linux";
		}
		else if(operatingSystemName.indexOf("mac") >= 0)
		{
			result = "mac_os_x";
		}
		return result;
	}
	private static String suffix()
	{
		String suffix = "";
		// Only Windows gets ".exe", which matches the file naming convention above.
		if(System.getProperty("os.name").contains("Windows"))
		{
			suffix =  ".exe";
		}
		return suffix;
	}
}
