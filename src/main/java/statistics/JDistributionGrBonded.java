/*
 * Builds a histogram of distances between atom A of residue i and atom B of every later residue j
 * of one chain. A pair counts only when residue i's name is in list A and residue j's name is in
 * list B. The atom types, both lists, a gyration radius and an exponent come from the task
 * options, and the last two feed normalize. normalize returns three versions of each bin: over a
 * sphere surface, over that surface with a size-dependent correction, and over a power of the
 * distance.
 */
package statistics;

import engine.jTaskOptions;

import parser.jPDBAtom;
import parser.jPDBAtom.AtomIterator;
import parser.jPDBAtom.jAtomChain;
import parser.jPDBAtom.jAtomItem;
import parser.jPDBAtom.jAtomBitmask.jAtom;
import parser.jStructure;

public class JDistributionGrBonded extends JPDBDistribution
{
    /**
     * This default gyration radius is replaced by the "GirationRatio" option in the constructor
     * and is used in the second normalisation.
     */
    private double dGyrationRatio = 23.0;
    /**
     * This default exponent for the third normalisation is replaced by the "Gamma" option.
     */
    private double dGamma = 1.5;

    protected final jAtom iAtomA;
    protected final jAtom iAtomB;
    protected final JDistributionAA.jAminoList iAminoListA;
    protected final JDistributionAA.jAminoList iAminoListB;

    public JDistributionGrBonded (jTaskOptions iOption) throws Exception
    {
        this ("Gr bonded",iOption);
    }

    /**
     * Same options, normalisations and name pattern under another name.
     */
    protected JDistributionGrBonded (String sName,jTaskOptions iOption) throws Exception
    {
        super (sName,iOption);
        
        dGyrationRatio = iOptions.getOption("GirationRatio",dGyrationRatio);
        dGamma = iOptions.getOption("Gamma",dGamma);

        iOptions.setOption("GirationRatio",dGyrationRatio);
        iOptions.setOption("Gamma",dGamma);

        iAtomA = iOptions.getOption("Atom A",jAtom.iAtomCA);
        // Both lists default to empty. With an empty list contains is false for every name, so run
        // counts nothing until residue names are set.
        iAminoListA = iOptions.getOption("AA List A",new JDistributionAA.jAminoList());

        iAtomB = iOptions.getOption("Atom B",jAtom.iAtomCA);
        iAminoListB = iOptions.getOption("AA List B",new JDistributionAA.jAminoList());

        iOptions.setOption("Atom A",iAtomA);
        iOptions.setOption("Atom B",iAtomB);

        iOptions.setOption("AA List A",iAminoListA);
        iOptions.setOption("AA List B",iAminoListB);
    }

    @Override
    protected void initVariableData (jTaskOptions iOption)
    {
        iBodies = getVariables();
        if (iBodies != null) return;
        
        jVariableData iBody[] = new jVariableData[1];

        // Distance
        iBody[0] = new jVariableData(DEFAULT_DISTANCE_MIN, DEFAULT_DISTANCE_MAX, DEFAULT_DISTANCE_SIZE);

        setVariables(iBody);
    }

    @Override
    public boolean run (jPDBAtom iPDBAtom,jStructure iStructure,int iModel)
    {
        if (iStructure == null) return false;
        
        boolean bResult = true;
        
        // Fast access chain
        jAtomChain atomChain = iPDBAtom.getAtomChain(iStructure.sChainID, iModel);

        try
        {
            // Select Atom A at position i
            AtomIterator iAtom1 = (AtomIterator) iPDBAtom.atomIterator(iStructure, iModel);

            // Select Atom B at position >= i+1
            AtomIterator iAtom2 = (AtomIterator) iPDBAtom.atomIterator(iStructure, iModel);

            // Walk over all residues of chain: AAstart -> AAstop-1
            for (int i=iStructure.iAAStart; i<=iStructure.iAAStop-1; i++)
            {
                // All pairs with i<j are visited, so each residue pair is measured once and a
                // residue never pairs with itself. A chain of n residues gives n(n-1)/2 pairs.
                for (int j=i+1; j<=iStructure.iAAStop; j++)
                {
                    // Both iterators are re-positioned for every pair, so each lookup starts from
                    // its own residue regardless of earlier next calls. An unreachable residue
                    // ends the run with false.
                    if ((!iAtom1.jumpToAA(i)) || (!iAtom2.jumpToAA(j)))
                        throw new Exception("Invalid amino acid position!");

                    jAtomItem iItem1 = iAtom1.next(iAtomA);
                    jAtomItem iItem2 = iAtom2.next(iAtomB);

                    if ((iItem1 == null) || (iItem2 == null)) continue;

                    // Check residue types
                    String sResidue1 = atomChain.getResidue(iItem1);
                    String sResidue2 = atomChain.getResidue(iItem2);

                    // Order matters: a pair counts only when the residue from list A comes earlier
                    // in the chain.
                    if ((iAminoListA.contains(sResidue1)) &&
                        (iAminoListB.contains(sResidue2)))
                    {
                        // Measure distance A-B
                        float fDistance = 0;
                        for (int k=0; k<3; k++) fDistance += Math.pow(
                            iItem1.getValue(k)-iItem2.getValue(k),2.0);
                        fDistance = (float)Math.sqrt(fDistance);

                        incrementCounter(fDistance);
                    }
                }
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
        double dNormalized[] = new double[3];
        
        double dPosition = iBodies[0].iMin + index * iBodies[0].dStep;
        double d4Pi = (4.0 * Math.PI * Math.pow(dPosition,2.0));
        
        dNormalized[0] = lDistribution[index] / d4Pi;
        // The sphere area is scaled by 1 - 3r/(4Rg) + (r/Rg)³/16. For r 11.5 and Rg 23 that is 1 -
        // 0.375 + 0.0078 ≈ 0.633, so the divisor is about 1662·0.633 ≈ 1052.
        dNormalized[1] = lDistribution[index] / (d4Pi * (1-(0.75*dPosition/dGyrationRatio)
                + 0.0625 * Math.pow(dPosition/dGyrationRatio,3.0)));
        // With Gamma 1.5 and r 11.5 the divisor is 11.5^1.5 ≈ 39.0.
        dNormalized[2] = lDistribution[index] / Math.pow(dPosition,dGamma);
        
        return dNormalized;
    }

    @Override
    public String getName()
    {
        // The two list hash codes are concatenated as decimal text. List.hashCode depends on the
        // elements and their order, so equal lists in the same order give the same name.
        String sID = ""+iAminoListA.hashCode()+iAminoListB.hashCode();
        return sName+"_"+iAtomA.getCode()+"-"+iAtomB.getCode()+"_"+sID;
    }
}
