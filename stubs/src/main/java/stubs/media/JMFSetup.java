package stubs.media;

import java.util.Vector;

import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.MediaLocator;
import javax.media.PlugInManager;
import javax.media.pm.PackageManager;

import com.sun.media.protocol.javasound.JavaSoundSourceStream;

/**
 * Setup step (stubs/setup.sh) standing in for JMF's own device detection: enters the camera stand-in
 * ("vfw://0", class stubs.media.protocol.vfw.DataSource, found through the protocol prefix "stubs") and
 * JMF's JavaSound microphone in JMF's registry, puts {@link QuicktimeMux} ahead of JMF's, and commits.
 * JMF writes the registry to the jmf.properties it found in the first classpath entry holding one
 * (setup.sh creates it).
 */
public class JMFSetup {
	public static void main(String[] args) throws Exception {
		Vector prefixes = PackageManager.getProtocolPrefixList();
		if (!prefixes.contains("stubs")) {
			prefixes.addElement("stubs");
			PackageManager.setProtocolPrefixList(prefixes);
			PackageManager.commitProtocolPrefixList();
		}

		Vector<CaptureDeviceInfo> devices = new Vector<>();
		devices.add(new CaptureDeviceInfo(stubs.media.protocol.vfw.DataSource.NAME, new MediaLocator("vfw://0"),
				stubs.media.protocol.vfw.DataSource.FORMATS));
		for (CaptureDeviceInfo mic : JavaSoundSourceStream.listCaptureDeviceInfo())
			devices.add(mic);
		// A second run replaces the entries of the first.
		for (Object old : (Vector) CaptureDeviceManager.getDeviceList(null).clone())
			for (CaptureDeviceInfo device : devices)
				if (device.getName().equals(((CaptureDeviceInfo) old).getName()))
					CaptureDeviceManager.removeDevice((CaptureDeviceInfo) old);
		for (CaptureDeviceInfo device : devices) {
			CaptureDeviceManager.addDevice(device);
			System.out.println("JMF capture device: " + device.getName() + " : " + device.getLocator());
		}
		CaptureDeviceManager.commit();

		QuicktimeMux mux = new QuicktimeMux();
		String name = QuicktimeMux.class.getName();
		PlugInManager.addPlugIn(name, mux.getSupportedInputFormats(), mux.getSupportedOutputContentDescriptors(null),
				PlugInManager.MULTIPLEXER);
		Vector muxes = PlugInManager.getPlugInList(null, null, PlugInManager.MULTIPLEXER);
		muxes.remove(name);
		muxes.insertElementAt(name, 0);
		PlugInManager.setPlugInList(muxes, PlugInManager.MULTIPLEXER);
		PlugInManager.commit();
	}
}
