/*
 * Keeps a pool of receive port entries. nextAvailableReceiveSessionPortInfo hands these entries
 * out to users, and the release and recycle methods return them to the pool. A separate target
 * list holds entries that callers add, find and remove. isAudioPort and isVideoPort map a received
 * port back to "username:exportPort" through the receive pool. The getters return the live lists,
 * so any use of them outside these methods runs without the class lock.
 */
package com.quaviro.messaging;

import com.quaviro.common.logging.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

/**
 * Both lists are static and shared by every instance. Constructing a new manager replaces the
 * receive list for all of them. The methods are static synchronized, so every instance takes the
 * one lock over the lists.
 */
public class SessionPortManager {

	private static List<SessionPortInfo> receiveSessionPortInfos = new ArrayList<SessionPortInfo>();
	private static List<SessionPortInfo> targetSessionPortInfos = new ArrayList<SessionPortInfo>();

	/**
	 * Shares the caller's list as the pool rather than copying it, so later changes to that list
	 * show here.
	 */
	public SessionPortManager(List<SessionPortInfo> sessionPortInfos) {
		initializeReceiveSessionPortInfos(sessionPortInfos);
	}

	public static synchronized List<SessionPortInfo> getTargetSessionPortInfos() {
		return targetSessionPortInfos;
	}

	public static synchronized void setTargetSessionPortInfos(List<SessionPortInfo> targetSessionPortInfos) {
		SessionPortManager.targetSessionPortInfos = targetSessionPortInfos;
	}

	public static synchronized List<SessionPortInfo> getReceiveSessionPortInfos() {
		return receiveSessionPortInfos;
	}

	/**
	 * Of the methods that read the receive list, only recycle and nextAvailable allow it to be
	 * null; the lookups and the port checks need a non-null list.
	 */
	public static synchronized void setReceiveSessionPortInfos(List<SessionPortInfo> receiveSessionPortInfos) {
		SessionPortManager.receiveSessionPortInfos = receiveSessionPortInfos;
	}

	// Makes all receiveSessionPortInfos available again
	public static synchronized void recycleReceiveSessionPortInfos() {
		if (receiveSessionPortInfos != null) {
			for (SessionPortInfo sessionPortInfo : receiveSessionPortInfos) {
				if (sessionPortInfo.isInUse()) {
					sessionPortInfo.setInUse(false);
					sessionPortInfo.setUsername(null);
					sessionPortInfo.setIp(null);
				}
			}
		}
	}

	public static synchronized void clearTargetSessionPortInfos() {
		if (targetSessionPortInfos.size() > 0) {
			targetSessionPortInfos.clear();
		}
	}

	private static synchronized void initializeReceiveSessionPortInfos(List<SessionPortInfo> sessionPortInfos) {
		receiveSessionPortInfos = sessionPortInfos;
	}

	public static synchronized void addTargetSessionPortInfo(SessionPortInfo sessionPortInfo) {
		targetSessionPortInfos.add(sessionPortInfo);
	}

	/**
	 * List.remove compares with equals and takes out only the first match; the list is logged
	 * before and after the removal.
	 */
	public static synchronized boolean removeTargetSessionPortInfo(SessionPortInfo sessionPortInfo) {
		Logger.ISHOW_LOGGER.log(Level.INFO, "targetSessionPortInfos size before remove : " + targetSessionPortInfosSize());
		printTargetSessionPortInfos();
		boolean removed = targetSessionPortInfos.remove(sessionPortInfo);
		Logger.ISHOW_LOGGER.log(Level.INFO, "Removed from targetSessionPortInfos list ? " + removed);
		Logger.ISHOW_LOGGER.log(Level.INFO, "targetSessionPortInfos size after remove : " + targetSessionPortInfosSize());
		printTargetSessionPortInfos();
		return removed;
	}

	public static synchronized int targetSessionPortInfosSize() {
		return targetSessionPortInfos.size();
	}
	

	/**
	 * Matches on the first port (index 0) and returns "username:exportPort", or null when nothing
	 * matches. An entry with no ports throws, is printed and skipped.
	 */
	public static synchronized String isAudioPort(int port) {
		String clientNameAndRecordingAudioExportPort = null;
		for (SessionPortInfo sessionPortInfo : receiveSessionPortInfos) {
			try {
				if (sessionPortInfo.getPorts().get(0).equals(port)) {
					clientNameAndRecordingAudioExportPort = sessionPortInfo.getUsername() + ":" + sessionPortInfo.getRecordingAudioExportPortForUsername();
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return clientNameAndRecordingAudioExportPort;
	}
	
	/**
	 * Works like isAudioPort but matches the second port (index 1) and returns the video export
	 * port. An entry with fewer than two ports throws, is printed and skipped. Example: an entry
	 * with ports [5002, 5004] matches isVideoPort(5004) but not isVideoPort(5002).
	 */
	public static synchronized String isVideoPort(int port) {
		String clientNameAndRecordingVideoExportPort = null;
		for (SessionPortInfo sessionPortInfo : receiveSessionPortInfos) {
			try {
				// The int is boxed to an Integer, so a match needs the list to hold Integer
				// values.
				if (sessionPortInfo.getPorts().get(1).equals(port)) {
					clientNameAndRecordingVideoExportPort = sessionPortInfo.getUsername() + ":" + sessionPortInfo.getRecordingVideoExportPortForUsername();
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return clientNameAndRecordingVideoExportPort;
	}

	public static synchronized void printTargetSessionPortInfos() {
		Logger.ISHOW_LOGGER.log(Level.INFO, "Start printing who's in the targetSessionPortInfos list?");

		if (targetSessionPortInfos.size() > 0) {
			for (SessionPortInfo sessionPortInfo : targetSessionPortInfos) {
				Logger.ISHOW_LOGGER.log(Level.INFO, "Username : " + sessionPortInfo.getUsername());
			}
		} else {
			Logger.ISHOW_LOGGER.log(Level.INFO, "No one");
		}

		Logger.ISHOW_LOGGER.log(Level.INFO, "End printing who's in the targetSessionPortInfos list?");
	}

	/**
	 * Returns the first entry whose username equals the argument, or null. Entries with a null
	 * username never match, and a null argument throws.
	 */
	public static synchronized SessionPortInfo findTargetSessionPortInfoByUsername(String username) {
		SessionPortInfo targetSessionPortInfo = null;

		for (SessionPortInfo sessionPortInfo : targetSessionPortInfos) {
			Logger.ISHOW_LOGGER.log(Level.INFO, "Comparing target session port info username " + sessionPortInfo.getUsername());
			if (username.equals(sessionPortInfo.getUsername())) {
				targetSessionPortInfo = sessionPortInfo;
				Logger.ISHOW_LOGGER.log(Level.INFO, "Found target session port info " + targetSessionPortInfo);
				break;
			}
		}

		return targetSessionPortInfo;
	}

	/**
	 * The monitor is reentrant, so the find and the remove run under the one class lock and no
	 * other thread can change the list between them.
	 */
	public static synchronized SessionPortInfo findAndRemoveTargetSessionPortInfoByUsername(String username) {

		SessionPortInfo targetSessionPortInfo = findTargetSessionPortInfoByUsername(username);

		if (targetSessionPortInfo != null) {
			Logger.ISHOW_LOGGER.log(Level.INFO, "Removing target session port info " + targetSessionPortInfo);
			removeTargetSessionPortInfo(targetSessionPortInfo);
		}

		return targetSessionPortInfo;

	}

	/**
	 * Takes the first free entry in list order, marks it in use and sets the username before
	 * returning it. Returns null when the list is null or every entry is in use. Nothing checks
	 * whether the user already holds an entry, so repeated calls give one user several entries,
	 * and the by-username lookups find only the first of them.
	 */
	public static synchronized SessionPortInfo nextAvailableReceiveSessionPortInfo(String username) {
		Logger.ISHOW_LOGGER.log(Level.INFO, "Entered SessionPortManager.nextAvailableReceiveSessionPortInfo()");
		SessionPortInfo nextAvailableSessionPortInfo = null;

		if (receiveSessionPortInfos != null) {

			for (SessionPortInfo sessionPortInfo : receiveSessionPortInfos) {
				if (!sessionPortInfo.isInUse()) {
					nextAvailableSessionPortInfo = sessionPortInfo;
					nextAvailableSessionPortInfo.setInUse(true);
					nextAvailableSessionPortInfo.setUsername(username);
					break;
				}
			}
		}

		return nextAvailableSessionPortInfo;
	}
	
	/**
	 * Compares with equals on the argument, so a null id throws; the first match wins.
	 */
	public static synchronized SessionPortInfo findReceiveSessionPortInfoById(String id) {
		SessionPortInfo theSessionPortInfo = null;

		for (SessionPortInfo sessionPortInfo : receiveSessionPortInfos) {
			Logger.ISHOW_LOGGER.log(Level.INFO, "Comparing receive session port info id " + sessionPortInfo.getId());

			if (id.equals(sessionPortInfo.getId())) {
				theSessionPortInfo = sessionPortInfo;
				break;
			}
		}

		return theSessionPortInfo;
	}

	public static synchronized SessionPortInfo findReceiveSessionPortInfoByUsername(String username) {
		Logger.ISHOW_LOGGER.log(Level.INFO, "Entered findReceiveSessionPortInfoByUsername(..)...searching for username " + username);
		SessionPortInfo theSessionPortInfo = null;

		for (SessionPortInfo sessionPortInfo : receiveSessionPortInfos) {
			Logger.ISHOW_LOGGER.log(Level.INFO, "Comparing session port info username " + sessionPortInfo.getUsername());

			if (username.equals(sessionPortInfo.getUsername())) {
				theSessionPortInfo = sessionPortInfo;
				break;
			}
		}

		return theSessionPortInfo;
	}

	/**
	 * Clears the flag and username but keeps ip, unlike recycle.
	 */
	public static synchronized void releaseReceiveSessionPortInfoById(String id) {
		Logger.ISHOW_LOGGER.log(Level.INFO, "Entered releaseReceiveSessionPortInfo(..)...searching for id " + id);
		SessionPortInfo releasedSessionPortInfo = findReceiveSessionPortInfoById(id);
		if (releasedSessionPortInfo != null) {
			releasedSessionPortInfo.setInUse(false);
			Logger.ISHOW_LOGGER.log(Level.INFO, "Released port info with id " + id);
			releasedSessionPortInfo.setUsername(null);
		}
	}
	
	public static synchronized void releaseReceiveSessionPortInfoByUsername(String username) {
		Logger.ISHOW_LOGGER.log(Level.INFO, "Entered releaseReceiveSessionPortInfoByUsername(..)...searching for username " + username);
		SessionPortInfo releasedSessionPortInfo = findReceiveSessionPortInfoByUsername(username);
		if (releasedSessionPortInfo != null) {
			releasedSessionPortInfo.setInUse(false);
			// Logged before the username is cleared, so the message still shows it.
			Logger.ISHOW_LOGGER.log(Level.INFO, 
					"Released receive session port info with username " 
			+ releasedSessionPortInfo.getUsername());
			releasedSessionPortInfo.setUsername(null);
		}
	}

	/**
	 * Only clears the flag. Username and ip stay, so findReceiveSessionPortInfoByUsername still
	 * finds this entry.
	 */
	public static synchronized void releaseSessionPortInfo(SessionPortInfo sessionPortInfo) {
		sessionPortInfo.setInUse(false);
	}

}
