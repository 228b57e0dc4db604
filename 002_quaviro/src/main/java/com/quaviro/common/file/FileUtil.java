/*
 * Static helpers that read and write whole text files and parse simple text formats. parseVideos
 * reads a file with getFile and collects every id and link text that videoIdPattern finds, in
 * order of first appearance. The three loadMap methods read a file with readFileToString and parse
 * the brace-wrapped, comma-separated key=value form that Map.toString produces. They fill a
 * LinkedHashMap with String, Integer, or Double-to-Float entries. Most errors are printed and
 * swallowed.
 */
package com.quaviro.common.file;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileUtil {
    
    /**
     * Group 1 is everything after watch?v= up to the next double quote, and group 2 is the text
     * between "> and the next <. For example, watch?v=abc">My Title< gives abc and My Title.
     */
    private static Pattern videoIdPattern = Pattern.compile("watch\\?v=([^\"]*)\">([^<]*)<");
    
    public static Map<String, String> parseVideos(String filePath) {
        Map<String, String> videoInfoMap = new LinkedHashMap<String, String>();
        
        String listOfVideoEntriesFromChannel = getFile(filePath);
        Matcher videoEntriesMatcher = videoIdPattern.matcher(listOfVideoEntriesFromChannel);
        
        while (videoEntriesMatcher.find()) {
            String videoId = videoEntriesMatcher.group(1);
            String videoTitle = videoEntriesMatcher.group(2);

            // A repeated id overwrites its earlier title but keeps its first position, since
            // LinkedHashMap order follows first insertion.
            videoInfoMap.put(videoId, videoTitle);
        }
        
        return videoInfoMap;
    }
    
    /**
     * Reads line by line in the platform default charset and appends "\n" after each line. So \r\n
     * endings become \n and a last line without a newline gains one. An IOException yields
     * whatever was read so far.
     */
    public static String getFile(String file) {
	    		StringBuilder content = new StringBuilder();
	    		BufferedReader br = null;
	    		try {
	    			br = new BufferedReader(new FileReader(file));
	    			String line = null;
	    			while ((line = br.readLine()) != null) {
	    				content.append(line);
	    				content.append("\n");
	    			}
	    		} catch (IOException e) {
	    		} finally {
	    			if (br != null) {
	    				try {
	    					br.close();
	    				} catch (IOException e) {
	    				}
	    			}
	    		}
	    		return content.toString();
    }
    
    /**
     * append chooses between appending and overwriting, and addNewLine writes the platform line
     * separator after the content. The writer is closed even if the write fails, and errors go to
     * stderr.
     */
    public static void writeToFile(String content, String fileName, boolean append, boolean addNewLine) {
		try {
			File file = new File(fileName);
			// if file doesnt exists, then create it
			if (!file.exists()) {
				file.createNewFile();
			}
			BufferedWriter bw = new BufferedWriter(new FileWriter(file, append));
			try {
				bw.write(content);
				if (addNewLine) {
					bw.newLine();
				}
			} finally {
				bw.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.err.println("writeToFile(content) exception " + e.getMessage());
		}
	}
    
    public static String readFileToString(String filePath) {
	    	Scanner scanner = null;
	    	String text = null;
	    	// A null or missing path returns null without opening anything.
	    	if ((filePath != null) && new File(filePath).exists()) {
		    	try {
		    		scanner = new Scanner( new File(filePath) );
		    		// The \A delimiter matches only at the start of input, so next() returns the
		    		// whole file. An empty file makes next() throw NoSuchElementException, which
		    		// is not caught here.
		    		text = scanner.useDelimiter("\\A").next();
		    	} catch(FileNotFoundException e) {
		    		e.printStackTrace();
		    	} finally {
		    		if (scanner != null) {
		    			scanner.close();
		    		}
		    	}
	    	}
	    return text;
    }
    
    /**
     * Parses text such as {a=1, b=2} into the entries a=1 and b=2, keeping file order. Surrounding
     * spaces and a trailing newline are trimmed away.
     */
    public static Map<String, String> loadMap(String mapFilePath) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        System.out.println("map size before loading = " + map.size());
        String mapAsString = null;
        try {
            mapAsString = readFileToString(mapFilePath);
            if ((mapAsString != null) && (mapAsString.length() > 0)) {
                // Braces are removed anywhere in the text, including inside keys and values.
                mapAsString = mapAsString.replace("}", "").replace("{", "");
                // Adding a trailing comma does not change the split below, because split drops
                // trailing empty strings.
                if (mapAsString.indexOf(",") == -1) {
                    mapAsString = mapAsString + ",";
                }
                String[] mapKeyValueArray = mapAsString.split(",");
                for (String mapKeyValue : mapKeyValueArray) { // foreach
                    if ((mapKeyValue != null) && !mapKeyValue.trim().isEmpty()) {
                        // Only the first two parts are used, so k=x=y gives the value x.
                        String[] mapKeyValueSplitByEquals = mapKeyValue.split("=");
                        try {
                            String key = mapKeyValueSplitByEquals[0].trim();
                            // An entry with no = such as k maps to an empty value, and a repeated
                            // key keeps its last value.
                            String value = (mapKeyValueSplitByEquals.length==1) ? "" : mapKeyValueSplitByEquals[1].trim();
                            map.put(key, value);
                        } catch(Exception e) {
                            System.err.println("Ran into exception parsing map key valus");
                            e.printStackTrace();
                            System.err.println(mapKeyValueSplitByEquals[0]);
                        }
                    }
                }
            }
        } catch(Exception e) {
            // Also catches runtime exceptions from readFileToString, such as the empty-file case,
            // which leaves the map empty.
            e.printStackTrace();
        }
        System.out.println("map size after loading = " + map.size());
            
        return map;
    }
    
    /**
     * Same parsing as loadMap, but keys and values must both be integers.
     */
    public static Map<Integer, Integer> loadMapAsIntegerValue(String mapFilePath) {
        Map<Integer, Integer> map = new LinkedHashMap<Integer, Integer>();
        System.out.println("map size before loading = " + map.size());
        String mapAsString = null;
        try {
            mapAsString = readFileToString(mapFilePath);
            if ((mapAsString != null) && (mapAsString.length() > 0)) {
                mapAsString = mapAsString.replace("}", "").replace("{", "");
                if (mapAsString.indexOf(",") == -1) {
                    mapAsString = mapAsString + ",";
                }
                String[] mapKeyValueArray = mapAsString.split(",");
                for (String mapKeyValue : mapKeyValueArray) { // foreach
                    if ((mapKeyValue != null) && !mapKeyValue.trim().isEmpty()) {
                        String[] mapKeyValueSplitByEquals = mapKeyValue.split("=");
                        try {
                            String key = mapKeyValueSplitByEquals[0].trim();
                            // A missing value throws ArrayIndexOutOfBoundsException and a
                            // non-numeric part throws NumberFormatException. Either is caught
                            // below and only that entry is skipped.
                            String value = mapKeyValueSplitByEquals[1].trim();
                            map.put(Integer.valueOf(key), Integer.valueOf(value));
                        } catch(Exception e) {
                            System.err.println("Ran into exception parsing map key valus");
                            e.printStackTrace();
                            System.err.println(mapKeyValueSplitByEquals[0]);
                        }
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        System.out.println("map size after loading = " + map.size());
            
        return map;
    }
    
    /**
     * Same parsing with Double keys and Float values: an entry like 1.5=2 maps 1.5 to 2.0f, and
     * unparsable entries are skipped.
     */
    public static Map<Double, Float> loadMapAsDoubleFloat(String mapFilePath) {
        Map<Double, Float> map = new LinkedHashMap<Double, Float>();
        System.out.println("map size before loading = " + map.size());
        String mapAsString = null;
        try {
            mapAsString = readFileToString(mapFilePath);
            if ((mapAsString != null) && (mapAsString.length() > 0)) {
                mapAsString = mapAsString.replace("}", "").replace("{", "");
                if (mapAsString.indexOf(",") == -1) {
                    mapAsString = mapAsString + ",";
                }
                String[] mapKeyValueArray = mapAsString.split(",");
                for (String mapKeyValue : mapKeyValueArray) { // foreach
                    if ((mapKeyValue != null) && !mapKeyValue.trim().isEmpty()) {
                        String[] mapKeyValueSplitByEquals = mapKeyValue.split("=");
                        try {
                            String key = mapKeyValueSplitByEquals[0].trim();
                            String value = mapKeyValueSplitByEquals[1].trim();
                            map.put(Double.valueOf(key), Float.valueOf(value));
                        } catch(Exception e) {
                            System.err.println("Ran into exception parsing map key valus");
                            e.printStackTrace();
                            System.err.println(mapKeyValueSplitByEquals[0]);
                        }
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        System.out.println("map size after loading = " + map.size());
            
        return map;
    }
    
    public static void main(String[] args) {
        FileUtil fileUtil = new FileUtil();
        // Parses the file named by the first argument, or a default path, and prints the resulting
        // map and its size.
        Map<String, String> videoInfoMap = parseVideos(args.length > 0 ? args[0] : "C:\\Users\\sampleuser\\Desktop\\kbb.txt");
        System.out.println(videoInfoMap);
        System.out.println(videoInfoMap.size());
    }
}
