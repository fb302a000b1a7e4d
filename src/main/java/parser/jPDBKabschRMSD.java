package parser;

/**
 * Placeholder for an RMSD comparison of two atom sets.
 */
public class jPDBKabschRMSD {
		
	// not computed yet; always returns -1
	public static double compute(jPDBAtom.AtomIterator iIter1, jPDBAtom.AtomIterator iIter2) throws Exception {
		double dRMSD = -1;
	
		return dRMSD;	
	}
	
}
