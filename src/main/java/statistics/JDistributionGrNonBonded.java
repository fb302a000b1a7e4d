package statistics;

import engine.jTaskOptions;

import parser.jPDBAtom;
import parser.jPDBAtom.AtomIterator;
import parser.jPDBAtom.jAtomChain;
import parser.jPDBAtom.jAtomItem;
import parser.jStructure;

/**
 * Histogram of distances between atom A of each residue of the structure and atom B of each
 * residue of the model's other chains, counted only when the residue types match lists A and B.
 * Options, normalisations and name pattern are those of Gr bonded.
 */
public class JDistributionGrNonBonded extends JDistributionGrBonded
{
    public JDistributionGrNonBonded (jTaskOptions iOption) throws Exception
    {
        super ("Gr non bonded",iOption);
    }

    @Override
    public boolean run (jPDBAtom iPDBAtom,jStructure iStructure,int iModel)
    {
        if (iStructure == null) return false;

        boolean bResult = true;

        // Chain of the structure in this model; only residues iAAStart to iAAStop are taken from
        // it.
        jAtomChain atomChain = iPDBAtom.getAtomChain(iStructure.sChainID, iModel);
        // Every chain of the PDB; one absent from this model gives a null chain and is skipped.
        String[] sChainList = iPDBAtom.getPDB().getChainList();

        try
        {
            AtomIterator iAtom1 = (AtomIterator) iPDBAtom.atomIterator(iStructure, iModel);

            for (int i=iStructure.iAAStart; i<=iStructure.iAAStop; i++)
            {
                // Residue numbers missing from the chain are skipped
                if (atomChain.getFirstResidueAtomIndex(i) == -1) continue;
                iAtom1.jumpToAA(i);
                // Only the first atom named iAtomA in the residue is used.
                jAtomItem iItem1 = iAtom1.next(iAtomA);
                if ((iItem1 == null) || !iAminoListA.contains(atomChain.getResidue(iItem1))) continue;

                for (int k=0; k<sChainList.length; k++)
                {
                    jAtomChain otherChain = iPDBAtom.getAtomChain(sChainList[k], iModel);
                    // The structure's own chain is left out, so only pairs across chains are
                    // counted.
                    if (sChainList[k].equals(iStructure.sChainID) || (otherChain == null)) continue;

                    AtomIterator iAtom2 = (AtomIterator) iPDBAtom.atomIterator(sChainList[k], iModel, otherChain.getAAStart(), otherChain.getAAStop());
                    for (int j=otherChain.getAAStart(); j<=otherChain.getAAStop(); j++)
                    {
                        if (otherChain.getFirstResidueAtomIndex(j) == -1) continue;
                        iAtom2.jumpToAA(j);
                        jAtomItem iItem2 = iAtom2.next(iAtomB);
                        if ((iItem2 == null) || !iAminoListB.contains(otherChain.getResidue(iItem2))) continue;

                        // Measure distance A-B
                        float fDistance = 0;
                        // Euclidean distance; the compound += narrows each double term to float.
                        for (int l=0; l<3; l++) fDistance += Math.pow(
                            iItem1.getValue(l)-iItem2.getValue(l),2.0);
                        fDistance = (float)Math.sqrt(fDistance);

                        incrementCounter(fDistance);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any exception ends the run with false; distances already counted stay in the
            // histogram.
            bResult = false;
        }

        return bResult;
    }
}
