package statistics;

import engine.jTaskOptions;

import parser.jPDBAtom;
import parser.jPDBAtom.AtomIterator;
import parser.jPDBAtom.jAtomChain;
import parser.jPDBAtom.jAtomItem;
import parser.jPDBAtom.jAtomBitmask.jAtom;
import parser.jStructure;

/**
 * Histogram of distances between atom A of each residue of the structure and atom B of each
 * residue of the model's other chains, counted only when the residue types match lists A and B.
 */
public class JDistributionGrNonBonded extends JPDBDistribution
{
    private double dGirationRatio = 23.0;
    private double dGamma = 1.5;

    private final jAtom iAtomA;
    private final jAtom iAtomB;
    private final JDistributionAA.jAminoList iAminoListA;
    private final JDistributionAA.jAminoList iAminoListB;

    public JDistributionGrNonBonded (jTaskOptions iOption) throws Exception
    {
        super ("Gr non bonded",iOption);

        dGirationRatio = iOptions.getOption("GirationRatio",dGirationRatio);
        dGamma = iOptions.getOption("Gamma",dGamma);

        iOptions.setOption("GirationRatio",dGirationRatio);
        iOptions.setOption("Gamma",dGamma);

        iAtomA = iOptions.getOption("Atom A",jAtom.iAtomCA);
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
        iBody[0] = new jVariableData(2, 20, 200);

        setVariables(iBody);
    }

    @Override
    public boolean run (jPDBAtom iPDBAtom,jStructure iStructure,int iModel)
    {
        if (iStructure == null) return false;

        boolean bResult = true;

        jAtomChain atomChain = iPDBAtom.getAtomChain(iStructure.sChainID, iModel);
        String[] sChainList = iPDBAtom.getPDB().getChainList();

        try
        {
            AtomIterator iAtom1 = (AtomIterator) iPDBAtom.atomIterator(iStructure, iModel);

            for (int i=iStructure.iAAStart; i<=iStructure.iAAStop; i++)
            {
                // Residue numbers missing from the chain are skipped
                if (atomChain.getFirstResidueAtomIndex(i) == -1) continue;
                iAtom1.jumpToAA(i);
                jAtomItem iItem1 = iAtom1.next(iAtomA);
                if ((iItem1 == null) || !iAminoListA.contains(atomChain.getResidue(iItem1))) continue;

                for (int k=0; k<sChainList.length; k++)
                {
                    jAtomChain otherChain = iPDBAtom.getAtomChain(sChainList[k], iModel);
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
        dNormalized[1] = lDistribution[index] / (d4Pi * (1-(0.75*dPosition/dGirationRatio)
                + 0.0625 * Math.pow(dPosition/dGirationRatio,3.0)));
        dNormalized[2] = lDistribution[index] / Math.pow(dPosition,dGamma);

        return dNormalized;
    }

    @Override
    public String getName()
    {
        String sID = ""+iAminoListA.hashCode()+iAminoListB.hashCode();
        return sName+"_"+iAtomA.getCode()+"-"+iAtomB.getCode()+"_"+sID;
    }
}
