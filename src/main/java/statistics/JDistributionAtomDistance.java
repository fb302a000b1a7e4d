/*
 * Builds a histogram of distances between atom A of residue i and atom B of residue i+iDistance
 * along one chain. Both atom types and the residue offset come from the task options. run passes
 * each measured distance to incrementCounter. normalize divides a bin count by the area of a
 * sphere at that bin's distance. getName encodes the offset and the atoms, so differently
 * configured runs get distinct names.
 */
package statistics;

import engine.jTaskOptions;

import parser.jPDBAtom;
import parser.jPDBAtom.AtomIterator;
import parser.jPDBAtom.jAtomItem;
import parser.jPDBAtom.jAtomBitmask.jAtom;
import parser.jStructure;

public class JDistributionAtomDistance extends JPDBDistribution
{
    private final int iDistance;
    private final jAtom iAtomA;
    private final jAtom iAtomB;

    public JDistributionAtomDistance (jTaskOptions iOption) throws Exception
    {
        super("Atom Distance",iOption);
        // Each option is read with its default and written back, so afterwards the options hold
        // the value actually in use.
        iDistance = iOptions.getOption("Distance",1);
        iOptions.setOption("Distance",iDistance);
        
        iAtomA = iOptions.getOption("Atom A",jAtom.iAtomCA);
        iAtomB = iOptions.getOption("Atom B",jAtom.iAtomCA);

        iOptions.setOption("Atom A",iAtomA);
        iOptions.setOption("Atom B",iAtomB);
    }

    @Override
    protected void initVariableData (jTaskOptions iOption)
    {
        iBodies = getVariables();
        // Existing variables are kept, and the single default distance axis is built only when
        // none are set.
        if (iBodies != null) return;
        
        jVariableData iBody[] = new jVariableData[1];
        iBody[0] = new jVariableData(DEFAULT_DISTANCE_MIN, DEFAULT_DISTANCE_MAX, DEFAULT_DISTANCE_SIZE);
        setVariables(iBody);
    }

    @Override
    public boolean run (jPDBAtom iPDBAtom, jStructure iStructure, int iModel)
    {
        if (iStructure == null) return false;
        
        boolean bResult = true;

        try
        {
            // Select Atom A at position i
            AtomIterator iAtom1 = (AtomIterator) iPDBAtom.atomIterator(iStructure, iModel);
            // Select Atom B at position i+iDistance
            AtomIterator iAtom2 = (AtomIterator) iPDBAtom.atomIterator(iStructure, iModel);

            // Walk over all residues of chain: AAstart -> AAstop
            for (int i=iStructure.iAAStart; i<=iStructure.iAAStop-iDistance; i++)
            {
                // The loop stops at iAAStop-iDistance so the partner residue stays in range: with
                // iAAStart 1, iAAStop 10 and iDistance 3 it pairs 1-4 through 7-10. An unreachable
                // residue ends the run with false, and a pair missing either atom is skipped.
                if ((!iAtom1.jumpToAA(i)) || (!iAtom2.jumpToAA(i+iDistance)))
                    throw new Exception("Invalid amino acid position!");
                
                jAtomItem iItem1 = iAtom1.next(iAtomA);
                jAtomItem iItem2 = iAtom2.next(iAtomB);

                if ((iItem1 == null) || (iItem2 == null)) continue;

                // Measure distance A-B
                float fDistance = 0;
                for (int k=0; k<3; k++)
                    fDistance += Math.pow(
                        iItem1.getValue(k)-iItem2.getValue(k),2.0);
                fDistance = (float)Math.sqrt(fDistance);

                incrementCounter(fDistance);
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
        
        // This is the bin's start position: with iMin 0, step 0.5 and index 4 it is 2.0, making
        // the divisor 4πr² about 50.27.
        double dPosition = iBodies[0].iMin + index * iBodies[0].dStep;
        double d4Pi = (4.0 * Math.PI * Math.pow(dPosition,2.0));
        dNormalized[0] = lDistribution[index] / d4Pi;

        return dNormalized;
    }

    @Override
    public String getName()
    {
        return sName+"_"+iDistance+"_"+iAtomA.getCode()+"-"+iAtomB.getCode();
    }
}
