/*
 * Counts values of one variable into a fixed-range histogram and writes it out as a column text
 * table for Gnuplot and, when enabled, as XML. Subclasses fill the histogram from run by calling
 * incrementCounter, which maps each value to a bin through getIndex using the range in iBodies[0];
 * the count array is created on the first lookup, so iBodies must already be set by then. export
 * reads the two save flags registered by the constructor and hands off to exportGnuplot and
 * exportXML. Both writers call normalize for each bin, so a subclass can add its own extra
 * columns.
 */
package statistics;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.DomDriver;

import engine.jTaskOptions;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

import parser.JPDBUtility;
import parser.jPDBAtom;
import parser.jStructure;

import beltenix.JBeltenix;

public abstract class JPDBDistribution extends JPDBStatistics{

    /**
     * Option keys for the two save flags; export reads them back under the same names.
     */
    private final static transient String sSaveXML = "Save XML format";
    private final static transient String sSaveGnuplot = "Save Gnuplot format";
    /**
     * Decimal places for rounded output and the right-aligned widths of the bin column and of
     * every other column.
     */
    protected final static transient int iDecimalNumber = 5;
    protected final static transient int iBinColumnSize = 10;
    protected final static transient int iColumnSize = 15;

    /**
     * One count per bin, iSize+1 entries, so both the minimum and the maximum of the range get a
     * bin.
     */
    protected transient long[] lDistribution = null;
    /**
     * Number of values that fell inside the range; out-of-range values are not counted, and this
     * is the divisor of the density column.
     */
    protected transient long lTotalNumber = 0;
    protected transient long lMaxValue = 0;
    protected transient String sName = "";


    /**
     * Keeps a clone of the given options, or fresh options when null, and passes the caller's
     * original argument (possibly null) to initVariableData.
     */
    protected JPDBDistribution(String sName, jTaskOptions iOptions) throws Exception{
        super(iOptions);

        this.sName = sName;
        this.iOptions = iOptions!=null?iOptions.clone():new jTaskOptions();
        this.lTotalNumber = 0;

        initVariableData(iOptions);
        
        // Gnuplot saving defaults to on unless the options already hold a value; the XML flag is
        // only registered in develop mode, and export treats a missing flag as off.
        this.iOptions.setOption(sSaveGnuplot, this.iOptions.getOption(sSaveGnuplot, Boolean.TRUE));
        if(JBeltenix.isDevelop()){
            this.iOptions.setOption(sSaveXML, this.iOptions.getOption(sSaveXML, Boolean.FALSE));
        }
    }

    protected abstract void initVariableData(jTaskOptions iOptions);

    /**
     * Throws when no variable ranges were registered, because the array size comes from the first
     * variable.
     */
    private void initArray() throws Exception{
        if(iBodies == null || iBodies.length < 1){
            throw new Exception("Invalid variable initialization");
        }
        int iArraySize = iBodies[0].iSize;
        lDistribution = new long[iArraySize+1];
        Arrays.fill(lDistribution, 0);
    }

    @Override
    public abstract boolean run(jPDBAtom iPDBAtom, jStructure iStructure, int iModel);

    protected int getIndex(double dValue) throws Exception{
        int iIndex = -1;
        if(lDistribution == null){
            initArray();
        }
        //Search for the bucket in which the number should be saved
        iIndex = (int)Math.round((dValue - iBodies[0].iMin)/iBodies[0].dStep);

        //Check range validity
        if(iIndex < 0 || iIndex > iBodies[0].iSize){
            iIndex = -1;
        }
        return iIndex;
    }

    /**
     * Returns no extra columns by default; a subclass may return per-bin values, which both
     * exporters append after the raw count.
     */
    protected double[] normalize(int index){
        return null;
    }

    @Override
    public String getName(){
        return this.sName;
    }

    /**
     * Rescans every bin and keeps the larger of each count and the stored maximum, so the stored
     * value never goes down.
     */
    public long getMaxValue(){
        for(int i=0; i<lDistribution.length; ++i){
            lMaxValue = Math.max(lMaxValue,lDistribution[i]);
        }
        return lMaxValue;
    }

    /**
     * Values outside the range are dropped without error and do not change the total.
     */
    protected void incrementCounter(float fValue) throws Exception{
        int index = getIndex(fValue);
        if(index != -1){
            /** increment the bucket */
            lDistribution[index]++;
            lTotalNumber++;
            lMaxValue = Math.max(lMaxValue,lDistribution[index]);
        }
    }

    /**
     * Appends ".dat" or ".xml" to the given path; the result of each writer is ignored, so this
     * returns true even if nothing was written.
     */
    @Override
    public boolean export(String sPath, int iBITemperature) throws Exception{
        /* Distribution */
        boolean bExportGnuplot = this.iOptions.getOption(sSaveGnuplot, Boolean.FALSE);
        if(bExportGnuplot){
            this.exportGnuplot(sPath + ".dat",iBITemperature);
        }
        boolean bExportXML = this.iOptions.getOption(sSaveXML, Boolean.FALSE);
        if(bExportXML){
            this.exportXML(sPath + ".xml",iBITemperature);
        }
        return true;
    }

    /**
     * Returns false without creating a file when the path is empty or no value has been looked up
     * yet; otherwise serializes this object through DistributionConverter, and errors while
     * closing the stream are ignored.
     */
    protected final boolean exportXML(String sPath, int iBITemperature) throws Exception{
        if(sPath == null || sPath.isEmpty() || lDistribution == null) {
            return false;
        }
        boolean bResult=true;
        FileOutputStream iOutputStream = null;
        try{
            iOutputStream = new FileOutputStream(new File(sPath));
            XStream xmlStream = new XStream(new DomDriver());
            xmlStream.registerConverter(new DistributionConverter());
            xmlStream.toXML(this,iOutputStream);
        }catch(Exception e) {
            throw e;
        }finally{
            try{
                if(iOutputStream != null){
                    iOutputStream.close();
                }
            }catch(IOException ex){}
        }
        return bResult;
    }

    /**
     * Writes one line per bin 0..iSize with the bin value, the raw count and the density
     * count/(step*total), e.g. 9 counts with step 1.8 and 1000 values give 0.005; when no value
     * fell in range, the total is zero and the density comes out NaN.
     */
    protected final boolean exportGnuplot(String sPath, int iBITemperature) throws Exception{
        if(sPath == null || sPath.isEmpty() || lDistribution == null){
            return false;
        }
        /* Prepare output file */
        boolean bResult=true;
        // A temperature of -1 means no Boltzmann-inversion columns.
        boolean bCalculateBI = (iBITemperature!=-1);
        BufferedWriter buffer = null;
        try{
            buffer = new BufferedWriter(new FileWriter(sPath));
            for(int i=0; i<=iBodies[0].iSize; ++i){
                double dColumnIndex = JPDBUtility.roundNumber((iBodies[0].iMin + i*iBodies[0].dStep),iDecimalNumber);
                double dNormalizedVolume = JPDBUtility.roundNumber((lDistribution[i]/(iBodies[0].dStep*lTotalNumber)),iDecimalNumber);

                String sLine = String.format("%1$"+iBinColumnSize+"s",""+dColumnIndex);
                sLine+=String.format("%1$"+iColumnSize+"s",""+lDistribution[i]);
                sLine+=String.format("%1$"+iColumnSize+"s",""+dNormalizedVolume);
                
                double[] dNormalized = normalize(i);
                if(dNormalized!=null){
                    for(int j=0; j<dNormalized.length; ++j){
                        sLine+=String.format("%1$"+iColumnSize+"s",""+JPDBUtility.roundNumber(dNormalized[j],iDecimalNumber));
                    }
                }
                // Inversion values are derived only from the subclass's normalize columns, not
                // from the raw density.
                if(bCalculateBI && dNormalized!=null){
                    for(int j=0; j<dNormalized.length; ++j){
                        double dBIValue = calculateBI(dNormalized[j],iBITemperature);
                        // A zero probability makes the logarithm negative infinity, so the energy
                        // is positive infinity and is written as the word instead of a number.
                        if(Double.isInfinite(dBIValue)){
                            sLine+=String.format("%1$"+iColumnSize+"s","infinite");
                        }else{
                            sLine+=String.format("%1$"+iColumnSize+"s",""+JPDBUtility.roundNumber(dBIValue,iDecimalNumber));
                        }
                    }
                }
                buffer.write(sLine);
                buffer.newLine();
            }
        }catch(Exception e) {
            throw e;
        }finally{
            try{
                if(buffer != null){
                    buffer.flush();
                    buffer.close();
                }
            }catch(IOException ex){}
        }
        return bResult;
    }

    /**
     * Writes min, max, step and size, then a data node with one bin per index carrying its value
     * as an attribute, a raw count and norm1..normN children; reading back is not supported.
     */
    public static class DistributionConverter implements Converter{

        @Override
        public void marshal(Object o, HierarchicalStreamWriter writer, MarshallingContext mc){
            JPDBDistribution iDistribution = (JPDBDistribution)o;
            // Writes no nodes at all when the distribution has no variable ranges.
            if(iDistribution == null || iDistribution.iBodies == null) return;
            /* statistics parameters */
            writer.startNode("min");
            writer.setValue(""+iDistribution.iBodies[0].iMin);
            writer.endNode();
            writer.startNode("max");
            writer.setValue(""+iDistribution.iBodies[0].iMax);
            writer.endNode();
            writer.startNode("step");
            writer.setValue(""+iDistribution.iBodies[0].dStep);
            writer.endNode();
            writer.startNode("size");
            writer.setValue(""+iDistribution.iBodies[0].iSize);
            writer.endNode();
            /* distribution */
            writer.startNode("data");
            for(int i=0; i<=iDistribution.iBodies[0].iSize; ++i){
                double dColumnIndex = JPDBUtility.roundNumber((iDistribution.iBodies[0].iMin + i*iDistribution.iBodies[0].dStep),iDecimalNumber);
                writer.startNode("bin");
                writer.addAttribute("value",""+dColumnIndex);
                writer.startNode("raw");
                writer.setValue(""+iDistribution.lDistribution[i]);
                writer.endNode();
                /* normalization */
                double[] dNormalized = iDistribution.normalize(i);
                if(dNormalized!=null){
                    for(int j=0; j<dNormalized.length; ++j){
                        writer.startNode("norm"+(j+1));
                        writer.setValue(dNormalized[j]+"");
                        writer.endNode();
                    }
                }
                writer.endNode();
            }
            writer.endNode();
        }

        @Override
        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext uc){
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public boolean canConvert(Class type) {
            // Accepts the base class and any subclass.
            return JPDBDistribution.class.isAssignableFrom(type);
        }
    }
}
