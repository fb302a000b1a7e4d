/*
 * Builds a two-dimensional histogram of bending angles between consecutive C-alpha atoms along one
 * chain. For each window of residues i-1 to i+2 it computes the angle at residue i, Teta(-), and
 * the angle at residue i+1, Teta(+). It then increments the iMatrix cell indexed by both angles.
 * initVariableData sets up the two angle axes. run walks one structure and model, and returns
 * false when the structure is null or a residue cannot be reached.
 */
package statistics;

import engine.jTaskOptions;

import parser.jPDBAtom;
import parser.jPDBAtom.AtomIterator;
import parser.jPDBAtom.jAtomItem;
import parser.jPDBAtom.jAtomBitmask.jAtom;
import parser.jStructure;

public class JCorrelationTeta extends JPDBCorrelation
{
    private static final String sCorrelationName = "Teta(+), Teta(-)";

    public JCorrelationTeta (jTaskOptions iOptions) throws Exception
    {
        super (sCorrelationName, iOptions);
    }

    @Override
    protected void initVariableData (jTaskOptions iOption)
    {
        // When variables already exist they are kept, and the default angle axes below are built
        // only when none are set.
        iBodies = getVariables();
        if (iBodies != null) return;

        
        // The axis order matches the getIndex calls in run: axis 0 is Teta(+) and axis 1 is
        // Teta(-).
        jVariableData iBody[] = new jVariableData[2];
        
        // TETA +
        iBody[0] = new jVariableData("Teta(+)", DEFAULT_ANGLE_MIN, DEFAULT_ANGLE_MAX, DEFAULT_ANGLE_SIZE);
        // TETA -
        iBody[1] = new jVariableData("Teta(-)", DEFAULT_ANGLE_MIN, DEFAULT_ANGLE_MAX, DEFAULT_ANGLE_SIZE);

        setVariables(iBody);
    }

    @Override
    public boolean run (jPDBAtom iPDBAtom, jStructure iStructure, int iModel)
    {
        if (iStructure == null) return false;

        boolean bResult = true;

        try
        {
            // CA atoms of residues i-1, i, i+1, i+2
            AtomIterator iAtom1 = (AtomIterator) iPDBAtom.atomIterator(iStructure, iModel);
            // Each residue of the window gets its own iterator, so each can be moved to its own
            // residue without disturbing the others.
            AtomIterator iAtom2 = (AtomIterator) iPDBAtom.atomIterator(iStructure, iModel);
            AtomIterator iAtom3 = (AtomIterator) iPDBAtom.atomIterator(iStructure, iModel);
            AtomIterator iAtom4 = (AtomIterator) iPDBAtom.atomIterator(iStructure, iModel);
            
            // The loop starts one after iAAStart and ends two before iAAStop, so residues i-1 and
            // i+2 stay inside the chain. With iAAStart 1 and iAAStop 10, i runs 2..8, giving
            // windows 1-4 through 7-10.
            for (int i = iStructure.iAAStart+1; i <= iStructure.iAAStop-2; i++)
            {
                // A residue that cannot be reached ends the whole run through the catch below,
                // which returns false. Cells already incremented for earlier windows stay.
                if ((!iAtom1.jumpToAA(i-1)) || (!iAtom2.jumpToAA(i)) ||
                    (!iAtom3.jumpToAA(i+1)) || (!iAtom4.jumpToAA(i+2)))
                    throw new Exception("Invalid amino acid position!");
                
                jAtomItem iItem1 = iAtom1.next(jAtom.iAtomCA);
                jAtomItem iItem2 = iAtom2.next(jAtom.iAtomCA);
                jAtomItem iItem3 = iAtom3.next(jAtom.iAtomCA);
                jAtomItem iItem4 = iAtom4.next(jAtom.iAtomCA);

                // A window missing any C-alpha is skipped and does not fail the run.
                if ((iItem1 == null) || (iItem2 == null) ||
                    (iItem3 == null) || (iItem4 == null)) continue;

                float fDistance1 = 0;
                float fDistance2 = 0;
                float fDistance3 = 0;
                float fRR1[] = new float[3];
                float fRR2[] = new float[3];
                float fRR3[] = new float[3];

                // fRR1, fRR2 and fRR3 are the vectors from i-1 to i, i to i+1 and i+1 to i+2. The
                // sums become their squared lengths before the square roots below.
                for (int k=0; k<3; k++)
                {
                    fRR1[k] = iItem2.getValue(k) - iItem1.getValue(k);
                    fRR2[k] = iItem3.getValue(k) - iItem2.getValue(k);
                    fRR3[k] = iItem4.getValue(k) - iItem3.getValue(k);
                    
                    fDistance1 += Math.pow(fRR1[k],2.0);
                    fDistance2 += Math.pow(fRR2[k],2.0);
                    fDistance3 += Math.pow(fRR3[k],2.0);
                }
                fDistance1 = (float)Math.sqrt(fDistance1);
                fDistance2 = (float)Math.sqrt(fDistance2);
                fDistance3 = (float)Math.sqrt(fDistance3);

                // Test distance
                if ((fDistance1 > 10.0) || (fDistance2 > 10.0) || (fDistance3 > 10.0))
                    continue;

                // Calculate teta
                float fTetaPlus = 
                       (iItem3.getValue(0) - iItem4.getValue(0)) * (iItem3.getValue(0) - iItem2.getValue(0))+
                       (iItem3.getValue(1) - iItem4.getValue(1)) * (iItem3.getValue(1) - iItem2.getValue(1))+
                       (iItem3.getValue(2) - iItem4.getValue(2)) * (iItem3.getValue(2) - iItem2.getValue(2));
                // The dot product of the vectors from CA i+1 to CA i+2 and to CA i, divided by
                // those two lengths (fDistance3 and fDistance2), is the cosine of the angle at
                // residue i+1.
                fTetaPlus /= fDistance2 * fDistance3;

                float fTetaMinus = 
                       (iItem2.getValue(0) - iItem3.getValue(0)) * (iItem2.getValue(0) - iItem1.getValue(0))+
                       (iItem2.getValue(1) - iItem3.getValue(1)) * (iItem2.getValue(1) - iItem1.getValue(1))+
                       (iItem2.getValue(2) - iItem3.getValue(2)) * (iItem2.getValue(2) - iItem1.getValue(2));
                // The same construction at residue i, between the vectors to CA i-1 and CA i+1,
                // whose lengths are fDistance1 and fDistance2.
                fTetaMinus /= fDistance1 * fDistance2;

                // acos(-1) is pi, so this converts radians to degrees: a cosine of 0 gives 90 and
                // a cosine of -1 gives 180.
                float fTetaAnglePlus = (float)(180.0 * Math.acos(fTetaPlus) / Math.acos(-1.0));
                float fTetaAngleMinus = (float)(180.0 * Math.acos(fTetaMinus) / Math.acos(-1.0));

                int index0 = getIndex(0,fTetaAnglePlus);
                int index1 = getIndex(1,fTetaAngleMinus);

                // Both angles of one window go into a single cell, so the matrix records how the
                // two neighbouring angles occur together.
                iMatrix.incrementValue(index0,index1);
            }
        }
        catch (Exception e)
        {
            bResult = false;
        }

        return bResult;
    }
}
