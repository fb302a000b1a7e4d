/*
 * Records error levels per residue under a "chain:residue" key, keeping the highest level reported
 * so far and the atom numbers behind it. add is the only writer; getErrorCode, isSevere and
 * isError answer queries from the map, and toFile dumps it as text.
 */
package parser;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class jPDBError {

	private final jPDBParser iPDB;
	private boolean bIsError = false;
	/**
	 * Keyed by chain + ":" + residue number, so the same residue in two chains gets separate
	 * entries.
	 */
	private HashMap<String, jResidueError> iErrorMap = new HashMap<String, jResidueError>();

	public static final int iErrorNoError = 0;
	public static final int iErrorWarning = 1;
	public static final int iErrorSevere = 2;
	/**
	 * Being the highest value, an alternate-location flag outranks a severe one in add's max.
	 */
	public static final int iErrorAltLoc = 3;

	public jPDBError(jPDBParser iPDB) {
		this.iPDB = iPDB;
	}

	/**
	 * A new entry starts at iErrorWarning, so adding level 0 still leaves 1; an entry flagged 2
	 * then 3 reports 3, and isSevere returns false for it.
	 */
	public void add(String sChain, int iAmino, int iAtom, int iLevel) {
		bIsError = true;
		String sErrorID = sChain + ":" + iAmino;
		jResidueError iError = iErrorMap.get(sErrorID);
		if (iError == null) {
			iError = new jResidueError();
			iErrorMap.put(sErrorID, iError);
		}
		iError.iLevel = Math.max(iError.iLevel, iLevel);
		iError.iAmino = iAmino;
		// Atoms are appended unconditionally, so the same atom can appear more than once.
		iError.iAtomList.add(iAtom);
	}

	public int getErrorCode(String sChain, int iAmino) {
		String sErrorID = sChain + ":" + iAmino;
		jResidueError iError = iErrorMap.get(sErrorID);
		if (iError == null) {
			return iErrorNoError;
		}
		return iError.iLevel;
	}

	public boolean isError() {
		return bIsError;
	}

	public boolean isSevere(String sChain, int iAmino) {
		String sErrorID = sChain + ":" + iAmino;
		jResidueError iError = iErrorMap.get(sErrorID);
		if (iError == null) {
			return false;
		}
		return iError.iLevel == iErrorSevere;
	}

	/**
	 * Returns false if opening, writing or closing fails; HashMap order makes the entry order
	 * unspecified.
	 */
	public boolean toFile(String sPath) {
		boolean bResult = true;
		BufferedWriter iBuffer = null;
		try {
			iBuffer = new BufferedWriter(new FileWriter(sPath));
			for (Map.Entry<String, jResidueError> pairs : iErrorMap.entrySet()) {
				String sErrorID = pairs.getKey();
				jResidueError iError = pairs.getValue();
				iBuffer.write("Amino " + sErrorID + ": ErrorLevel "
						+ iError.iLevel);
				iBuffer.newLine();
				for (int i = 0; i < iError.iAtomList.size(); i++) {
					iBuffer.write("\tAtom " + iError.iAtomList.get(i));
					iBuffer.newLine();
				}
			}
		} catch (Exception e) {
			bResult = false;
		} finally {
			try {
				if(iBuffer != null) {
					iBuffer.flush();
					iBuffer.close();
				}
			} catch (Exception ex) {
				bResult = false;
			}
		}
		return bResult;
	}

	private class jResidueError {

		int iAmino = 0;
		int iLevel = iErrorWarning;
		ArrayList<Integer> iAtomList = new ArrayList<Integer>();
	}
}
