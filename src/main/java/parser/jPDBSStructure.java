package parser;

import engine.jTaskLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class jPDBSStructure{
	/**
	 * Strukturtyper. iID motsvarar helixClass i en HELIX-rad, -1 om typen saknar klass.
	 */
	public enum eStructureType{
		Helix_Alpha			('H', 1, "HlxAlpha"),
		Helix_310			('G', 5, "Hlx310"),
		Helix_310Complex	('Z', "Hlx310Alpha"),
		Helix_Pi			('I', 3, "HlxPi"),
		Helix_RightOmega	('2', 2, "HlxOmegaR"),
		Helix_RightGamma	('4', 4, "HlxGammaR"),
		Helix_LeftAlpha		('6', 6, "HlxAlphaL"),
		Helix_LeftOmega		('7', 7, "HlxOmegaL"),
		Helix_LeftGamma		('8', 8, "HlxGammaL"),
		Helix_Ribbon		('9', 9, "HlxRibbon"),
		Helix_Polyproline	('0', 10, "HlxPro"),
		Bend				('S', "Bend"),
		Turn				('T', "Turn"),
		Strand				('E', "Strand"),
		Bridge				('B', "Bridge"),
		Sheet				('X', "Sheet"),
		Coil				('C', "Coil");

		public char iType;
		public int iID;
		public String sName;
		private static final Map<Character, eStructureType> lookupType;
		private static final Map<Integer, eStructureType> lookupID;

		static{
			lookupType = new HashMap<Character, eStructureType>();
			lookupID = new HashMap<Integer, eStructureType>();
			for(eStructureType d : values()){
				lookupType.put(d.iType, d);
				lookupID.put(d.iID, d);
			}
		}

		eStructureType(char iType, String sName){
			this(iType, -1, sName);
		}

		eStructureType(char iType, int iID, String sName){
			this.iType = iType;
			this.iID = iID;
			this.sName = sName;
		}

		public static eStructureType getStructureByChar(char iType){
			return lookupType.get(iType);
		}

		public static eStructureType getStructureByID(int iID){
			if(iID == -1){
				return null;
			}
			return lookupID.get(iID);
		}

		public static String getStructurePath(eStructureType type){
			return type.sName;
		}
	}
	
	private class StructureComparator implements Comparator<iStructure>{
		@Override
		public int compare(iStructure o1, iStructure o2){
			// Structures are ordered by their start position; equal starts keep their order.
			return Integer.compare(o1.iAAStart, o2.iAAStart);
		}
	}

	protected HashMap<String, ArrayList<iStructure>> iStructureChainList 	= new HashMap<String, ArrayList<iStructure>>();
	protected HashMap<String, iSheetStructure> iSheetStructureList			= new HashMap<String, iSheetStructure>();
	
	private StructureComparator iComparator = new StructureComparator();
	
	/**
	 * Iterator för sheet-strukturer.
	 * @return
	 */
	public Iterator<iSheetStructure> SheetIterator(){
		return new SheetIterator();
	}
	/**
	 * Iterator för strukturerna i en chain.
	 * @return
	 */
	public Iterator iterator(String sChainID) throws Exception{
		return new StructureIterator(sChainID);
	}
	
	/**
	 * Lägger till struktur i listan.
	 * @param iStruct <code>iStructure</code>
	 * @return <code>true</code> om strukturen har lagts till framgångsrikt.
	 */
	public boolean add(iStructure iStruct){
		if(iStruct == null){
			return false;
		}
		String sChainID = iStruct.sChainID;
		
		ArrayList<iStructure> iStructureList = iStructureChainList.get(sChainID);
		if(iStructureList == null){
			iStructureList = new ArrayList<iStructure>();
			iStructureChainList.put(sChainID, iStructureList);
		}
		iStructureList.add(iStruct);
		
		if(iStruct instanceof iStrandStructure){
			iStrandStructure iStrand = (iStrandStructure)iStruct;
			// A strand without index or strand count is already in its chain list but is not added
			// to any sheet, and false is returned even though it was stored.
			if(iStrand.iStrandIndex == -1 || iStrand.iStrandNumber == -1){
				return false;
			}
			String sSheetID = iStrand.sSheetID;
			iSheetStructure iSheet = iSheetStructureList.get(sSheetID);
			if(iSheet == null){
				iSheet = new iSheetStructure();
				iSheetStructureList.put(sSheetID, iSheet);
			}
			iSheet.add(iStrand);
		}
		return true;
	}
	/**
	 * Sorterar strukturerna i varje chain efter position.
	 */
	public void sort(){
		Iterator it = iStructureChainList.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pairs = (Map.Entry)it.next();
			ArrayList<iStructure> iStructList = (ArrayList<iStructure>)pairs.getValue();
			if(iStructList == null){
				continue;
			}
			Collections.sort(iStructList, iComparator);
		}
	}
	
	/**
	 * Går igenom en sträng-rad och delar upp den i delar. Indexen definieras av iColumnIndex
	 * @param sRow Strängen som ska delas upp.
	 * @param iColumnIndex Array med startindex för varje kolumn. Sista kolumnen går till radens näst sista tecken.
	 * @return en array med alla separerade strängar, null om raden är tom.
	 */
	protected static String[] parseStructureRow(String sRow, int[] iColumnIndex){
		// Each column runs from one start index to the next, so n indices give n-1 columns. The
		// last column stops one character before the row's end, not at the last entry of the
		// array.
		String[] sColumns = new String[iColumnIndex.length-1];
		if(sRow == null || sRow.isEmpty()){
			return null;
		}
		int iIndexStart = iColumnIndex[0];
		int iRowLength = sRow.length();
		for(int i=1; i<iColumnIndex.length; i++){
			int iIndexStop = iColumnIndex[i];
			if(i==iColumnIndex.length-1){
				iIndexStop = iRowLength-1;
			}
			// A row shorter than a column boundary throws StringIndexOutOfBoundsException, which
			// the parsers catch and log.
			String sIndexColumn = sRow.substring(iIndexStart, iIndexStop);
			sColumns[i-1] = sIndexColumn.trim();
			iIndexStart = iIndexStop;
		}
		return sColumns;
	}
	/**
	 * Plockar ut värdet i strängen, -2 om den inte existerar.
	 * @param sValue Strängen att konvertera
	 * @return 
	 */
	protected static int StringToInt(String sValue){
		if(sValue == null || sValue.isEmpty()){
			// -2 marks a missing value, unlike the -1 default used for unset fields.
			return -2;
		}
		// A non-numeric value throws NumberFormatException, which the parsers rethrow with the
		// whole line.
		return Integer.parseInt(sValue);
	}
	
	/**
	 * Superklass för alla strukturer som angetts i .PDB dokumentet.
	 */
	public static class iStructure extends jStructure{
		public int iType = -1;
		public eStructureType iStructureType = eStructureType.Coil;
		public iStructure(eStructureType iType){
			this.iStructureType = iType;
		}
		@Override
		public int getID() {
			return iStructureType.hashCode();
		}
		@Override
		public String getPath() {
			return eStructureType.getStructurePath(iStructureType);
		}
	}
	
	/**
	 * Läser rad som representerar Helix.
	 * @param sLine Läser in en helix rad.
	 * @return <code>iStructure()</code>, null om raden inte kunde läsas.
	 */
	public static iStructure parseHelix(String sLine){
		if(sLine == null || sLine.isEmpty()){
			return null;
		}
		iStructure iNewStructure = null;
		try{
			try{
				//Startindex för varje kolumn i en HELIX-rad
				int[] iColumnHelix = new int[]{
						0,			//Record name
						6,			//Integer serNum
						10,			//helixID
						14, 		//LResidueName initResName
						18,			//Character initChainID
						20,			//Integer initSeqNum
						25,			//AChar initICode
						26,			//LResidueName endResName
						30,			//Character endChainID
						32,			//Integer endSeqNum
						37,			//AChar endICode
						38,			//Integer helixClass
						40,			//String comment
						70,			//Integer length
						76
				};
				String[] sColumns = parseStructureRow(sLine, iColumnHelix);
				if(sColumns == null || !sColumns[0].startsWith("HELIX")){
					throw new Exception("Invalid structure line: " + sLine);
				}
				// An empty or unknown helixClass matches no type, so the line is rejected.
				int iType = StringToInt(sColumns[11]);
				if(eStructureType.getStructureByID(iType) == null){
					throw new Exception("Invalid helix class in HELIX: '" + sLine + "'");
				}
				iNewStructure = new iStructure(eStructureType.getStructureByID(iType));
				iNewStructure.iType = iType;
				
				iNewStructure.sHeader	 = sLine;
				iNewStructure.sAAStart = sColumns[3];
				iNewStructure.iAAStart = StringToInt(sColumns[5]);
				iNewStructure.sAAStop = sColumns[7];
				iNewStructure.iAAStop = StringToInt(sColumns[9]);
				iNewStructure.sChainID = sColumns[4];
				// The chain ID has already been stored, so this blank substitution only changes
				// the local array.
				if(sColumns[4] == null || sColumns[4].isEmpty()){
					sColumns[4] = " ";
				}
			}catch(NumberFormatException e){
				throw new Exception("Invalid number format in HELIX: '" + sLine + "'");
			}
		}catch(Exception e){
			jTaskLog.getInstance().addLog(e, jTaskLog.logEvent.iLogSevere);
			return null;
		}
		return iNewStructure;
	}
	
	/**
	 * Läser rad som representerar Strand.
	 * @param sLine
	 * @return <code>iStrandStructure</code>, null om raden inte kunde läsas.
	 */
	public static iStrandStructure parseStrand(String sLine){
		if(sLine == null || sLine.isEmpty()){
			return null;
		}
		iStrandStructure iNewStructure = null;
		try{
			try{
				//Startindex för varje kolumn i en SHEET-rad
				int[] iColumnStrand = new int[]{
					0,
					6, 
					10,
					14, 
					16, 
					20, 
					22, 
					26, 
					27, 
					31, 
					33, 
					37, 
					38, 
					40, 
					45, 
					48, 
					50, 
					60, 
					63, 
					65, 
					69, 
					70
				};
				String[] sColumns = parseStructureRow(sLine, iColumnStrand);
				if(sColumns == null || !sColumns[0].startsWith("SHEET")){
					throw new Exception("Invalid structure line!");
				}
				

				iNewStructure = new iStrandStructure();
				iNewStructure.sHeader = sLine;
				iNewStructure.sAAStart = sColumns[4];
				iNewStructure.iAAStart = StringToInt(sColumns[6]);
				iNewStructure.sAAStop = sColumns[8];
				iNewStructure.iAAStop = StringToInt(sColumns[10]);
				iNewStructure.sChainID = sColumns[5];				//initChainID
				iNewStructure.sSheetID		= sColumns[2];			//sheetID
				iNewStructure.iStrandIndex		= StringToInt(sColumns[1]);	//strand index
				iNewStructure.iStrandNumber		= StringToInt(sColumns[3]);	//numStrands
				iNewStructure.iType 	= StringToInt(sColumns[12]);//sense

				// A strand index larger than the sheet's strand count would not fit in the sheet's
				// array, so the line is rejected.
				if(iNewStructure.iStrandIndex > iNewStructure.iStrandNumber){
					throw new Exception("Invalid strand index! (SheetID: "+iNewStructure.sSheetID+", Index "+iNewStructure.iStrandIndex+"/"+iNewStructure.iStrandNumber+")");
				}
			}catch(NumberFormatException e){
				throw new Exception("Invalid number format in STRAND: '" + sLine + "'");
			}
		}catch(Exception e){
			jTaskLog.getInstance().addLog(e, jTaskLog.logEvent.iLogSevere);
			return null;
		}
		return iNewStructure;
	}
	
	public static class iStrandStructure extends iStructure{
		public int iStrandIndex = -1;
		public int iStrandNumber = -1;
		public String sSheetID = "";
		public iStrandStructure(){
			super(eStructureType.Strand);
		}
	}
	/**
	 * Ett sheet som består av flera strands.
	 */
	public static class iSheetStructure extends iStructure{
		private iStrandStructure[] iStrandList = null;
		public String sSheetID = "";
		
		public iSheetStructure(){
			super(eStructureType.Sheet);
		}
		private boolean init(iStrandStructure iStrand){
			if(iStrand == null){
				return false;
			}
			int iSheetSize = iStrand.iStrandNumber;
			// The array has one slot per strand the sheet declares. Strand indices start at 1 and
			// are stored at index-1.
			iStrandList = new iStrandStructure[iSheetSize];
			Arrays.fill(iStrandList, null);
			sSheetID = iStrand.sSheetID;
			iAAStart = iStrand.iAAStart;
			iAAStop = iStrand.iAAStop;
			return true;
		}
		/**
		 * Lägger till ett nytt element i strandlist.
		 * @param iStrand <code>iStrandStructure</code>
		 * @return <code>true</code> om elementet lyckades läggas till.
		 */
		public boolean add(iStrandStructure iStrand){
			if(iStrand == null){
				return false;
			}
			if(iStrandList == null && !init(iStrand)){
				return false;
			}
			boolean bResult = true;
			try{
				// A strand from another sheet, or one whose index is out of range (caught as an
				// exception), is rejected with false.
				if(iStrandList == null || !iStrand.sSheetID.equals(sSheetID)){
					throw new Exception("Invalid strand!");
				}
				int index = iStrand.iStrandIndex - 1;
				iStrandList[index] = iStrand;
				// The sheet's range widens to cover every added strand.
				iAAStart = Math.min(iAAStart, iStrand.iAAStart);
				iAAStop = Math.max(iAAStop, iStrand.iAAStop);
			}catch(Exception e){
				bResult = false;
			}
			return bResult;
		}
		/**
		 * Hämta antalet Strands.
		 * @return <code>iStrandList.length</code>
		 */
		public int size(){
			return (iStrandList != null) ? iStrandList.length : 0;
		}
		/**
		 * Hämtar Strand element.
		 * @param index int Position i listan
		 * @return <code>iStrandStructure iStrand</code>
		 */
		public iStrandStructure get(int index){
			if(index < 0 || index >= size()){
				return null;
			}
			return iStrandList[index];
		}
	}
	
	public class StructureIterator implements Iterator{
		private int index = 0;
		private final ArrayList<iStructure> iStructureList;
		
		public StructureIterator(String sChainID) throws Exception{
			// Only chains that hold at least one structure have a list; any other chain ID throws.
			iStructureList = iStructureChainList.get(sChainID);
			if(iStructureList == null){
				throw new Exception("Invalid chain ID!");
			}
		}

		@Override
		public boolean hasNext(){
			if(index>=this.iStructureList.size()){
				return false;
			}
			return true;
		}

		@Override
		public Object next(){
			// Past the end this throws IndexOutOfBoundsException, not NoSuchElementException.
			return iStructureList.get(index++);
		}

		@Override
		public void remove(){
			//Stöds inte.
		}
		
	}

	public class SheetIterator implements Iterator<iSheetStructure>{
		private Iterator<Map.Entry<String, iSheetStructure>> iter = null;
		public SheetIterator(){
			iter = iSheetStructureList.entrySet().iterator();
		}
		@Override
		public boolean hasNext() {
			return iter.hasNext();
		}

		@Override
		public void remove(){
			//Stöds inte.
		}

		@Override
		public iSheetStructure next() {
			Map.Entry<String, iSheetStructure> next = iter.next();
			if(next == null){
				return null;
			}
			return next.getValue();
		}
	}
}
