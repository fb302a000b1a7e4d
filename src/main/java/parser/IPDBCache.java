package parser;

import java.io.BufferedReader;

/**
 * Interface for PDB cache file system implementation.
 */
public interface IPDBCache {
	/**
	 * Root directory of the cache.
	 */
	public String getPath();

	/**
	 * Get file from cache, return null if file not found.
	 * @param sName filename to open
	 * @return Buffered reader with file or null if file not found in cache
	 */
	public BufferedReader getFile(String sName);

	/**
	 * Download file to cache.
	 * @param sURL download URL
	 * @param sName local file name
	 * @return True - success download, False - download fails.
	 */
	public boolean downloadToCache(String sURL, String sName);
}
