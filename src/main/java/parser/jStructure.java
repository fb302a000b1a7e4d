package parser;

/**
 * Positions are residue numbers, and the string fields hold residue names.
 */
public abstract class jStructure{
	public String sChainID = "";
	public String sAAStart = "";
	public String sAAStop = "";
	/**
	 * iAAStop is inclusive: it is the number of the last residue.
	 */
	public int iAAStart = 0;
	public int iAAStop = 0;
	public String sHeader = "";
	
	/**
	 * Path to Structure, used to organize.
	 * @return String path
	 */
	public abstract String getPath();
	/**
	 * ID identifying the structure.
	 * @return int ID
	 */
	public abstract int getID();
}
