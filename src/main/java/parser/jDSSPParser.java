package parser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;

public class jDSSPParser {

	private static final char[] sAACodes = {'A', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'K', 'L', 'M', 'N', 'P', 'Q', 'R', 'S', 'T', 'V', 'W', 'Y'};
	private static final double[] dAAVolumes = {106, 135, 163, 194, 197, 84, 184, 169, 205, 164, 188, 157, 136, 198, 248, 130, 142, 142, 227, 222};
	private static final HashMap<Character, Double> iASAMap = new HashMap<>();

    static {
		// Builds the per-letter lookup used to turn DSSP accessibility into a relative value; the
		// two arrays must stay the same length and in matching order.
		for (int i = 0; i < sAACodes.length; i++) {
			iASAMap.put(sAACodes[i], dAAVolumes[i]);
		}
    }
    
	public static class jDSSPData {
		int iACC = 0;
		double dASA = 0;
		int iResidue = 0;
		char sResidue = ' ';
	}

	private class jDSSPChain {
		protected HashMap<Integer, jDSSPData> sDSSPBuffer;

		public jDSSPChain() {
			this.sDSSPBuffer = new HashMap<>();
		}

		public boolean append(String sLine) {
			boolean bResult = true;

			try {
				// Fixed DSSP columns: residue number 5-10, amino letter at 13, ACC 35-38. A short
				// or non-numeric line throws and is reported as false instead of aborting the
				// load.
				String sResidue = sLine.substring(5, 10).trim();
				String sACC = sLine.substring(35, 38).trim();
				char iAmino = sLine.charAt(13);

				jDSSPData iNewData = new jDSSPData();
				iNewData.iACC = Integer.parseInt(sACC);
				iNewData.iResidue = Integer.parseInt(sResidue);
				// Relative value is ACC over the table value for the one-letter code, e.g. ACC 53
				// on 'A' gives 53 / 106 = 0.5. A letter absent from the table makes the lookup
				// null, the unboxing throws, and the line is dropped by returning false.
				iNewData.dASA = iNewData.iACC / iASAMap.get(iAmino);
				iNewData.sResidue = iAmino;

				sDSSPBuffer.put(iNewData.iResidue, iNewData);
			} catch (Exception sIgnore) {
				bResult = false;
			}

			return bResult;
		}

	}

	private HashMap<String, jDSSPChain> iDSSPChainList = new HashMap<>();
	private final static int iDownloadTries = 5; // Number of tries to download a file

	private ArrayList<String> sPDBBuffer = new ArrayList<>();
	private ArrayList<String> sChainIDList = new ArrayList<>();
	private jPDBSStructure iSStructure = null;
	private String sID;

	public jDSSPParser(String sID) throws Exception {
		this(sID, false);
	}

	public jDSSPParser(String sID, boolean bAdvanced) throws Exception {
		this.sID = sID.toUpperCase();

		// Tries a predefined number of times to load the DSSP File
		int iCounter = 0;
		BufferedReader buffer = null;

		// The counter only advances when a download fails; a download that succeeds but is still
		// not readable from the cache loops again without counting.
		while (iCounter < iDownloadTries) {
			buffer = JPDBCacheManager.getInstance().getFile(sID + ".dssp");
			if (buffer == null) {
				String sFTPPath = "ftp://ftp.ebi.ac.uk/pub/databases/dssp/" + sID.toLowerCase() + ".dssp.gz";
				String sFileName = sID + ".dssp";

				// Unable to get the file, tries to download
				if (!JPDBCacheManager.getInstance().downloadToCache(sFTPPath, sFileName)) {
					iCounter++;

					Thread.sleep(500); // Milliseconds
				}
			} else { // We've obtained the DSSP File
				break;
			}
		}

		if (buffer == null) {
			throw new Exception(sID + ": Unable to download DSSP file!");
		}

		try {
			loadDSSP(buffer, bAdvanced);
		} finally {
			buffer.close();
		}
	}

	private void loadDSSP(BufferedReader iBuffer, boolean bAdvanced) throws Exception {
		if (iBuffer == null) {
			return;
		}

		int iLastResiduePos = -1;
		char iLastAmino = ' ';
		char iLastStructure = ' ';

		char iStructureAminoStart = ' ';
		int iStructureResidueStart = -1;

		String sLine;
		String sLastChain = "";
		boolean bStructure = false;

		while ((sLine = iBuffer.readLine()) != null) {
			// Every line, header included, is kept so export can write the file back unchanged.
			sPDBBuffer.add(sLine);

			// Data rows start only after the "#  RESIDUE" header line; everything before it is
			// skipped.
			if (sLine.indexOf("#  RESIDUE") != -1) {
				bStructure = true;
				continue;
			} else if (!bStructure) {
				continue;
			}

			String sResidue = sLine.substring(5, 10).trim();
			String sChain = sLine.substring(10, 12).trim();
			char iStructureCode = sLine.charAt(16);
			char iAmino = sLine.charAt(13);

			// A break marker ends a chain: its open run is added and the next data row starts a
			// new run, so no segment spans two chains.
			if (iAmino == '!') {
				addStructure(iLastStructure, iStructureResidueStart, iLastResiduePos, iStructureAminoStart, iLastAmino, sLastChain);
				iLastResiduePos = -1;
				continue;
			}

			// Adds the current ChainID to the chain ID list considering it is not already in it
			if (!sChainIDList.contains(sChain)) {
				sChainIDList.add(sChain);
			}

			int iResidue = Integer.parseInt(sResidue);

			// The first data row seeds the run state so no segment is emitted before a change in
			// structure code.
			if (iLastResiduePos == -1) {
				iLastStructure = iStructureCode;
				iLastResiduePos = iResidue;
				iLastAmino = iAmino;
				iStructureAminoStart = iAmino;
				iStructureResidueStart = iResidue;
			}

			if (bAdvanced) {
				jDSSPChain iDSSPChain = iDSSPChainList.get(sChain);

				if (iDSSPChain == null) {
					iDSSPChain = new jDSSPChain();
					iDSSPChainList.put(sChain, iDSSPChain);
				}

				iDSSPChain.append(sLine);
			}

			// A segment is closed when the code changes.
			if (iLastStructure != iStructureCode) {
				addStructure(iLastStructure, iStructureResidueStart, iLastResiduePos, iStructureAminoStart, iLastAmino, sChain);
				iStructureResidueStart = iResidue;
				iStructureAminoStart = iAmino;
			}

			iLastStructure = iStructureCode;
			iLastResiduePos = iResidue;
			iLastAmino = iAmino;
			sLastChain = sChain;
		}

		// The run still open at the end of the file ends the last chain.
		addStructure(iLastStructure, iStructureResidueStart, iLastResiduePos, iStructureAminoStart, iLastAmino, sLastChain);
	}

	private void addStructure(char iLastStructure, int iStructureResidueStart, int iLastResiduePos, char iStructureAminoStart, char iLastAmino, String sChain) {
		// No run is open before the first data row or right after a break marker.
		if (iLastResiduePos == -1) {
			return;
		}

		switch (iLastStructure) {
			case 'H': // Helix
			case 'B': // Isolated beta bridge
			case 'E': // Extended
			case 'G': // Helix (type 3)
			case 'I': // Helix (type 5)
			case 'S': // Bend
			case 'T': // Turn
				break;
			default:
				// Any code outside this set, including blank, is stored as coil.
				iLastStructure = 'C'; // Coil
		}

		jPDBSStructure.iStructure iNewStructure = new jPDBSStructure.iStructure(jPDBSStructure.eStructureType.getStructureByChar(iLastStructure));
		iNewStructure.iAAStart = iStructureResidueStart;
		iNewStructure.iAAStop = iLastResiduePos;
		iNewStructure.sAAStart = JPDBUtility.getAAName(iStructureAminoStart);
		iNewStructure.sAAStop = JPDBUtility.getAAName(iLastAmino);
		iNewStructure.sChainID = sChain;

		if (iSStructure == null) {
			iSStructure = new jPDBSStructure();
		}

		iSStructure.add(iNewStructure);
	}

	/**
	 * Get the list of Chain ID found in the current protein.
	 * @return Array of Chain ID.
	 */
	public String[] getChainList() {
		String[] sResult = new String[sChainIDList.size()];

		sResult = sChainIDList.toArray(sResult);
		return sResult;
	}

	/**
	 * Get the relative accessible surface area for a chain ID and residue specified.
	 * @param sChain Chain ID.
	 * @param iResidue Residue position.
	 * @return Accessibility of the residue divided by its amino acid volume.
	 * @throws Exception If the chain ID or residue parameter is invalid.
	 */
	public double getResidueASA(String sChain, int iResidue) throws Exception {
		jDSSPChain iChain = iDSSPChainList.get(sChain);
		if (iChain == null) {
			throw new Exception("Invalid chain or data not parsed.");
		}

		jDSSPData iData = iChain.sDSSPBuffer.get(iResidue);
		if (iData == null) {
			throw new Exception("Unidentified residue!");
		}
		return iData.dASA;
	}
    
	public char getResidue(String sChain, int iResidue) throws Exception {
		jDSSPChain iChain = iDSSPChainList.get(sChain);
		if (iChain == null) {
			throw new Exception("Invalid chain or data not parsed.");
		}

		jDSSPData iData = iChain.sDSSPBuffer.get(iResidue);
		if (iData == null) {
			throw new Exception("Unidentified residue!");
		}
		return iData.sResidue;
	}

	public boolean export(String sPath) {
		return export(sPath, false);
	}

	public boolean export(String sPath, boolean bAppend) {
		boolean bResult = true;
		BufferedWriter iBuffer = null;

		try {
			iBuffer = new BufferedWriter(new FileWriter(sPath, bAppend));

			// Writes back every line read, header included.
			for (int i = 0; i < sPDBBuffer.size(); i++) {
				iBuffer.write(sPDBBuffer.get(i));
				iBuffer.newLine();
			}
		} catch (Exception sIgnore) {
			bResult = false;
		} finally {
			try {
				if (iBuffer != null) {
					iBuffer.flush();
					iBuffer.close();
				}
			} catch (Exception sIgnore) {
				bResult = false;
			}
		}

		return bResult;
	}
    
	public jPDBSStructure getStructure() {
		return iSStructure;
	}

	public String getID() {
		return sID;
	}

}
