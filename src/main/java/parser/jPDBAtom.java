package parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class jPDBAtom {

	private final jPDBParser iPDB;
	private HashMap<String, jAtomChain> iAtomChainList = new HashMap<>();
	private int iModelCounter = 1;
	private jAtomChain iCurrentItem = null;
	private String sPreviousLine = "";
    
	public jPDBAtom(jPDBParser iPDB) {
		this.iPDB = iPDB;
	}
    
	public boolean append(String sLine) throws Exception {
		int iLineSize = sLine.length();
		String sColumn = sLine.substring(0, Math.min(6, iLineSize)).trim();
		String sAtom = (iLineSize > 11) ? sLine.substring(6, 11).trim() : "";
		String sChain = (iLineSize > 22) ? sLine.substring(21, 22) : "";
		String sResidue = (iLineSize > 26) ? sLine.substring(22, 26).trim() : "";

		try {
			if (sColumn.startsWith("ATOM") || sColumn.startsWith("HETATM")) {
				// Starts a new model
				if (!sPreviousLine.isEmpty() && (sPreviousLine.startsWith("ENDMDL") || sPreviousLine.startsWith("END"))) {
					iModelCounter++;
				}

				// The -1 check never triggers from shown code since MODEL rejects values of 0 or
				// less.
				int iCurrentModel = (iModelCounter == -1) ? 1 : iModelCounter;
				// Chains are keyed per model, e.g. chain "A" in model 2 is "A:2".
				String sChainModel = sChain + ":" + iCurrentModel;
				int iCurrentResidue = Integer.parseInt(sResidue);
				jAtomChain iAtomChain = iAtomChainList.get(sChainModel);

				if (iAtomChain == null) {
					iAtomChain = new jAtomChain();

					iAtomChain.sChainID = sChain;
					iAtomChain.iAtomStart = Integer.parseInt(sAtom);
					iAtomChain.iAAStart = iCurrentResidue;

					iAtomChainList.put(sChainModel, iAtomChain);
				}

				iCurrentItem = iAtomChain;

				// Reads the altloc (Alternate location indicator) column and adds a pdb warning if this field has a value
				String sAltLoc = sLine.substring(16, 17).trim();
				if (!sAltLoc.isEmpty()) {
					int iResidue = Integer.parseInt(sResidue);
					int iAtom = Integer.parseInt(sAtom);
					// The alternate-location code is recorded for any atom with a location letter.
					iPDB.iPDBError.add(sChainModel, iResidue, iAtom, jPDBError.iErrorAltLoc);
				}

				iAtomChain.iAAStop = iCurrentResidue;
				iAtomChain.sAtomBuffer.add(new jAtomItem(sLine));

				// If the current residue hasn't been registered before
				if (iAtomChain.iAtomIndex.get(iCurrentResidue) == null) {
					String sResidueName = sLine.substring(17, 20).trim();

					// Adds a register to the residue index with the current residue and atom index
					iAtomChain.iResidueIndex.put(iCurrentResidue, sResidueName);
					iAtomChain.iAtomIndex.put(iCurrentResidue, iAtomChain.sAtomBuffer.size() - 1);
				}
			} else if (sColumn.startsWith("TER")) {
				if (iCurrentItem == null) {
					throw new Exception("Invalid atom data order!");
				} else if (!sChain.isEmpty() && !iCurrentItem.sChainID.equals(sChain)) {
					throw new Exception("Invalid atom data!");
				}

				try {
					// TER lines lacking numbers leave the previous stop values.
					iCurrentItem.iAtomStop = Integer.parseInt(sAtom);
					iCurrentItem.iAAStop = Integer.parseInt(sResidue);
				} catch (Exception sIgnore) {}

				iCurrentItem = null;
			} else if (sColumn.startsWith("MODEL")) {
				String sModelIndex = sLine.substring(6, Math.min(14, iLineSize)).trim();

				iModelCounter = Integer.parseInt(sModelIndex);
				if (iModelCounter <= 0) {
					throw new Exception(iPDB.getID() + ": Invalid model number in '" + sLine + "'");
				}
			} else if (sColumn.startsWith("ENDMDL") || sColumn.startsWith("END")) {
			}
		} catch (NumberFormatException sException) {
			// Only number errors get the ID-tagged message; other exceptions pass through
			// unchanged.
			throw new Exception(iPDB.getID() + ": Invalid number format in " + sColumn + ": '" + sLine + "'");
		} finally {
			sPreviousLine = sLine;
		}

		return true;
	}

	/**
	 * Get the parent PDB Parser object.
	 * @return Parent PDB.
	 */
	public jPDBParser getPDB() {
		return iPDB;
	}

	/**
	 * Get the list of chain and model keys ("chain:model") in the current protein.
	 * @return Array of keys, null if there are none.
	 */
	public String[] getChainList() {
		int iSize = iAtomChainList.size();
		if (iSize == 0) { // No chain found
			return null;
		}

		int iCount = 0;
		String[] iResult = new String[iSize];

		// Order follows HashMap iteration, not file order.
		for (String key : iAtomChainList.keySet()) {
			iResult[iCount] = key;
			iCount++;
		}

		return iResult;
	}

	public jAtomChain getAtomChain(String sChain, int iModel) {
		String sModelChain = sChain + ":" + iModel;
		return iAtomChainList.get(sModelChain);
	}

	public int getModelNumber() {
		return (iModelCounter == -1) ? 1 : iModelCounter;
	}

	/**
	 * Creates a new atom iterator for the chain and residue range of the structure.
	 * @param iStructure Structure giving the chain and residue range to iterate.
	 * @param iModel Model number.
	 * @return The iterator pointing to the start position of the structure.
	 * @throws Exception If the chain, model or position is invalid.
	 */
	public Iterator atomIterator(jStructure iStructure, int iModel) throws Exception {
		return new AtomIterator(iStructure, iModel);
	}

	/**
	 * Creates a new atom iterator for the chain specified in the parameter.
	 * @param sChain Chain to iterate.
	 * @param iAAStart First atom AA position in the chain (The first to be iterated).
	 * @param iAAStop Last atom AA position in the chain (The last to be iterated).
	 * @return The iterator pointing to the start position passed in the parameter.
	 * @throws Exception If the chain or position is invalid.
	 */
	public Iterator atomIterator(String sChain, int iAAStart, int iAAStop) throws Exception {
		return new AtomIterator(sChain, 1, iAAStart, iAAStop);
	}

	public Iterator atomIterator(String sChain, int iModel, int iAAStart, int iAAStop) throws Exception {
		return new AtomIterator(sChain, iModel, iAAStart, iAAStop);
	}

	public class jAtomChain {

		protected int iAtomStart = -1;
		protected int iAtomStop = -1;
		protected int iAAStart = -1;
		protected int iAAStop = -1;
		protected String sChainID;
		protected ArrayList<jAtomItem> sAtomBuffer;
		protected HashMap<Integer, Integer> iAtomIndex;
		protected HashMap<Integer, String> iResidueIndex;

		public jAtomChain() {
			this.sAtomBuffer = new ArrayList<>();
			this.iAtomIndex = new HashMap<>();
			this.iResidueIndex = new HashMap<>();
		}

		/**
		 * Get the first index (In {@link #sAtomBuffer}) of an specific residue position.
		 * @param iResidue Residue position.
		 * @return Starting index if exists, -1 otherwise.
		 */
		public int getFirstResidueAtomIndex(int iResidue) {
			try {
				// A missing residue makes unboxing null throw, which is mapped to -1.
				return iAtomIndex.get(iResidue);
			} catch (Exception sIgnore) {
				return -1;
			}
		}

		/**
		 * Get the last index of an specific residue position.
		 * @param iResidue Residue position.
		 * @return Index before the next residue's first atom if that residue exists, else the residue's last atom, or the last atom index of the chain if the residue is missing too.
		 */
		public int getLastResidueAtomIndex(int iResidue) {
			int iResult;

			try {
				iResult = iAtomIndex.get(iResidue + 1);
				iResult--;
			} catch (Exception sIgnore) {
				// No residue+1, e.g. after a numbering gap: the residue ends where another residue starts
				iResult = getFirstResidueAtomIndex(iResidue);
				if (iResult == -1) {
					iResult = sAtomBuffer.size() - 1;
				}
				while ((iResult + 1 < sAtomBuffer.size()) && (sAtomBuffer.get(iResult + 1).getResidue() == iResidue)) {
					iResult++;
				}
			}

			return iResult;
		}

		public int getAAStart() {
			return iAAStart;
		}

		public int getAAStop() {
			return iAAStop;
		}

		public String getSequence() {
			String sSequence = "";

			// Missing positions between start and stop appear as '-', so the string length is stop
			// - start + 1.
			for (int i = iAAStart; i <= iAAStop; i++) {
				char iCharacter = '-';
				if (iResidueIndex.containsKey(i)) { // If the index is available then gets the aminoacid code
					iCharacter = JPDBUtility.getAACode(iResidueIndex.get(i));
				}

				sSequence += iCharacter;
			}

			return sSequence;
		}

		public String getResidue(jAtomItem iItem) {
			if (iItem == null) {
				return "";
			}

			int index = iItem.getResidue();
			return iResidueIndex.get(index);
		}

	}

	public class jAtomItem {

		private boolean bParsed = false;
		private final String sBuffer;
		private float[] fValues = new float[3];
		public String sAtom;
		private int iResidue;

		public jAtomItem(String sBuffer) {
			this.sBuffer = sBuffer;
		}

		/**
		 * Coordinates sit in three 8-wide columns from 30: x 30-38, y 38-46, z 46-54. Blank fields
		 * keep 0.
		 */
		private void parse(String sLine) {
			// Atom name columns
			sAtom = sLine.substring(12, 16);

			try {
				for (int i = 0; i < 3; i++) {
					String sValue = sLine.substring(30 + i * 8, 38 + i * 8).trim();
					if (!sValue.isEmpty()) {
						fValues[i] = Float.parseFloat(sValue);
					}
				}

				String sResidue = sLine.substring(22, 26).trim();
				iResidue = Integer.parseInt(sResidue);
			} catch (Exception sException) {
				// On failure bParsed stays false, so every later getter parses the line again.
				bParsed = false;
				return;
			}

			bParsed = true;
		}

		/**
		 * Get the atom name for this specific item.
		 * @return Atom name.
		 */
		public String getAtom() {
			if (!bParsed) {
				parse(sBuffer);
			}

			return sAtom;
		}

		/**
		 * Get the float value for a specific index.
		 * @param iValue Index of the value. (i.e. iValue = 0 then returns the X)
		 * @return Float value.
		 */
		public float getValue(int iValue) {
			if (!bParsed) {
				parse(sBuffer);
			}

			return fValues[iValue];
		}

		public int getResidue() {
			if (!bParsed) {
				parse(sBuffer);
			}

			return iResidue;
		}

		public String getBuffer() {
			return sBuffer;
		}

	}

	public static class jAtomBitmask {

		public static enum jAtom {

			iAtomN(1, " N  "),	// Amino backbone
			iAtomCA(1 << 1, " CA "),	// Amino backbone
			iAtomC(1 << 2, " C  "),	// Amino backbone
			iAtomO(1 << 3, " O  "),	// Amino backbone
			iAtomCB(1 << 4, " CB "),	// Aminoacids
			iAtomOXT(1 << 5, " OXT"),
			iAtomC2(1 << 6, " C2 "),
			iAtomC4(1 << 7, " C4 "),
			iAtomC5(1 << 8, " C5 "),
			iAtomC6(1 << 9, " C6 "),
			iAtomC7(1 << 10, " C7 "),
			iAtomC8(1 << 11, " C8 "),
			iAtomO2(1 << 12, " O2 "),
			iAtomO4(1 << 13, " O4 "),
			iAtomO6(1 << 14, " O6 "),
			iAtomN1(1 << 15, " N1 "),
			iAtomN2(1 << 16, " N2 "),
			iAtomN3(1 << 17, " N3 "),
			iAtomN4(1 << 18, " N4 "),
			iAtomN7(1 << 19, " N7 "),
			iAtomN9(1 << 20, " N9 "),
			iAtomC1S(1 << 21, " C1'"),
			iAtomC2S(1 << 22, " C2'"),
			iAtomC3S(1 << 23, " C3'"),
			iAtomC4S(1 << 24, " C4'"),
			iAtomC5S(1 << 25, " C5'"),
			iAtom03S(1 << 26, " O3'"),
			iAtom04S(1 << 27, " O4'"),
			iAtom05S(1 << 28, " O5'"),
			iAtomP(1 << 29, " P  "),
			iAtomOP1(1 << 30, " OP1"),
			/**
			 * 1 << 31 is the sign bit, so this value is negative; masks still work bitwise.
			 */
			iAtomOP2(1 << 31, " OP2");

			public int iValue;
			public String sValue;
			/**
			 * Keys keep the four-column padded PDB names, so lookups need untrimmed names such as
			 * " CA ".
			 */
			private static final Map<String, jAtom> lookup = new HashMap<>();

			//Populate the lookup table on loading time
			static {
				for (jAtom d : jAtom.values()) {
					lookup.put(d.sValue, d);
				}
			}

			private jAtom(int iBit, String sAtom) {
				iValue = iBit;
				sValue = sAtom;
			}

			public static jAtom getAtom(String sAtom) {
				return lookup.get(sAtom);
			}

			public String getCode() {
				return sValue.trim();
			}

		}

		private static int iDefault = 0;
		private int iBitmask = jAtomBitmask.iDefault;

		public jAtomBitmask() {
			reset();
		}

		/**
		 * Set the bitmask to it's default value. Set in this class.
		 */
		public final void reset() {
			iBitmask = jAtomBitmask.iDefault;
		}

		/**
		 * Enables a specific bit depending of the atom value.
		 * @param iBit Atom bit to enable.
		 */
		public void enable(jAtom iBit) {
			iBitmask |= iBit.iValue;
		}

		/**
		 * Disables a specific bit depending of the atom value.
		 * @param iBit Atom bit to disable.
		 */
		public void disable(jAtom iBit) {
			iBitmask &= ~iBit.iValue;
		}

		/**
		 * Check whether an atom bit is active or not.
		 * @param iBit Atom bit to check.
		 * @return True if it is active, false otherwise.
		 */
		public boolean isEnable(jAtom iBit) {
			// Compares with the full bit so a test only passes when that exact bit is set.
			return ((iBitmask & iBit.iValue) == iBit.iValue);
		}

		/**
		 * Check whether an atom bit is active or not.
		 * @param sAtom Atom name to check.
		 * @return True if it is active, false otherwise.
		 */
		public boolean isEnable(String sAtom) {
			jAtom iCurrentAtom = jAtom.getAtom(sAtom);

			if (iCurrentAtom == null) {
				return false;
			}

			return isEnable(iCurrentAtom);
		}

	}

	public class AtomIterator implements Iterator {

		private final jAtomChain iAtomChain;
		private int iAtomIndexStart = 0;
		private int iAtomIndexStop = 0;
		private int iAtomIndex = 0;
		private jAtomItem iCurrent = null;
		private jAtomItem iPrevious = null;
		private final String sChainModel;

		private AtomIterator(String sChain, int iModel) throws Exception {
			sChainModel = sChain + ":" + iModel;
			iAtomChain = iAtomChainList.get(sChainModel);
			if (iAtomChain == null) { // There is no chain with that ID
				throw new Exception("Invalid Chain or model (" + sChainModel + ")");
			}

			iAtomIndex = 0;
			iAtomIndexStart = 0;
			// An empty chain gives a stop of -1, so hasNext is false from the start.
			iAtomIndexStop = iAtomChain.sAtomBuffer.size() - 1;
		}

		private AtomIterator(String sChain, int iModel, int iAAStart, int iAAStop) throws Exception {
			this(sChain, iModel);

			if (iAtomChain != null) {
				iAtomIndexStart = iAtomChain.getFirstResidueAtomIndex(iAAStart);
				iAtomIndexStop = iAtomChain.getLastResidueAtomIndex(iAAStop);

				// Validates the parameters
				if ((iAtomIndexStart == -1) || (iAtomIndexStop == -1)) {
					throw new Exception("Invalid Aminoacid position: Chain " + sChainModel + ", Position: " + iAAStart + " - " + iAAStop);
				}

				iAtomIndex = iAtomIndexStart;
			}
		}

		private AtomIterator(jStructure iStructure, int iModel) throws Exception {
			this(iStructure.sChainID, iModel, iStructure.iAAStart, iStructure.iAAStop);
		}

		@Override
		public boolean hasNext() {
			return (iAtomIndex <= iAtomIndexStop);
		}

		@Override
		public Object next() {
			// Past the end the list throws, which is mapped to null while the index stays put.
			try {
				iPrevious = iCurrent;
				iCurrent = iAtomChain.sAtomBuffer.get(iAtomIndex);
				iAtomIndex++;
			} catch (Exception sIgnore) {
				iCurrent = null;
			}

			return iCurrent;
		}

		public jAtomItem next(jAtomBitmask.jAtom iAtom) {
			return this.next(iAtom, true);
		}

		public jAtomItem next(jAtomBitmask.jAtom iAtom, boolean bAAConstraint) {
			// Throws IndexOutOfBoundsException when already past the end of the buffer.
			jAtomItem iItem = iAtomChain.sAtomBuffer.get(iAtomIndex);

			while (iItem != null) {
				// Stops with null once the last step crossed into another residue, keeping the
				// search inside one residue; iCurrent is non-null whenever iPrevious is.
				if (bAAConstraint && (iPrevious != null) && (iPrevious.getResidue() != iCurrent.getResidue())) {
					return null;
				}
				if (jAtomBitmask.jAtom.getAtom(iItem.getAtom()) == iAtom) {
					break;
				} else {
					iItem = (jAtomItem) next();

					// Stops when the range is exhausted, returning the last item read only if it
					// matches.
					if (!hasNext()) { // There is no more data in the iterator
						if ((iItem != null) && (jAtomBitmask.jAtom.getAtom(iItem.getAtom()) != iAtom)) {
							iItem = null;
						}
						break;
					}
				}
			}

			return iItem;
		}

		@Override
		public void remove() {
			// Not supported
		}

		public int size() {
			return iAtomIndexStop - iAtomIndexStart + 1;
		}

		/**
		 * Access the atom array associated to this iterator and gets an item on the specified index.
		 * @param index Requested index item. 0 - size()
		 * @return A {@link jAtomItem} object reference if it is valid, null otherwise.
		 */
		public jAtomItem get(int index) {
			if ((index >= 0) && (index < size())) {
				return iAtomChain.sAtomBuffer.get(iAtomIndexStart + index);
			}

			return null;
		}

		/**
		 * Moves the iterator to the first free state with the specified
		 * aminoacid position.
		 * @param index Aminoacid position in PDB Format.
		 * @throws Exception If the aminoacid position is invalid.
		 */
		public boolean jumpToAA(int index) throws Exception {
			int iNewIndex = iAtomChain.getFirstResidueAtomIndex(index);

			// Validates the position
			if ((iNewIndex == -1) || (iNewIndex > iAtomIndexStop)) {
				throw new Exception("Invalid Aminoacid position: Chain " + sChainModel + ", Position: " + index);
			}

			iAtomIndex = iNewIndex;
			// Clearing the previous and current items keeps the residue constraint in next from
			// firing on the jump itself.
			iPrevious = null;
			iCurrent = null;
			return true;
		}

	}

}
