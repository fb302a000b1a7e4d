package parser;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Klass som hanterar sök algoritmer med reguljära uttryck.
 * @see jPDBAtom.jAtomBitmask
 */
public class jPDBRegex{
	private final ArrayList<jRegexItem> iRegexList = new ArrayList<jRegexItem>();
	
	public int size(){
		return iRegexList.size();
	}
	
	/**
	 * Lägger till en ny reguljär uttrycks sökning.
	 * @param iItem jRegexItem
	 * @return true om uttrycket lyckas läggas till.
	 */
	public boolean add(jRegexItem iItem){
		if(iItem == null){
			return false;
		}
		return iRegexList.add(iItem);
	}
	/**
	 * add() med alternativ signatur.
	 * @param sName namn som ska tilldelas uttrycket (Ej unikt)
	 * @param sRegex Den reguljära uttrycks sekvensen
	 * @return true om uttrycket lyckas läggas till.
	 */
	public boolean add(String sName, String sRegex){
		// A null name or pattern throws here instead of returning false; only empty strings are
		// rejected.
		if(sName.isEmpty() || sRegex.isEmpty()){
			return false;
		}
		jRegexItem iNewItem = new jRegexItem(sName, sRegex);
		return iRegexList.add(iNewItem);
	}
	/**
	 * Ta bort ett regex uttryck.
	 * @param index Index till det uttryck som ska tas bort.
	 * @return true om uttrycket togs bort utan problem.
	 */
	public boolean remove(int index){
		// Valid indices are 0 to size()-1; anything else leaves the list unchanged.
		if(index < 0 || index > size()-1){
			return false;
		}
		iRegexList.remove(index);
		return true;
	}
	/**
	 * Hämta ut ett regex uttryck
	 * @param index index till uttrycket
	 * @return jRegexItem med uttrycket i index.
	 */
	public jRegexItem get(int index){
		if(index < 0 || index > size()-1){
			return null;
		}
		return iRegexList.get(index);
	}
	/**
	 * Returnerar true om ArrayListan med uttryck är tom.
	 * @return true om ArrayListan med uttryck är tom.
	 */
	public boolean isEmpty(){
		return iRegexList.isEmpty();
	}
	/**
	 * Blanka regex listan.
	 */
	public void clear(){
		iRegexList.clear();
	}
	/**
	 * Kör alla regex uttryck mot sekvensen i varje chain och model i en PDB fil och tar med alla träffar.
	 * @param iPDB Fil att köra uttryck mot.
	 * @param sMainDirectory Används inte.
	 * @param iBitmask Används inte.
	 * @return Array med jStructure[] där varje hittad träff sparas, null om inga träffar eller vid fel.
	 */
	public jStructure[] extract(jPDBParser iPDB, final String sMainDirectory, final jPDBAtom.jAtomBitmask iBitmask){
		if(iPDB == null){
			return null;
		}
		//alla träffar som hittas
		ArrayList<jStructure> iResultList = new ArrayList<jStructure>();

		try{
			//Master för chainID
			String[] chainList = iPDB.getChainList();
			//samla alla strukturer som hittats.
			for(int i=0; i<size(); i++){
				jRegexItem iItem = get(i);
				if(iItem != null){
					// Each pattern is compiled once and reused for every chain and model; a bad
					// pattern throws, and the catch below discards every hit found so far.
					Pattern pattern = Pattern.compile(iItem.getRegex());
					for(int k=0; k<chainList.length; k++){
						// läs av model i chain
						for(int j=1; j<=iPDB.getModelNumber(); j++){
							jPDBAtom.jAtomChain atomChain = iPDB.iPDBAtom.getAtomChain(chainList[k], j);
							// The sequence index is 0-based, so adding iAAStart turns it into a
							// residue number; end() is exclusive, hence the -1. Example: a match
							// at 2..5 on a chain with iAAStart 10 gives residues 12..14.
							Matcher iSequenceMatcher = pattern.matcher(atomChain.getSequence());
							while(iSequenceMatcher.find()){
								int iStart = iSequenceMatcher.start() + atomChain.iAAStart;
								int iEnd = iSequenceMatcher.end() + atomChain.iAAStart-1;

								jStructure iNewStructure = new jCustomStructure(iItem.sName);
								iNewStructure.iAAStart = iStart;
								iNewStructure.iAAStop = iEnd;
								iNewStructure.sChainID = chainList[k];
								iResultList.add(iNewStructure);
							}
						}
					}
				}
			}
		}catch(Exception e){
			return null;
		}
		if(iResultList.isEmpty()){
			return null;
		}
		jStructure[] strArray = new jStructure[iResultList.size()];
		iResultList.toArray(strArray);
		return strArray;
	}
	
	/**
	 * Names need not be unique, so several items can share one name and output path.
	 */
	public static class jRegexItem{
		private String sName;
		private String sRegex;
		
		public jRegexItem(String sName, String sRegex){
			this.sName = sName;
			this.sRegex = sRegex;
		}
		
		

		//Getters
		public String getName(){
			return sName;
		}
		public String getRegex(){
			return sRegex;
		}
		
		//Setters
		public void setName(String sName){
			this.sName = sName;
		}
		public void setRegex(String sRegex){
			this.sRegex = sRegex;
		}
	}
	
	/**
	 * jStructure som representerar en träff för ett jRegexItem
	 */
	public static class jCustomStructure extends jStructure{
		public final static String sExportPath = "Custom";
		private final String sName;
		
		public jCustomStructure(String sName){
			this.sName = sName;
		}

		@Override
		public int getID(){
			// Hits with the same name share one ID because it comes only from the name's hash.
			return sName.hashCode();
		}
		@Override
		public String getPath() {
			// Hits go under Custom/<name>; spaces become underscores so the name can serve as a
			// path segment.
			return sExportPath + java.io.File.separator + sName.replace(' ', '_');
		}
		
	}
}
