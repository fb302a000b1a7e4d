/*
 * Keeps cached files in a cache folder under the working directory. The constructor creates that
 * folder, getFile opens a named file from it for reading, and downloadToCache fills a named file
 * with the unpacked gzip content fetched by JPDBUtility.
 */
package parser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class JPDBCacheLocal implements IPDBCache {
	/**
	 * Absolute path to local cache local folder
	 */
	private final String sCachePath = System.getProperty("user.dir") + File.separator + "cache";

	public JPDBCacheLocal() {
		// single create for file system directory
		File iDirectory = new File(sCachePath);
		// An existing folder is reused, so the folder is created only when it is missing.
		if (!iDirectory.exists()) {
			iDirectory.mkdir();
		}
	}

	public String getPath() {
		return sCachePath;
	}

	public synchronized BufferedReader getFile(String sFileName) {
		File iInputFile = new File(sCachePath + File.separator + sFileName);
		// A missing file gives null; a file that exists but cannot be opened also gives null,
		// through the caught FileNotFoundException.
		if (!iInputFile.exists()) {
			return null;
		} else {
			BufferedReader buffer;
			try {
				buffer = new BufferedReader(new FileReader(iInputFile));
			} catch (FileNotFoundException evt) {
				buffer = null;
			}
			return buffer;
		}
	}

	/**
	 * Opens the target file before downloading and deletes it again if the download fails.
	 */
	public boolean downloadToCache( String sURL, String sName ) {
		boolean bResult = false;
	FileOutputStream outputStream = null;
		try {
			try {
				// construct output file name
				String sPath = sCachePath + File.separator + sName;
				outputStream = new FileOutputStream( sPath );
				bResult = JPDBUtility.downloadGZipFromFTP( sURL, outputStream );
			} catch ( Exception ex ) {
				bResult = false;
			}
		} finally {
			try {
				if ( outputStream != null ) {
					outputStream.close();
				}
			} catch ( IOException ex ) {
			}
			// The delete runs after the stream is closed and on every failure, including one
			// thrown while opening, so no partial file is left under that name.
			if ( !bResult ) {
				new File( sCachePath + File.separator + sName ).delete();
			}
		}
		return bResult;
	}
}
