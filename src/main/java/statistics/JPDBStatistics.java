/*
 * Base for statistics gathered over structures. It holds the options, the output location and the
 * variable ranges. setVariables stores the ranges both in iBodies and in the options under the
 * "variableOptions" key; getVariables reads them back from the options and toString skips them.
 * Subclasses do the per-model work in run and write files in export. calculateBI turns a
 * probability into an energy, and clone rebuilds an instance through the subclass constructor that
 * takes jTaskOptions.
 */
package statistics;

import engine.jTaskOptions;

import java.io.File;
import java.io.Serializable;

import parser.jPDBAtom;
import parser.jStructure;

public abstract class JPDBStatistics implements Serializable{

    public final static transient int DEFAULT_DISTANCE_MIN = 2;
    public final static transient int DEFAULT_DISTANCE_MAX = 20;
    public final static transient int DEFAULT_DISTANCE_SIZE = 200;

    public final static transient int DEFAULT_ANGLE_MIN = -180;
    public final static transient int DEFAULT_ANGLE_MAX = 180;
    public final static transient int DEFAULT_ANGLE_SIZE = 200;

    protected String sOutputDirectory = "."+File.separator+"Statistics";
    protected String sOutputName = null;
    protected jTaskOptions iOptions = null;
    protected final static transient String sVariableData = "variableOptions";
    /**
     * Boltzmann constant in kcal/(mol·K), used by calculateBI.
     */
    private static transient double dBoltzmannConstant = (.0019872041);  //k_B

    protected transient jVariableData[] iBodies=null;

    public JPDBStatistics(jTaskOptions iOptions){
        this.iOptions = iOptions;
    }

    /**
     * Range of one variable; dStep = (max-min)/size, e.g. 2..20 with 200 gives 0.09; a size of
     * zero makes the step infinite.
     */
    public static class jVariableData{

        public int iMin;
        public int iMax;
        public int iSize;
        public double dStep;
        public String name = "";

        public jVariableData(int iMin, int iMax, int iSize){
            this.iMin = iMin;
            this.iMax = iMax;
            this.iSize = iSize;
            this.dStep = (double)(iMax - iMin)/(iSize);
        }

        public jVariableData(String sName, int iMin, int iMax, int iSize){
            this(iMin, iMax, iSize);
            this.name = sName;
        }
    }

    public abstract boolean run(jPDBAtom iPDBAtom, jStructure iStructure, int iModel);
    public abstract boolean export(String sPath, int iBITemperature) throws Exception;

    public jTaskOptions getParameters(){
        return this.iOptions;
    }

    public String getOutputDirectory(){
        return this.sOutputDirectory;
    }

    /**
     * Without an explicit name, derives one from getName by removing commas and turning spaces
     * into underscores, e.g. "Distance, CA" becomes "Distance_CA".
     */
    public String getOutputName(){
        if(this.sOutputName == null){
            return getName().replaceAll(",","").replace(' ', '_');
        }else{
            return this.sOutputName;
        }
    }

    public void setOutputDirectory(String sDirectory){
        this.sOutputDirectory = sDirectory;
    }

    public void setOutputName(String sName){
        this.sOutputName = sName;
    }

    /**
     * Creates options when none exist, so the variables can always be recorded there as well as in
     * iBodies.
     */
    protected void setVariables(jVariableData[] iData){
        if(iOptions == null){
            iOptions = new jTaskOptions();
        }
        iOptions.setOption(sVariableData,iData);
        this.iBodies = iData;
    }

    /**
     * Computes -k_B*T*ln(p); e.g. T=300 and p=0.5 give about 0.4132, p=0 gives positive infinity
     * and a negative p gives NaN.
     */
    protected static double calculateBI(double dValue, int iTemperature){
        double dResult;
        try{
            dResult = -1.0*dBoltzmannConstant*iTemperature*Math.log(dValue);
        }catch(Exception e){
            dResult = Double.NEGATIVE_INFINITY;
        }
        return dResult;
    }

    public abstract String getName();

    @Override
    public String toString(){
        String sDescription = "";
        if(iBodies == null){
            return sDescription;
        }
        for(int i=0; i<iBodies.length; ++i){
            if(sDescription.isEmpty()){
                sDescription+=" (";
            }
            if(i!=0){
                sDescription+="; ";
            }
            sDescription+="Min: "+iBodies[i].iMin+", ";
            sDescription+="Max: "+iBodies[i].iMax+", ";
            sDescription+="Size: "+iBodies[i].iSize;
        }
        for(int i=0; i<iOptions.size(); ++i){
            if(iOptions.getOptionName(i).equals(sVariableData)){
                continue;
            }
            if(sDescription.isEmpty()){
                sDescription+=" (";
            }else{
                sDescription+="; ";
            }
            sDescription+=iOptions.getOptionName(i)+":"+iOptions.getOptionValue(i).toString();
        }
        if(sDescription.isEmpty()){
            sDescription="No description";
        }else{
            sDescription+=")";
        }
        return sDescription;
    }

    @Override
    public final Object clone(){
        JPDBStatistics iResult;
        try{
            iResult = this.getClass().getConstructor(jTaskOptions.class).newInstance(iOptions);
            iResult.sOutputDirectory = this.sOutputDirectory;
            iResult.sOutputName = this.sOutputName;
        }catch(Exception e){
            iResult = null;
        }
        return iResult;
    }

    /**
     * Reads the ranges from the options rather than from iBodies, so it returns null when no
     * options exist.
     */
    public final jVariableData[] getVariables(){
        if(iOptions == null) return null;
        return iOptions.<jVariableData[]>getOption(sVariableData,null);
    }
}
