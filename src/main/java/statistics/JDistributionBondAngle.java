/*
 * Builds a histogram of bond angles at atom B of residue i, formed with atom A of residue i-1 and
 * atom C of residue i+1. The three atom types come from the task options. run measures each angle
 * in degrees and passes it to incrementCounter. normalize turns a bin count into a density per
 * radian, corrected for the sin θ volume factor. getName appends the atom codes to keep
 * configurations apart.
 */
package statistics;

import engine.jTaskOptions;

import parser.JPDBUtility;
import parser.jPDBAtom;
import parser.jPDBAtom.AtomIterator;
import parser.jPDBAtom.jAtomItem;
import parser.jPDBAtom.jAtomBitmask.jAtom;
import parser.jStructure;

public class JDistributionBondAngle extends JPDBDistribution
{
    private final jAtom iAtomA;
    private final jAtom iAtomB;
    private final jAtom iAtomC;

    public JDistributionBondAngle (jTaskOptions iOption) throws Exception
    {
        super("Bond angle",iOption);
        
        iAtomA = iOptions.getOption("Atom A",jAtom.iAtomCA);
        iAtomB = iOptions.getOption("Atom B",jAtom.iAtomCA);
        iAtomC = iOptions.getOption("Atom C",jAtom.iAtomCA);

        iOptions.setOption("Atom A",iAtomA);
        iOptions.setOption("Atom B",iAtomB);
        iOptions.setOption("Atom C",iAtomC);
    }
    

    @Override
    protected void initVariableData (jTaskOptions iOption)
    {
        // Existing variables are kept, and the default angle axis is built only when none are set.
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
            // Atoms of residues i-1, i, i+1
            AtomIterator iAtom1 = (AtomIterator) iPDBAtom.atomIterator(iStructure, iModel);
            AtomIterator iAtom2 = (AtomIterator) iPDBAtom.atomIterator(iStructure, iModel);
            AtomIterator iAtom3 = (AtomIterator) iPDBAtom.atomIterator(iStructure, iModel);
            
            // The loop runs from iAAStart+1 to iAAStop-1 so both neighbours exist. An unreachable
            // residue ends the run with false through the catch.
            for (int i=iStructure.iAAStart+1; i<=iStructure.iAAStop-1; i++)
            {
                if ((!iAtom1.jumpToAA(i-1)) || (!iAtom2.jumpToAA(i)) ||
                    (!iAtom3.jumpToAA(i+1)))
                    throw new Exception("Invalid amino acid position!");

                jAtomItem iItem1 = iAtom1.next(iAtomA);
                jAtomItem iItem2 = iAtom2.next(iAtomB);
                jAtomItem iItem3 = iAtom3.next(iAtomC);

                // Triples with any missing atom are skipped, not counted.
                if ((iItem1 == null) || (iItem2 == null) || (iItem3 == null)) continue;

                // Measure distance
                float fDistance1 = 0;
                float fDistance2 = 0;
                for (int k=0; k<3; k++)
                {
                    fDistance1 += Math.pow(
                        iItem1.getValue(k)-iItem2.getValue(k),2.0);
                    fDistance2 += Math.pow(
                        iItem2.getValue(k)-iItem3.getValue(k),2.0);
                }
                fDistance1 = (float)Math.sqrt(fDistance1);
                fDistance2 = (float)Math.sqrt(fDistance2);

                // Test distance
                if ((fDistance1 > 10.0) || (fDistance2 > 10.0))
                	continue;

                // Calculate angle
                float fCoss =
                      (iItem2.getValue(0) - iItem3.getValue(0)) * (iItem2.getValue(0) - iItem1.getValue(0))+
                      (iItem2.getValue(1) - iItem3.getValue(1)) * (iItem2.getValue(1) - iItem1.getValue(1))+
                      (iItem2.getValue(2) - iItem3.getValue(2)) * (iItem2.getValue(2) - iItem1.getValue(2));
                // The dot product of the vectors from B to C and from B to A, divided by the two
                // bond lengths, is the cosine of the angle at B. Only triples whose bond lengths
                // are both at most 10 reach this point.
                fCoss /= fDistance1 * fDistance2;

                // acos(-1) is pi, so this is the angle in degrees between 0 and 180, and a cosine
                // of 0 gives 90.
                float fAngle = (float)(180.0 * Math.acos(fCoss) / Math.acos(-1.0));

                incrementCounter(fAngle);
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

        double dPosition = iBodies[0].iMin + index * iBodies[0].dStep;

        // Spheral
        double dNormalizedVolume = JPDBUtility.roundNumber(lDistribution[index] / (iBodies[0].dStep*lTotalNumber),iDecimalNumber);
        
        // The count over step times total is the fraction of angles per degree, rounded to
        // iDecimalNumber places. Multiplying by 180/π gives a density per radian, and since sin θ
        // integrates to 2 over 0..π, a value of 1 means a spread as on a sphere. Example: count
        // 50, total 1000, step 10 and bin start 80 give centre 85, sin about 0.9962, and
        // 0.005·2/0.9962·57.30 ≈ 0.575.
        double dRadianConversion = 180.0 / Math.PI;
        // Divides out the sin θ volume factor, taken at the bin centre and as a magnitude, so the
        // bins at 0 and ±180 degrees stay finite and those below zero stay positive.
        dNormalized[0] = dNormalizedVolume * (2.0 / Math.abs(Math.sin(Math.toRadians(dPosition + iBodies[0].dStep / 2)))) * dRadianConversion;

        return dNormalized;
    }

    @Override
    public String getName()
    {
        return sName+"_"+iAtomA.getCode()+"-"+iAtomB.getCode()+"-"+iAtomC.getCode();
    }
}
