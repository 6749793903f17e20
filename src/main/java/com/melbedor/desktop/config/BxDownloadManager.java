package com.melbedor.desktop.config;

import com.melbedor.desktop.connection.BxURLConnectionManager;
import com.melbedor.desktop.error.BxErrorManager;
import com.melbedor.desktop.gui.popup.BxPopupManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Keeps local skin or language files current, recording each file's server date in a sidecar
 * ".dat" file.
 */
public class BxDownloadManager {

	/**
	 * Set on every update call and read by the helpers, so only one update may run at a time.
	 */
	private static String type;
	private static String ext;

	/**
	 * Entry method for update necessary resources such as skins or languages
	 *
	 * @param type String folder name
	 * @param ext String extension name
	 * @param names String names array of needed resources to update
	 * @param dates String dates array of corresponding resources
	 */
	public static boolean update(String type, String ext, String names, String dates) {
		BxDownloadManager.type = type;
		BxDownloadManager.ext = ext;

		// Names and dates are parallel comma lists, for example "a,b" with "10,20".
		String[] aNames = names.split(",");
		String[] aDates = dates.split(",");

		for(int i=0; i<aNames.length; i++) {
			// A name that resolves outside the folder, such as "../x", fails the whole update
			// before any file is touched.
			if(!isInFolder(aNames[i])) {
				BxPopupManager.getPopupWindow(BxConfigManager.getSystemMessage("sysCantLoadModule") + type, BxPopupManager.TYPE_FATAL);
				return false;
			}
			File localSource = new File(type + "/" + aNames[i] + "." + ext);
			// A non-numeric date throws NumberFormatException out of update.
			if(!localSource.exists() || !isUpToDate(aNames[i], Integer.parseInt(aDates[i])))
				if(!download(aNames[i], Integer.parseInt(aDates[i])))
					return false;
		}
		return true;
	}

	/**
	 * Checks that the files of a resource resolve directly inside the resource folder.
	 *
	 * @param name String file name without extension file
	 * @return boolean flag
	 */
	private static boolean isInFolder(String name) {
		try {
			File base = new File(type).getCanonicalFile();
			File target = new File(type + "/" + name + "." + ext).getCanonicalFile();
			// For type "langs" and name "en", the parent is langs itself, so the name is accepted.
			return base.equals(target.getParentFile());
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Method for checking if skin or language's excutant files are up today.
	 *
	 * @param name String file name without extension file
	 * @param date Date of skin or language files
	 * @return boolean flag
	 */
	private static boolean isUpToDate(String name, int date) {
		File dataFile = new File(type + "/" + name + ".dat");
		if(!dataFile.exists())
			return false;

		char[] cData = new char[(int)dataFile.length()];
		// read data from the file and compare it with system's data
		try {
			FileReader in = new FileReader(dataFile);
			in.read(cData);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		// Up to date when the stored date is not older, for example stored 20 and server 15 gives
		// true.
		return date <= Integer.parseInt(new String(cData));
	}

	/**
	 * Download necessary resources from the server and store their dates in a local data file
	 *
	 * @param name String name of remote resource
	 * @param date Date of resources file to store in local file
	 */
	private static boolean download(String name, int date) {
		BxURLConnectionManager.getConnection(BxConfigManager.getStringValue("UrlRayHome") + BxConfigManager.getStringValue("Parser") + "?module=" + BxConfigManager.getStringValue("AppName") + "&action=update&type=" + type + "&name=" + name + "." + ext);
		InputStream is = null;
		if((is = BxURLConnectionManager.getInput()) == null) {
			BxPopupManager.getPopupWindow(BxErrorManager.getErrorMessage(), BxPopupManager.TYPE_FATAL);
			return false;
		}

		// The .dat file is written only after the copy succeeds, so a failed download never
		// records a fresh date.
		if(!copy(is, type + "/" + name + "." + ext))
			return false;

		// create data file
		try {
			FileWriter out = new FileWriter(new File(type + "/" + name + ".dat"));
			out.write(Integer.toString(date));
			out.close();
		} catch (Exception e) {
			// A failed .dat write still returns true; with no .dat file, the next run downloads
			// the file again.
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Copyng to store downloaded resources from one stream into another
	 *
	 * @param in InputStream object
	 * @param filePath String file name to copy tranceferred data of a stream
	 */
	private static boolean copy(InputStream in, String filePath) {
		final int BUFFER_SIZE = 1024;
	    // Both streams are closed on every path.
	    try (in; OutputStream out = new FileOutputStream(filePath)) {
	      byte[] buff = new byte[BUFFER_SIZE];

	      int bytes;
	      // Stops at end of stream, when read returns -1.
	      while ((bytes = in.read(buff)) > 0)
	        out.write(buff, 0, bytes);

	      return true;
	    } catch (IOException ex) {
	    	BxPopupManager.getPopupWindow(BxConfigManager.getSystemMessage("sysCantLoadModule") + type, BxPopupManager.TYPE_FATAL);
	      ex.printStackTrace();
	      return false;
	    }

	}

}
