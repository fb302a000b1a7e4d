/*
 * Provides jAminoList, a list of residue-name strings that round-trips through a
 * semicolon-separated text form. The distribution constructor reads such a list from the "AA List"
 * option, defaulting to an empty list. It then writes the list back, so the options hold the list
 * in use.
 */
package statistics;

import engine.jTaskLog;
import engine.jTaskOptions;

import java.util.ArrayList;

import parser.jPDBAtom;
import parser.jStructure;

public class JDistributionAA extends JPDBDistribution
{
    private final jAminoList iAminoList;

    public JDistributionAA (jTaskOptions iOption) throws Exception
    {
        super ("Aminoacid frequence",iOption);
        iAminoList = iOptions.getOption("AA List",new jAminoList());
        iOptions.setOption("AA List",iAminoList);
    }

    @Override
    protected void initVariableData (jTaskOptions iOption)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean run (jPDBAtom iPDBAtom,jStructure iStructure,int iModel)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public static class jAminoList extends ArrayList<String>
    {
        public jAminoList()
        {
        }

        /**
         * Splits on semicolons and drops empty pieces, so "ALA;;GLY" yields ALA and GLY. A null
         * argument throws inside the try and is only logged, leaving the list empty.
         */
        public jAminoList(String sList)
        {
            try
            {
                String sAAList[] = sList.split(";");
                if (sAAList == null) return;
                
                for (int i=0; i<sAAList.length; i++)
                    if ((sAAList[i] != null) && (!sAAList[i].isEmpty()))
                        this.add(sAAList[i]);
            }
            catch (Exception e)
            {
                jTaskLog.getInstance().addLog(e,jTaskLog.logEvent.iLogSevere);
            }
        }

        @Override
        public String toString()
        {
            // Joins items with semicolons and no trailing separator, so ALA and GLY give
            // "ALA;GLY", the form the String constructor reads back.
            String sResult = "";
            for (int k=0; k<this.size(); k++)
            {
                if (!sResult.isEmpty()) sResult += ";";
                sResult += ""+this.get(k);
            }
            return sResult;
        }
    }
}
