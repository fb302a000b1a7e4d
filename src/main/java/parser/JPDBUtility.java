package parser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import sun.net.www.protocol.ftp.FtpURLConnection;

public final class JPDBUtility {
	/**
	 * Amino acid name/code map for internal use.
	 */
	private static final HashMap<Character, String> sAminoName = new HashMap<Character, String>();
	/**
	 * Amino acid code/name map for internal use.
	 */
	private static final HashMap<String, Character> sAminoCode;

	static {
		// 1 letter code
		sAminoName.put('I', "ILE");
		sAminoName.put('L', "LEU");
		sAminoName.put('M', "MET");
		sAminoName.put('F', "PHE");
		sAminoName.put('A', "ALA");
		sAminoName.put('C', "CYS");
		sAminoName.put('V', "VAL");
		sAminoName.put('T', "THR");
		sAminoName.put('W', "TRP");
		sAminoName.put('Y', "TYR");
		sAminoName.put('H', "HIS");
		sAminoName.put('K', "LYS");
		sAminoName.put('R', "ARG");
		sAminoName.put('E', "GLU");
		sAminoName.put('D', "ASP");
		sAminoName.put('N', "ASN");
		sAminoName.put('G', "GLY");
		sAminoName.put('Q', "GLN");
		sAminoName.put('P', "PRO");
		sAminoName.put('S', "SER");
		// populate revert function
		sAminoCode = new HashMap<String, Character>();
		// The codes and names are one-to-one, so the reverse map has the same 20 entries.
		for (Map.Entry<Character, String> entry : sAminoName.entrySet()) {
			sAminoCode.put(entry.getValue(), entry.getKey());
		}
	}

	/**
	 * Conversion from 1-letter amino acid code to 3-letters code
	 *
	 * @param iCode 1-letter code of amino acid
	 * @return 3-letter amino acid code or null if code not found
	 */
	public static String getAAName(char iCode) {
		return sAminoName.get(iCode);
	}

	/**
	 * Conversion from 3-letters amino acid code to 1-letter code
	 *
	 * @param sName 3-letter code of amino acid
	 * @return 1-letter amino acid code, 'X' for any other residue
	 */
	public static char getAACode(String sName) {
		Character iCode = sAminoCode.get(sName);
		return iCode == null ? 'X' : iCode;
	}

	/**
	 * Get all possible available amino acids codes
	 *
	 * @return Array with one letter code of amino acids
	 */
	public static String[] getAACodeList() {
		int iSize = sAminoName.size();
		String[] iResult = new String[iSize];

		int iCounter = 0;
		// The order follows HashMap iteration, so it is not alphabetical. It does match
		// getAANameList only while the map is unchanged.
		for (Map.Entry<Character, String> entry : sAminoName.entrySet()) {
			iResult[iCounter] = "" + entry.getKey();
			iCounter++;
		}
		return iResult;
	}

	/**
	 * Get all possible available amino acids names
	 *
	 * @return Array of names of amino acids
	 */
	public static String[] getAANameList() {
		int iSize = sAminoName.size();
		String[] iResult = new String[iSize];

		int iCounter = 0;
		for (Map.Entry<Character, String> entry : sAminoName.entrySet()) {
			iResult[iCounter] = entry.getValue();
			iCounter++;
		}
		return iResult;
	}

	public static String fixedLengthString(String string, int length) {
		// Right-aligns to the given width without cutting longer strings; for example ("AB", 4)
		// gives "  AB".
		return String.format("%1$" + length + "s", string);
	}

	/**
	 * Round double value to specified number of digits after comma separator.
	 *
	 * @param num initial double value
	 * @param dec digits to leave after comma separator
	 * @return rounded number
	 */
	public static double roundNumber(double num, int dec) {
		// Example: roundNumber(3.14159, 2) gives 314.159, which rounds to 314, then divides back
		// to 3.14.
		return (Math.round(num * Math.pow(10, dec)) / Math.pow(10, dec));
	}

	/**
	 * Simplified variant of file download using FTP and specified protocol name.
	 * Download gzip file with standard ftp protocol (specified by <code>sURL</code>)
	 * and write unpacked content to specified output stream.
	 *
	 * @param sURL URL to file on remote server.
	 * @param iOutputStream local output stream
	 * @return <code>true</code> is file downloaded, <code>false</code> if
	 * return any error
	 */
	public static boolean downloadGZipFromFTP(String sURL, OutputStream iOutputStream) {
		// A null stream reports failure without opening a connection.
		if (iOutputStream == null) {
			return false;
		}

		boolean bResult = true;
		FtpURLConnection iConnection = null;
		GZIPInputStream inputStream = null;

		try {
			try {
				// Use FTPURLConnection on sunJRE implementation :(
				URL url = new URL(sURL);
				iConnection = new FtpURLConnection(url);

				// The whole remote file is expected to be gzip; it is written out unpacked.
				iConnection.connect();

				// Get the input stream to read from
				// gzip stream
				inputStream = new GZIPInputStream(iConnection.getInputStream());

				// Download file with writing unpacked gzip stream to output stream.
				int len;
				byte[] buf = new byte[1024];
				// Reading stops once read returns 0 or -1.
				while ((len = inputStream.read(buf)) > 0) {
					iOutputStream.write(buf, 0, len);
				}
			} catch (Exception ex) {
				bResult = false;
			}
		} finally {
			try {
				if (inputStream != null) inputStream.close();
				if (iConnection != null) iConnection.close();
			} catch (IOException ex) {
				// skip exception
			}
		}
		return bResult;
	}

	/**
	 * Simplified variant of file download using FTP and specified protocol name.
	 * Download file with standard ftp protocol (specified by <code>sURL</code>)
	 * to the local path.
	 *
	 * @param sURL URL for file on remote server.
	 * @param sPath local path to file
	 * @return <code>true</code> is file downloaded, <code>false</code> if
	 * return any error
	 */
	public static boolean downloadGZipFromFTP(String sURL, String sPath) {
		boolean bResult = false;
		FileOutputStream outputStream = null;
		try {
			try {
				// An existing file at sPath is overwritten.
				outputStream = new FileOutputStream(sPath);
				bResult = downloadGZipFromFTP(sURL, outputStream);
			} catch (Exception ex) {
				bResult = false;
			}
		} finally {
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException ex) {
				// Skip exception
			}
		}
		return bResult;
	}

	/**
	 * Helper function for example path generation
	 *
	 * @param sPath initial path
	 * @param sString string to add
	 * @return constructed path
	 */
	public static String AppendToPath(String sPath, String sString) {
		// file extension
		int iExtension = sPath.lastIndexOf('.');
		// file name without extension
		String sResult = (iExtension == -1) ? sPath : sPath.substring(0, iExtension);
		sResult += sString;
		// Example: ("a/b.pdb", "_x") gives "a/b_x.pdb". A name with no dot just gets the string
		// appended.
		sResult += (iExtension == -1) ? "" : sPath.substring(iExtension);

		return sResult;
	}

	/**
	 * Helper function for file name extraction from path string.
	 *
	 * @param sPath initial path
	 * @return constructed path
	 */
	public static String getFileName(String sPath) {
		// file name start
		int iFileName = sPath.lastIndexOf(File.separator);
		// file name part of the path
		String sResult = (iFileName == -1) ? sPath : sPath.substring(iFileName + 1);

		return sResult;
	}

	/**
	 * Helper function for canonical absolute path resolution from relative path.
	 *
	 * @param sRelativePath relative path name.
	 * @return constructed path
	 * @throws IOException on any error occurred
	 */
	public static String getAbsolutePath(String sRelativePath) throws IOException {
		File file = new File(sRelativePath);


		// The path is resolved against the working directory, and ".." and "." parts are removed.
		return file.getCanonicalPath();
	}

	/**
	 * PDB file output format utility class
	 */
	public static class ExponentialFormat extends DecimalFormat {
		private static final long serialVersionUID = -5298981701073897741L;
		protected DecimalFormat nf;
		protected boolean sign;
		protected int digits;
		protected int exp;
		protected boolean trailing = true;

		/**
		 * @param digits the number of digits of precision
		 * @param exp    the number of digits in the exponent
		 * @param sign   set to false to omit the sign unless the value is negative
		 * @param trailing set to true to include trailing digits required for fixed width
		 */
		public ExponentialFormat(int digits, int exp, boolean sign, boolean trailing) {
			this(digits, exp, sign, trailing, null);
		}

		public ExponentialFormat(int digits, int exp, boolean sign, boolean trailing, DecimalFormatSymbols iFormat) {
			this.digits = digits;
			this.exp = exp;
			this.sign = sign;
			this.trailing = trailing;
			// The pattern is "0." followed by digits-1 fraction places, then 'E' and exp zeros;
			// digits 3, exp 2 gives "0.00E00".
			nf = new DecimalFormat(pattern());
			// Forcing an explicit '+' makes the first character always a sign, which the format
			// methods rely on.
			nf.setPositivePrefix("+");
			nf.setNegativePrefix("-");
			if (iFormat != null) {
				nf.setDecimalFormatSymbols(iFormat);
			}
		}

		/**
		 * @return the width of the string representation assuming that trailing format digits are set.
		 */
		public int width() {
			if (!trailing) {
				throw new RuntimeException("flexible width");
			}
			if (sign) {
				// Example: sign on, digits 3, exp 2 gives 1+3+2+2 = 8, as in " 1.23E05". The 2
				// covers the point and the 'E'.
				return 1 + digits + 2 + exp;
			} else {
				return digits + 2 + exp;
			}
		}

		public String formatLong(long number) {
			return format(number, new StringBuffer(), null).toString();
		}

		public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
			StringBuffer s = new StringBuffer(nf.format(number));
			if (sign) {
				if (s.charAt(0) == '+') {
					// With sign on, a positive value gets a space instead of '+', which keeps the
					// width fixed.
					s.setCharAt(0, ' ');
				}
			} else {
				if (s.charAt(0) == '-') {
					// With sign off, negatives are marked with '*' in the sign position, and
					// positives lose their prefix.
					s.setCharAt(0, '*');
				} else {
					s.deleteCharAt(0);
				}
			}
			return toAppendTo.append(s);
		}

		public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
			StringBuffer s = new StringBuffer(nf.format(number));
			if (sign) {
				int e = s.indexOf("E");
				if (s.charAt(0) == '+') {
					s.deleteCharAt(0);
					// The index of 'E' is taken before the delete, so the '+' lands just before
					// 'E' rather than at the front.
					s.insert(e, '+');
				}
			} else {
				if (s.charAt(0) == '-') {
					s.setCharAt(0, '*');
				} else {
					s.deleteCharAt(0);
				}
			}
			return toAppendTo.append(s);
		}

		private String pattern() {
			StringBuilder s = new StringBuilder();
			s.append("0.");
			for (int i = 0; i < digits - 1; i++) {
				if (trailing) {
					s.append('0');
				} else {
					s.append('#');
				}
			}
			s.append('E');
			for (int i = 0; i < exp; i++) {
				s.append('0');
			}
			return s.toString();
		}
	}
}
