/*
 * Loads a PDB file, either from a local file or from a cache filled by FTP downloads, keeping
 * every line and passing ATOM/HETATM/TER/MODEL/ENDMDL/END records to jPDBAtom and HELIX/SHEET
 * records to jPDBSStructure. After reading, secondary structure comes from DSSP or from filling
 * gaps between structures with coil segments, and checkPDB then validates structure spacing and
 * sheets. Afterwards the parser exports either its raw lines or the atom records of a single
 * structure, skipping or rejecting residues that jPDBError flags as severe or alternate-location.
 */
package parser;

import engine.jTaskLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import beltenix.JBeltenix;

public class jPDBParser { 

	private String sID;

	private String sExportPath;

	/**
	 * Largest allowed distance, in residues, between one structure's stop and the next one's start
	 * in checkPDB.
	 */
	private static final int iOverlapThreshold = 2;

	/**
	 * Counts failed downloads only; a successful download retries the cache without using up a
	 * try.
	 */
	private static final int iDownloadTries = 5;

	private static final String sFtpRcsbURL = "ftp://ftp.ebi.ac.uk/pub/databases/pdb/data/structures/divided/pdb/";

	/**
	 * Every line read, in order, including records that are not parsed; export(String, boolean)
	 * writes these back.
	 */
	private ArrayList<String> sPDBBuffer = new ArrayList<String>();

	/**
	 * Chain IDs in the order they first appear in ATOM, TER or HETATM records.
	 */
	private ArrayList<String> sChainIDList = new ArrayList<String>();
	
	private String sMasterBuffer = "";

	private final boolean bUseDSSP;

	protected final jPDBError iPDBError;
	protected final jPDBAtom iPDBAtom;
	
	/**
	 * Stays null until a HELIX or SHEET line is parsed, DSSP supplies a structure, or
	 * fillStructures creates one.
	 */
	private jPDBSStructure iSStructure = null;

	public jPDBParser(String sID, String sExportPath, boolean bUseDSSP)
			throws Exception {

		this.sID = sID;
		this.sExportPath = sExportPath;
		this.bUseDSSP = bUseDSSP;
		this.iPDBError = new jPDBError(this);
		this.iPDBAtom = new jPDBAtom(this);	

		int iCounter = 0;
		BufferedReader buffer = null;

		while (iCounter < iDownloadTries) {

			buffer = JPDBCacheManager.getInstance().getFile(sID + ".pdb");
			if (buffer != null) {
				break;
			}
			// The directory is taken from the second and third ID characters, lowercased; e.g.
			// "1ABC" gives ".../ab/pdb1abc.ent.gz".
			String sFTPPath = sFtpRcsbURL
					+ sID.substring(1, 3).toLowerCase() + "/pdb"
					+ sID.toLowerCase() + ".ent.gz";
			String sFileName = sID + ".pdb";
			if (JPDBCacheManager.getInstance().downloadToCache(sFTPPath,
					sFileName)) {
				continue;
			}
			iCounter++;
			// Waits half a second after a failed download before the next try.
			Thread.sleep(500);

		}

		// Reached after iDownloadTries failed downloads without a cached file.
		if (buffer == null) {
			throw new Exception(sID + ": Unable to retrieve PDB file!");
		}

		try {

			// The reader is closed in finally whether loading succeeds or throws.
			loadPDB(buffer);
			
		} catch (Exception e) {
			throw e;
		} finally {
			buffer.close();
		}
	}

	public jPDBParser(File input, String sExportPath, boolean bUseDSSP)
			throws Exception {

		this.sID = "";
		this.sExportPath = sExportPath;
		this.bUseDSSP = bUseDSSP;
		this.iPDBError = new jPDBError(this);
		this.iPDBAtom = new jPDBAtom(this);

		BufferedReader buffer = null;

		try {
			buffer = new BufferedReader(new FileReader(input));
			loadPDB(buffer);
		} catch (Exception e) {
			throw e;
		} finally {
			if (buffer != null) {
				buffer.close();
			}
		}
	}

	public jPDBAtom getAtomData() {
		return iPDBAtom;
	}

	public String getID() {
		return sID;
	}

	public int getModelNumber() {
		return iPDBAtom.getModelNumber();
	}
	
	/**
	 * Returns a fresh array in first-seen order; empty if no ATOM, TER or HETATM line carried a
	 * chain.
	 */
	public String[] getChainList() {
		String[] sResult = new String[sChainIDList.size()];
		return sChainIDList.toArray(sResult);
	}

	public jPDBSStructure getStructure() {
		return iSStructure;
	}
	
	private void loadPDB(BufferedReader iBuffer) throws Exception {

		if (iBuffer == null) {
			return;
		}

		try {
			String sLine;
			while ((sLine = iBuffer.readLine()) != null) {
				
				int iLineSize = sLine.length();
				
				// Stored before any parsing, so even lines that fail later are kept for export.
				sPDBBuffer.add(sLine);

				// The record name is at most the first six columns, trimmed; shorter lines such as
				// "END" are taken whole.
				String sColumn = sLine.substring(0, Math.min(6, iLineSize)).trim();
			
				jPDBSStructure.iStructure iStructure = null;
				if(sColumn.startsWith("HELIX")) {
					iStructure = jPDBSStructure.parseHelix(sLine);
				} else if(sColumn.startsWith("SHEET")) {
					iStructure = jPDBSStructure.parseStrand(sLine);
				} else if (sColumn.startsWith("ATOM") || sColumn.startsWith("TER") || sColumn.startsWith("HETATM")) {
					// Column 22 holds the chain; a blank column yields " ", which is not empty and
					// is recorded as a chain.
					String sChain = iLineSize > 22 ? sLine.substring(21, 22) : "";
					if (sChain != null && !sChain.isEmpty() && !sChainIDList.contains(sChain)) {
						sChainIDList.add(sChain);
					}
					iPDBAtom.append(sLine);			
				} else if (sColumn.startsWith("HEADER")) {
					// HEADER lines may lose their trailing spaces, so the ID columns 62-66 are cut to the line.
					sID = sLine.substring(Math.min(61, iLineSize), Math.min(67, iLineSize)).trim();
				} else if (sColumn.startsWith("REMARK")) { 		
					// REMARK lines are not parsed
				} else if (sColumn.startsWith("MODEL")) {
					iPDBAtom.append(sLine); //should we do that?
				} else if (sColumn.startsWith("ENDMDL")) {
					iPDBAtom.append(sLine);
				} else if (sColumn.startsWith("MASTER")) {
					sMasterBuffer = sLine;
				} else if (sColumn.startsWith("END")) {
					iPDBAtom.append(sLine);					
				} 
				// A HELIX or SHEET record without a chain ID aborts the load with a plain
				// Exception.
				if(iStructure != null) {
					String sChainID = iStructure.sChainID;
					if (sChainID == null || sChainID.isEmpty()) {
						throw new Exception("Invalid chain ID!");
					}
					if (iSStructure == null) {
						iSStructure = new jPDBSStructure();
					}
					iSStructure.add(iStructure);	
				}
			}

			jDSSPParser iDSSPParser = null;

			try {
				if (bUseDSSP) {
					iDSSPParser = new jDSSPParser(sID);
				}
			} catch (Exception e) {				
				throw new Exception(sID + ": Unable to open DSSP file!");
			}

			// With DSSP the HELIX/SHEET data collected above is replaced entirely; otherwise coil
			// segments are added to it.
			if (iDSSPParser != null && bUseDSSP) {

				iSStructure = iDSSPParser.getStructure();

			} else {
				
				fillStructures();

			}
			checkPDB();

		} catch (JPDBException ex) {
			final String sPDBDir = sExportPath + "//" + "PDBError";
			JBeltenix.createDirectory(sPDBDir);
			export(sPDBDir + File.separator + sID + ".pdb");
			jTaskLog.getInstance().addLog(ex, jTaskLog.logEvent.iLogSevere);
		}
	}

	/**
	 * For each chain, walks its structures in iterator order and compares each start with the
	 * previous stop; a failing chain is logged and the next chain is still checked.
	 */
	private void checkPDB() throws Exception {

		String[] sChainList = this.getChainList();
		for (int j = 0; j < sChainList.length; j++) {
			try {
				int iAtomStop = -1;
				int iCount = 0;
				String sChainKey = sChainList[j];
	
				Iterator<jPDBSStructure.iStructure> iterator;
				try {
					iterator = iSStructure.iterator(sChainKey);
				} catch (Exception e) {
					// A chain without a structure list is skipped.
					iterator = null;
				}
				if(iterator != null) {
					while (iterator.hasNext()) {
						jPDBSStructure.iStructure iCurrent = iterator.next();
						if (iAtomStop == -1) {
							iAtomStop = iCurrent.iAAStop;
							iCount++;
							continue;
						}
						int iAtomStart = iCurrent.iAAStart;
						// Throws when a structure starts more than iOverlapThreshold residues
						// after the previous stop, e.g. stop 10 and start 13 gives -3 < -2; stop
						// 10 and start 12 passes.
						if (iAtomStop - iAtomStart < -iOverlapThreshold) {
							throw new JPDBException(sID + ": Structure overlap! (chain " + sChainKey + ", structure " + iCount + ")",
									jTaskLog.logEvent.iLogSevere);
						}
						iAtomStop = iCurrent.iAAStop;
						iCount++;					
					}
				}
			} catch (JPDBException e) {
				jTaskLog.getInstance().addLog(e, jTaskLog.logEvent.iLogSevere);
			}
		}		
		
		// check that no strand is missing in any sheet
		Iterator<jPDBSStructure.iSheetStructure> iterator = iSStructure.SheetIterator();
		while(iterator.hasNext()) {
			jPDBSStructure.iSheetStructure iCurrent = iterator.next();
			if(iCurrent == null) {
				continue;
			}
			int iSize = iCurrent.size();
			for(int i=0; i < iSize; i++) {
				// A null slot means a strand in the sheet was never filled; this throws a plain
				// Exception, so it escapes loadPDB's handler.
				if(iCurrent.get(i) == null) {					
					throw new Exception(sID + ": Invalid or missing strand in sheet " + iCurrent.sSheetID + " (" + i + "/" + iSize + ")");
				}
			}
		}
	}

	/**
	 * For each chain, inserts Coil structures into the sorted list so every residue from the
	 * chain's first to last atom residue belongs to some structure.
	 */
	private void fillStructures() throws Exception {
		
		if (iSStructure == null) {
			iSStructure = new jPDBSStructure();
		}
		// Sorting comes first because the gap search below assumes neighbouring list entries are
		// in residue order.
		iSStructure.sort();

		String[] sChainList = this.getChainList();
		
		for (String sChainID : sChainList) {
			
			ArrayList<jPDBSStructure.iStructure> iStructureList = iSStructure.iStructureChainList.get(sChainID);
			if (iStructureList == null) {
				iStructureList = new ArrayList<>();
				iSStructure.iStructureChainList.put(sChainID, iStructureList);
			}

			int iModelNumber = iPDBAtom.getModelNumber();
			jPDBAtom.jAtomChain iAtomData = iPDBAtom.getAtomChain(sChainID, iModelNumber);
			if (iAtomData == null) {
				continue;
			}

			int iFirstAA = iAtomData.iAAStart;
			// Number of residues from first to last, inclusive; e.g. residues 1 to 10 give 10.
			int iAtomSize = 1 + iAtomData.iAAStop - iAtomData.iAAStart;

			int index = iStructureList.size();
			int iAAStart = iFirstAA - 1;
			// Starts as the chain's last residue, so the first gap after the final structure is
			// closed at last + 1.
			int iAAStop = iAAStart + iAtomSize;
			// fill the gaps between structures with coil segments
			while (index >= 0) {
				
				// Works from the end of the list backwards, looking at the gap between the entry
				// before index and the entry at index.
				jPDBSStructure.iStructure iStruct1 = index < iStructureList.size() ? iStructureList.get(index) : null;
				jPDBSStructure.iStructure iStruct2 = index > 0 ? iStructureList.get(index - 1) : null;
		
				iAAStart = iStruct2 != null ? iStruct2.iAAStop : iFirstAA - 1;
				// Missing neighbours stand in as first - 1 and last + 1; e.g. chain 1..10 with a
				// helix 3..5 gives coils 6..10 and then 1..2.
				iAAStop = iStruct1 != null ? iStruct1.iAAStart : iAAStop + 1;

				if (iAAStop - iAAStart > 1) {					
					jPDBSStructure.iStructure iNewStructure = new jPDBSStructure.iStructure(jPDBSStructure.eStructureType.Coil);
					iNewStructure.iAAStart = iAAStart + 1;
					iNewStructure.iAAStop = iAAStop - 1;
					iNewStructure.sChainID = sChainID;
					// After an insert, index is not decremented, so the new coil is checked
					// against its predecessor; the test then fails and the loop moves on.
					iStructureList.add(index, iNewStructure);
				} else {
					index--;
				}
			}
		}
	}

	public boolean export(String sPath) {
		return export(sPath, false);
	}
	
	/**
	 * True if any residue between the structure's start and stop, inclusive, has the
	 * alternate-location error code.
	 */
	public boolean isAlternativeLocation(jStructure iStruct, int iModel) {
		if(iStruct == null) {
			return false;
		}
		String sChainModel = iStruct.sChainID + ":" + iModel;
		for (int i = iStruct.iAAStart; i <= iStruct.iAAStop; i++) {
			if (iPDBError.getErrorCode(sChainModel, i) == jPDBError.iErrorAltLoc) {
				return true;
			}
		}
		return false;		 
	}
	
	/**
	 * Writes the structure's atom lines, optionally filtered by the bitmask, to one file per
	 * alternate location; on any failure it logs, returns false and deletes the file being
	 * written.
	 */
	public boolean export(String sPath, jStructure iStruct, int iModel, boolean bAppend, jPDBAtom.jAtomBitmask iBitmask) {
		
		if(iStruct == null) {
			return false;
		}
		
		String sNewPath = sPath;
		
		boolean bResult = true;
		BufferedWriter iBuffer = null;
		try {			
			String sChainModel = iStruct.sChainID + ":" + iModel;
			String sCurrentAltLoc = "";
			// Alternate locations seen but not yet written, and those already written; atoms
			// without an alternate location go into every file.
			ArrayList<String> iAltLocList = new ArrayList<String>();
			ArrayList<String> iAltLocDone = new ArrayList<String>();
			// write one file per alternate location
			while(true) {
				Iterator<jPDBAtom.jAtomItem> iterator = iPDBAtom.atomIterator(iStruct, iModel);
				if (iterator != null && iterator.hasNext()) {				
					// The file name uses sCurrentAltLoc as it stands before the pass, which is
					// empty on the first pass even when that pass ends up writing location A.
					sNewPath = JPDBUtility.AppendToPath(sPath, sCurrentAltLoc);
					iBuffer = new BufferedWriter(new FileWriter(sNewPath, bAppend));
					if(iStruct.sHeader != null && !iStruct.sHeader.isEmpty()) {
						iBuffer.write(iStruct.sHeader);
						iBuffer.newLine();
					}
					while (iterator.hasNext()) {
						jPDBAtom.jAtomItem iItem = iterator.next();
						final String sLine = iItem.getBuffer();
						// Lines shorter than 70 characters are skipped, so they cannot trigger an
						// error lookup.
						if (sLine.length() < 70) {
							continue;
						}
				        final String sAtomName = sLine.substring(12, 16);
				        final String sResidue = sLine.substring(23, 26).trim();
				        final String sAltLoc = sLine.substring(16, 17).trim();
				        // Residue number from columns 24-26; a non-numeric value ends the export
				        // as a failure.
				        int iResidue = Integer.parseInt(sResidue);
				        // The first alternate location met becomes the one for this pass; any
				        // other is queued once and its atom left for a later pass.
				        if(!sAltLoc.isEmpty()) {
				        	if(sCurrentAltLoc.isEmpty() || sCurrentAltLoc.equals(sAltLoc)) {
					        	 sCurrentAltLoc = sAltLoc;
					         } 
					         else {
					        	 if(!iAltLocDone.contains(sAltLoc) && !iAltLocList.contains(sAltLoc)) {
					        		 iAltLocList.add(sAltLoc);
					        	 }
					        	 continue;
					         }
				        }
				        // A severe residue aborts the whole export with a JPDBException.
				        int iPDBLog = iPDBError.getErrorCode(sChainModel, iResidue);
				        switch(iPDBLog) {
				        case jPDBError.iErrorSevere: throw new JPDBException(sID + ": Found severe error at position: " + iResidue
								, jTaskLog.logEvent.iLogSevere); 
				        default:
				        	if(iBitmask != null && !iBitmask.isEnable(sAtomName)) {
								continue;
							}
				        	iBuffer.write(sLine);
							iBuffer.newLine();
				        	break;
				        }			
					}
					iBuffer.flush();
					iBuffer.close();
					iBuffer = null;
					if(!sCurrentAltLoc.isEmpty()) {
						iAltLocDone.add(sCurrentAltLoc);
					}
					if(iAltLocList.isEmpty()) {
						break;
					}				
					// Takes the next queued alternate location and re-reads all atoms for the next
					// file.
					sCurrentAltLoc = iAltLocList.remove(0);

				} else {
					throw new  Exception(sID + ": Something went wrong with atom data!");
				}
			}
		} catch (JPDBException ex) {
			bResult = false;
			jTaskLog.getInstance().addLog(ex, ex.getEvent());
		} catch (Exception e) {			
			bResult = false;
			jTaskLog.getInstance().addLog(e, jTaskLog.logEvent.iLogSevere);
		} finally {
			try {
				if (iBuffer != null) {
					iBuffer.flush();
					iBuffer.close();
				}
			} catch (Exception ex) {}
			// Only the file of the current pass is deleted; files from earlier alternate-location
			// passes stay.
			if(bResult == false) {
				File f = new File(sNewPath);
				f.delete();
			}
		}
		return bResult;

	}

	/**
	 * False when there are no atoms, a residue number cannot be parsed, or any residue is flagged
	 * severe or alternate-location.
	 */
	public boolean isValidStructure(jStructure iStructure, int iModel) {
		boolean bResult = true;
		try {
			Iterator<jPDBAtom.jAtomItem> iterator = iPDBAtom
					.atomIterator(iStructure, iModel);
			if (iterator != null && iterator.hasNext()) {
				String sChainModel = iStructure.sChainID + ":" + iModel;
				while (iterator.hasNext()) {
					jPDBAtom.jAtomItem iItem = iterator.next();
					final String sLine = iItem.getBuffer();
					if (sLine.length() < 70) {
						continue;
					}
			        String sResidue = sLine.substring(23, 26).trim();
			        int iResidue = Integer.parseInt(sResidue);
			        int iPDBLog = iPDBError.getErrorCode(sChainModel, iResidue);
			        switch(iPDBLog) {
			        case jPDBError.iErrorSevere:
			        	throw new Exception(sID + ": Found severe error at position: " + iResidue); 
			        case jPDBError.iErrorAltLoc:
			        	throw new Exception(sID + ": Found alternate location at position: " + iResidue); 
			        default:
			        	continue;
			        }					
				}
			} else {
				throw new Exception(sID
						+ ": Something went wrong with atom data!");
			}
		} catch (Exception e) {
			bResult = false;
		}
		return bResult;
	}

	/**
	 * Writes back every stored input line, including records that were not parsed.
	 */
	public boolean export(String sPath, boolean bAppend) {
		boolean bResult = true;
		BufferedWriter iBuffer = null;
		try {
			iBuffer = new BufferedWriter(new FileWriter(sPath, bAppend));
			for (int i = 0; i < sPDBBuffer.size(); i++) {
				iBuffer.write(sPDBBuffer.get(i));
				iBuffer.newLine();
			}
		} catch (IOException e) {
			bResult = false;
		} finally {
			try {
				if (iBuffer != null) {
					iBuffer.flush();
					iBuffer.close();
				}
			} catch (IOException ex) {
				bResult = false;
			}
		}
		return bResult;
	}

}
