/*
 * Builds a histogram of dihedral angles over atoms A, B, C and D taken from residues i-1, i, i+1
 * and i+2. The four atom types come from the task options. run passes each angle from
 * jPDBMath.getDihedralAngle to incrementCounter. normalize rescales a bin count against an even
 * spread over 360. getName appends the four atom codes.
 */
package statistics;

import engine.jTaskOptions;

import parser.JPDBUtility;
import parser.jPDBAtom;
import parser.jPDBAtom.AtomIterator;
import parser.jPDBAtom.jAtomItem;
import parser.jPDBAtom.jAtomBitmask.jAtom;
import parser.jPDBMath;
import parser.jStructure;

public class JDistributionDihedralAngle extends JPDBDistribution
{
    private final jAtom iAtomA;
    private final jAtom iAtomB;
    private final jAtom iAtomC;
    private final jAtom iAtomD;

    public JDistributionDihedralAngle (jTaskOptions iOption) throws Exception
    {
        super("Dihedral angle",iOption);
        
        iAtomA = iOptions.getOption("Atom A",jAtom.iAtomCA);
        iAtomB = iOptions.getOption("Atom B",jAtom.iAtomCA);
        iAtomC = iOptions.getOption("Atom C",jAtom.iAtomCA);
        iAtomD = iOptions.getOption("Atom D",jAtom.iAtomCA);

        iOptions.setOption("Atom A",iAtomA);
        iOptions.setOption("Atom B",iAtomB);
        iOptions.setOption("Atom C",iAtomC);
        iOptions.setOption("Atom D",iAtomD);
    }
    

    @Override
    protected void initVariableData (jTaskOptions iOption)
    {
        // Existing variables are kept, and the single default angle axis is built only when none
        // are set.
        iBodies = getVariables();
        if (iBodies != null) return;
        
        jVariableData iBody[] = new jVariableData[1];
        iBody[0] = new jVariableData(DEFAULT_ANGLE_MIN, DEFAULT_ANGLE_MAX, DEFAULT_ANGLE_SIZE);
        setVariables(iBody);
    }

    @Override
    public boolean run (jPDBAtom iPDBAtom,jStructure iStructure,int iModel)
    {
        if (iStructure == null) return false;
        
        boolean bResult = true;

        try
        {
        	// Unit dihedral coordinates
        	AtomIterator iAtom1 = (AtomIterator) iPDBAtom.atomIterator(iStructure, iModel);
        	AtomIterator iAtom2 = (AtomIterator) iPDBAtom.atomIterator(iStructure, iModel);
        	AtomIterator iAtom3 = (AtomIterator) iPDBAtom.atomIterator(iStructure, iModel);
        	AtomIterator iAtom4 = (AtomIterator) iPDBAtom.atomIterator(iStructure, iModel);
        	
        	// i runs from iAAStart+1 to iAAStop-2 so residues i-1 and i+2 exist: with 1 and 10
        	// that gives windows 1-4 through 7-10. An unreachable residue ends the run with false.
        	for (int i=iStructure.iAAStart+1; i<=iStructure.iAAStop-2; i++)
        	{
        		if ((!iAtom1.jumpToAA(i-1)) || (!iAtom2.jumpToAA(i)) ||
        				(!iAtom3.jumpToAA(i+1)) || (!iAtom4.jumpToAA(i+2)))
        			throw new Exception("Invalid amino acid position!");

        		jAtomItem iItem1 = iAtom1.next(iAtomA);
        		jAtomItem iItem2 = iAtom2.next(iAtomB);
        		jAtomItem iItem3 = iAtom3.next(iAtomC);
        		jAtomItem iItem4 = iAtom4.next(iAtomD);

        		// Windows lacking any of the four atoms are skipped without counting.
        		if ((iItem1 == null) || (iItem2 == null) || (iItem3 == null) || (iItem4 == null)) continue;

        		// Calculate phi
        		float phi = jPDBMath.getDihedralAngle(iItem1, iItem2, iItem3, iItem4);

        		incrementCounter(phi);
        	}
        }
        catch (Exception e)
        {
            bResult = false;
        }

        return bResult;
    }

    @Override
    protected double[] normalize (int index)
    {
        double dNormalized[] = new double[1];

        // Spheral
        double dNormalizedVolume = JPDBUtility.roundNumber(lDistribution[index] / (iBodies[0].dStep*lTotalNumber),iDecimalNumber);
        // The count over step times total is the fraction per unit of the angle axis, rounded to
        // iDecimalNumber places. If that axis is in degrees, multiplying by 360 gives 1 for a flat
        // spread over a full turn. Example: count 50, total 1000 and step 10 give 0.005·360 = 1.8.
        dNormalized[0] = dNormalizedVolume * 360;
        
        return dNormalized;
    }

    @Override
    public String getName()
    {
        return sName+"_"+iAtomA.getCode()+"-"+iAtomB.getCode()+"-"+iAtomC.getCode()+"-"+iAtomD.getCode();
    }
}
