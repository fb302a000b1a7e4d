package statistics;

import engine.jTaskOptions;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import parser.JPDBUtility;
import parser.jPDBAtom;
import parser.jStructure;

/**
 * Joint histogram over every variable in iBodies; subclasses supply the axes in initVariableData
 * and count one hit per cell through iMatrix.incrementValue from run.
 */
public abstract class JPDBCorrelation extends JPDBStatistics{

    protected final static transient int iDecimalNumber = 5;
    protected final static transient int iColumnSize = 15;

    protected transient jMatrix iMatrix = new jMatrix();
    protected transient String sName = "";
    private transient int iBITemperature = -1;

    /**
     * Cells are allocated only when first counted, since three axes of 201 bins make 201^3 cells.
     */
    protected class jMatrix{

        /**
         * The key packs the cell's indices in mixed radix; the array is a one-slot mutable count.
         */
        private final TreeMap<Long, long[]> iCells = new TreeMap<Long, long[]>();
        private long lTotalNumber = 0;

        /**
         * Counts one hit in the cell; an index of -1 on any axis (out of range) is ignored.
         */
        public void incrementValue(int... index){
            long lKey = 0;
            for(int i=0; i<index.length; ++i){
                if(index[i] == -1) return;
                // Base iSize+1 because bins run from 0 to iSize inclusive. With two axes of iSize
                // 200 (base 201), indices (3, 5) give 3*201+5 = 608.
                lKey = lKey*(iBodies[i].iSize+1) + index[i];
            }
            long[] lCell = iCells.get(lKey);
            if(lCell == null){
                lCell = new long[1];
                iCells.put(lKey, lCell);
            }
            lCell[0]++;
            lTotalNumber++;
        }

        private int[] getIndices(long lKey){
            int[] index = new int[iBodies.length];
            for(int i=iBodies.length-1; i>=0; --i){
                // Unpacks from the last axis: 608 % 201 = 5, 608 / 201 = 3. Correct only when
                // incrementValue got exactly one index per axis of iBodies, in order.
                index[i] = (int)(lKey % (iBodies[i].iSize+1));
                lKey /= (iBodies[i].iSize+1);
            }
            return index;
        }
    }

    protected JPDBCorrelation(String sName, jTaskOptions iOptions) throws Exception{
        super(iOptions);

        this.sName = sName;
        this.iOptions = iOptions!=null?iOptions.clone():new jTaskOptions();
        // Called from this constructor, so subclass fields still hold their defaults; it gets the
        // argument as passed, which may be null, not the copy.
        initVariableData(iOptions);
    }

    protected abstract void initVariableData(jTaskOptions iOptions);

    @Override
    public abstract boolean run(jPDBAtom iPDBAtom, jStructure iStructure, int iModel);

    /**
     * Bin of dValue on axis iAxis, or -1 outside [iMin, iMax] after rounding.
     */
    protected int getIndex(int iAxis, double dValue){
        // Rounds to the nearest bin, so a value up to half a step below iMin still lands in bin 0.
        // With iMin 0 and step 0.1: 0.26 gives bin 3, -0.04 gives bin 0.
        int iIndex = (int)Math.round((dValue - iBodies[iAxis].iMin)/iBodies[iAxis].dStep);
        if(iIndex < 0 || iIndex > iBodies[iAxis].iSize){
            iIndex = -1;
        }
        return iIndex;
    }

    @Override
    public String getName(){
        return this.sName;
    }

    @Override
    public boolean export(String sPath, int iBITemperature) throws Exception{
        // Kept for the BI column; -1, the initial value, leaves that column out.
        this.iBITemperature = iBITemperature;
        return exportCube(sPath);
    }

    protected boolean exportCube(String sPath) throws Exception{
        int[] order = new int[iBodies.length];
        for(int i=0; i<order.length; ++i){
            order[i] = i;
        }
        return exportCube(sPath, order);
    }

    /**
     * Writes sPath.dat, one line per non-empty cell: the bin value of each axis, axis i in column
     * order[i], then the raw count, the density (count over total and cell volume) and, unless
     * the temperature is -1, its Boltzmann inversion.
     */
    protected boolean exportCube(String sPath, int[] order) throws Exception{
        double dVolume = 1;
        for(int i=0; i<iBodies.length; ++i){
            dVolume *= iBodies[i].dStep;
        }
        BufferedWriter buffer = null;
        try{
            buffer = new BufferedWriter(new FileWriter(sPath + ".dat"));
            // TreeMap order, so lines come sorted by key, the first axis changing slowest.
            for(Map.Entry<Long, long[]> iCell : iMatrix.iCells.entrySet()){
                int[] index = iMatrix.getIndices(iCell.getKey());
                String[] sColumns = new String[iBodies.length];
                for(int i=0; i<iBodies.length; ++i){
                    double dColumnIndex = JPDBUtility.roundNumber(iBodies[i].iMin + index[i]*iBodies[i].dStep, iDecimalNumber);
                    // Right-aligned in iColumnSize characters; a longer value widens its column.
                    sColumns[order[i]] = String.format("%1$"+iColumnSize+"s", ""+dColumnIndex);
                }
                long lCount = iCell.getValue()[0];
                // Steps 0.1 and 5 make a volume of 0.5; 10 of 1000 hits give 10/(0.5*1000) = 0.02.
                // Density times volume sums to 1 over all cells.
                double dDensity = lCount/(dVolume*iMatrix.lTotalNumber);
                String sLine = String.join("", sColumns);
                sLine += String.format("%1$"+iColumnSize+"s", ""+lCount);
                sLine += String.format("%1$"+iColumnSize+"s", ""+JPDBUtility.roundNumber(dDensity, iDecimalNumber));
                if(iBITemperature != -1){
                    sLine += String.format("%1$"+iColumnSize+"s", ""+JPDBUtility.roundNumber(calculateBI(dDensity, iBITemperature), iDecimalNumber));
                }
                buffer.write(sLine);
                buffer.newLine();
            }
        }finally{
            try{
                if(buffer != null){
                    buffer.close();
                }
            }catch(IOException ex){}
        }
        return true;
    }
}
