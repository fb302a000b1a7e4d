/*
 * Holds prototype statistics and runs private copies of them per structure. The first run for a
 * structure ID builds a jStructureStatistics that clones every prototype and carries a one-permit
 * semaphore. Calls on the same structure therefore take turns, while different structures can run
 * side by side. export walks every structure's copies and writes each to its own directory named
 * after the structure path. The prototypes themselves never receive data, and the BI settings only
 * affect export.
 */
package statistics;

import engine.jTaskLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

import parser.JPDBException;
import parser.JPDBUtility;
import parser.jPDBAtom;
import parser.jStructure;

import beltenix.JBeltenix;

public class JPDBStatisticsList extends ArrayList<JPDBStatistics> implements Cloneable{

    /**
     * Keyed by structure ID; entries are only added, under iMutex.
     */
    private transient HashMap<Integer, jStructureStatistics> iLockerMap = new HashMap<Integer, jStructureStatistics>();
    /**
     * Set to the list itself, so the map is guarded by the same monitor as synchronizing on this
     * list.
     */
    private final transient Object iMutex;
    private boolean bCalculateBI = false;
    private int iBITemperature = 300;

    /* per-structure lock and private copies of the statistics */
    private class jStructureStatistics{

        Semaphore iLocker = null;
        ArrayList<JPDBStatistics> iList = null;
        String sName = "";

        public jStructureStatistics(jStructure iStructure){
            iLocker = new Semaphore(1);
            sName = iStructure.getPath();
            iList = new ArrayList<JPDBStatistics>();
            // Copies the prototypes present at creation time; prototypes added later do not reach
            // structures already in the map.
            for(int i=0; i<size(); ++i){
                iList.add((JPDBStatistics)JPDBStatisticsList.this.get(i).clone());
            }
        }
    }

    public JPDBStatisticsList(){
        super();
        this.iMutex = this;
    }

    @Override
    public Object clone(){
        JPDBStatisticsList iResult = new JPDBStatisticsList();
        try{
            for (int i = 0; i < size(); ++i){
                iResult.add((JPDBStatistics)get(i).clone());
            }
            iResult.bCalculateBI = bCalculateBI;
            iResult.iBITemperature = iBITemperature;
        }catch(Exception e){
            iResult = null;
        }
        return iResult;
    }

    /**
     * Lookup and creation happen together under the mutex, so two threads with the same ID get the
     * same entry; its name comes from the path of the first structure seen.
     */
    private Semaphore getLocker(jStructure iStructure){
        jStructureStatistics iLocker = null;
        synchronized (iMutex) {
            iLocker = iLockerMap.get(iStructure.getID());
            if(iLocker == null){
                iLocker = new jStructureStatistics(iStructure);
                iLockerMap.put(iStructure.getID(),iLocker);
            }
        }
        return iLocker!=null?iLocker.iLocker:null;
    }

    /**
     * Setting a temperature also turns the calculation on.
     */
    public void setBITemperature(int iTemperature){
        this.bCalculateBI = true;
        this.iBITemperature = iTemperature;
    }

    public void setCalculateBI(boolean bCalculate){
        this.bCalculateBI = bCalculate;
    }

    public int getBITemperature(){
        return this.iBITemperature;
    }

    public boolean getCalculateBI(){
        return this.bCalculateBI;
    }

    /**
     * Runs every copy for each model from 1 to the atom's model count, skipping models the PDB
     * reports as invalid. Any exception is logged with the PDB ID and residue range, and the
     * method then returns false.
     */
    public boolean run(jPDBAtom iPDBAtom, jStructure iStructure){
        if(iPDBAtom==null || iStructure==null) return false;
        boolean bResult = true;
        int iModelNumber = iPDBAtom.getModelNumber();
        Semaphore iLocker = getLocker(iStructure);
        boolean bAcquired = false;
        try{
            if(iLocker == null) throw new Exception("Unable to acquire locker");
            iLocker.acquire();
            bAcquired = true;

            int iID = iStructure.getID();
            // Read under iMutex, as other threads may be inserting entries in getLocker.
            jStructureStatistics iSStructure;
            synchronized (iMutex) {
                iSStructure = iLockerMap.get(iID);
            }
            ArrayList<JPDBStatistics> iList = iSStructure.iList;
            for(int iModel=1; iModel<=iModelNumber; ++iModel){
                if(iPDBAtom.getPDB().isValidStructure(iStructure,iModel)){
                    for(int i=0; i<iList.size(); ++i){
                        JPDBStatistics iStatistic = iList.get(i);
                        if(iStatistic==null){
                            continue;
                        }
                        /* run single check */
                        iStatistic.run(iPDBAtom, iStructure, iModel);
                    }
                }
            }
        }catch(Exception ex){
            bResult = false;
            String sError = iPDBAtom.getPDB().getID()+": "+ex.getMessage()+"("+iStructure.iAAStart+" - "+iStructure.iAAStop+")";
            jTaskLog.getInstance().addLog(sError);
        }finally{
            // Releases only after a successful acquire, so an interrupted wait does not hand back
            // a permit it never took.
            if(bAcquired){
                iLocker.release();
            }
        }
        return bResult;
    }

    public boolean export(String sDirectory){
        // Passes -1 to each statistic to disable Boltzmann-inversion columns.
        int iTemperature = bCalculateBI?iBITemperature:-1;

        boolean bResult=true;
        // A failure in one statistic is logged and the loop moves on to the rest; the overall
        // result is false if any failed.
        for(int iStructureID : iLockerMap.keySet()){
            jStructureStatistics iSStat = iLockerMap.get(iStructureID);
            ArrayList<JPDBStatistics> iList = iSStat.iList;
            for(int i=0; i<iList.size(); ++i){
                JPDBStatistics iItem = iList.get(i);
                if(iItem==null){
                    continue;
                }
                /* save the statistics to a file */
                try{
                    // Output goes to one subdirectory per structure path, under each statistic's
                    // own output directory, which lies under sDirectory when relative.
                    File iOutputDirectory = new File(iItem.getOutputDirectory());
                    if(!iOutputDirectory.isAbsolute()) iOutputDirectory = new File(sDirectory, iItem.getOutputDirectory());
                    // E.g. directory "out", statistic directory "./Statistics" and structure path
                    // "1abc" give out/./Statistics/1abc, to which the output name is added.
                    String sStatDirectory = iOutputDirectory.getPath()+File.separator+iSStat.sName;
                    JBeltenix.createDirectory(sStatDirectory);
                    String sOutputPath = sStatDirectory+File.separator+iItem.getOutputName();
                    /* handle path */
                    sOutputPath = JPDBUtility.getAbsolutePath(sOutputPath);
                    System.out.println("Saving "+iSStat.sName+" to '"+sOutputPath+"'");
                    if(!iItem.export(sOutputPath, iTemperature))
                        throw new JPDBException("Unable to save statistic: "+iItem.getOutputName(), jTaskLog.logEvent.iLogSevere);
                }catch (JPDBException ex) {
                        jTaskLog.getInstance().addLog(ex, ex.getEvent());
                        bResult = false;
                }catch(Exception e){
                    jTaskLog.getInstance().addLog(e, jTaskLog.logEvent.iLogSevere);
                    bResult = false;
                }
            }
        }
        return bResult;
    }
}
