package parser;

import java.io.BufferedReader;

/**
 * Manager of PDB cache file system implementation. Singleton implementation. By
 * default - use JPDBCacheLocal as cache implementation.
 */
public class JPDBCacheManager implements IPDBCache {
	/**
	 * Lazily created; getInstance is synchronized so only one instance is ever built.
	 */
	private static JPDBCacheManager iInstance = null;
	private IPDBCache iFileSystemCache = null;

	private JPDBCacheManager() {
		// instantiate local cache by default
		iFileSystemCache = new JPDBCacheLocal();
	}

	public static synchronized JPDBCacheManager getInstance() {
		if (iInstance == null) {
			iInstance = new JPDBCacheManager();
		}
		return iInstance;
	}

	/**
	 * Replace caching (file system access) by new one.
	 *
	 * @param iCache new cache implementation
	 */
	public void setCacheFileSystem(IPDBCache iCache) {
		if (iCache == null) {
			return;
		}
		// Rejects the manager itself, which would otherwise delegate to itself forever.
		if (iCache instanceof JPDBCacheManager) {
			return;
		}
		iFileSystemCache = iCache;
	}

	public String getPath() {
		return iFileSystemCache.getPath();
	}

	public BufferedReader getFile( String sName ) {
		return iFileSystemCache.getFile( sName );
	}

	public boolean downloadToCache( String sURL, String sName ) {
		return iFileSystemCache.downloadToCache( sURL, sName );
	}
}
