/*
 * Extracts pieces of protein structures from PDB entries on parallel threads and writes them into
 * one folder per structure type under an export directory. The outer worker creates the export
 * folders, queues the item list, adds one jStructureExport task per available processor and runs
 * them through the base execute, which blocks until every task ends. Each task takes items from
 * the shared work list until the list is empty. For each entry it parses the file, then runs
 * whole-chain statistics, Helix_310 complexes, single secondary structures, sheets and custom
 * sequences, in that order. Each task numbers its exported files with its own serial counter,
 * iStructureCount.
 */
package engine;

import java.io.File;
import java.util.EnumMap;
import java.util.Iterator;

import javax.swing.SwingWorker;

import engine.JPDBItemList.JPDBItem;

import parser.JPDBException;
import parser.jPDBAtom;
import parser.jPDBAtom.jAtomBitmask;
import parser.jPDBParser;
import parser.jPDBRegex;
import parser.jPDBRegex.jRegexItem;
import parser.jPDBSStructure;
import parser.jPDBSStructure.eStructureType;
import parser.jPDBSStructure.iSheetStructure;
import parser.jPDBSStructure.iStrandStructure;
import parser.jPDBSStructure.iStructure;
import parser.jStructure;

import beltenix.JBeltenix;

import statistics.JPDBStatisticsList;

public class JBeltenixWorker extends jTaskMultiWorker<JPDBItem>
{
	//<editor-fold desc="Private Variables">
	private final JBeltenixOptions iOptions;
	/**
	 * Built by joining ExportDir and ExportFolder with no separator between them, e.g. "/data/" +
	 * "run1" gives "/data/run1"; if both options are missing the result is "////".
	 */
	private final String sMainDirectory;
	//</editor-fold>

	//<editor-fold desc="Public Functions">
	public JBeltenixWorker(File iXML)
	{
		this(JBeltenixOptions.loadXML(iXML));
	}

	public JBeltenixWorker(JBeltenixOptions iOptions)
	{
		super();
		this.iOptions = iOptions;

		// Create Output folder
		String sDirectory = iOptions.getOption("ExportDir", "//");
		String sFolder = iOptions.getOption("ExportFolder", "//");
		sMainDirectory = sDirectory + sFolder;
		JBeltenix.createDirectory(sMainDirectory);
	}

	@Override
	public boolean execute()
	{
		// One export task is created per processor reported by the runtime.
		int iThreadNumber = Runtime.getRuntime().availableProcessors();
		try
		{
			final boolean bExport310Complex = iOptions.getOption("Export310Complex", false);
			final String s310ComplexDirectory = sMainDirectory + File.separator + jPDBSStructure.eStructureType.getStructurePath(jPDBSStructure.eStructureType.Helix_310) + "_separated";
			final jPDBRegex iCustomExport = iOptions.getOption("CustomExport", null);

			if (bExport310Complex)
			{
				// Create 310 complexes directories
				JBeltenix.createDirectory(s310ComplexDirectory);
			}

			// Create a worker where to take jobs for your slave threads
			JPDBItemList iItemList = iOptions.getItemList();
			// The queue is filled before any task starts, because a task stops for good the first
			// time getWork finds the list empty.
			addWork(iItemList);


			// Create all secondary structure folders if enabled
			eStructureType[] iStructures = eStructureType.values();
			for(int i=0; i<iStructures.length; i++)
			{
				// The option key is built from the enum constant name, e.g.
				// "ExportStructureSheet". Each task constructor reads the same key, so the folders
				// created here match the types the tasks export.
				String sExportName = "ExportStructure" + iStructures[i].name();
				boolean bExport = iOptions.getOption(sExportName, false);
				if(bExport)
				{
					String sStructurePath = eStructureType.getStructurePath(iStructures[i]);
					JBeltenix.createDirectory(sMainDirectory + File.separator + sStructurePath);
				}
			}

			// Create custom directory for custom sequence
			if(iCustomExport != null)
			{
				String sCustomMain = sMainDirectory + File.separator + "Custom";
				JBeltenix.createDirectory(sCustomMain);
				// One subfolder per regex item, named as the hits' getPath; two items with the same
				// name share one folder.
				for(int i=0; i<iCustomExport.size(); i++)
				{
					jRegexItem iItem = iCustomExport.get(i);
					String sCustomDir = sCustomMain + File.separator + iItem.getName().replace(' ', '_');
					JBeltenix.createDirectory(sCustomDir);
				}
			}

			// Create multiple threads
			for(int i=0; i<iThreadNumber; i++)
			{
				jStructureExport iNewTask = new jStructureExport(this, sMainDirectory, iOptions);
				addTask(iNewTask);
			}

			// Start all threads
			if(!super.execute())
			{
				throw new Exception("Process failed!");
			}
		}
		catch(Exception ex)
		{
			// Any failure, including a failed option lookup, makes the whole run return false; the
			// finally block still logs completion.
			return false;
		}
		finally
		{
			jTaskLog.getInstance().addLog("Process completed.");
		}

		return true;
	}
	//</editor-fold>

	//<editor-fold desc="Public Class jStructureExport">
	public class jStructureExport extends jTaskMulti<JPDBItem>
	{
		//<editor-fold desc="Private Variables">
		private final String sMainDirectory;
		private final jTaskMultiWorker<JPDBItem> iWorker;
		/**
		 * The constructor never sets this value, so with 0 the length checks below reject only
		 * structures whose stop comes before their start.
		 */
		private int iSizeConstraint = 0;
		private boolean bUseDSSP = false;
		private boolean bExportPDBs = true;
		private boolean bExcludeAltLoc = true;
		private jAtomBitmask iBitmask = null;
		/**
		 * Filled for every structure type in the constructor, so the lookups in execute and
		 * saveSecondaryStructure always find a Boolean to unbox.
		 */
		private EnumMap<eStructureType, Boolean> iStructureExport = new EnumMap<>(eStructureType.class);
		private jPDBRegex iCustomExport = null;
		private JPDBStatisticsList iStatisticsList = null;
		/**
		 * Per-task serial number used in file names; it advances once per exported structure or
		 * sheet, and only when PDB export is on.
		 */
		private long iStructureCount = 0;
		//</editor-fold>

		//<editor-fold desc="Public Functions">
		public jStructureExport(jTaskMultiWorker<JPDBItem> iWorker, String sPath, JBeltenixOptions iOptionMap)
		{
			super(iWorker);
			this.iWorker = iWorker;

			// Load
			sMainDirectory = sPath;
			bUseDSSP = iOptionMap.getOption("UseDSSP", bUseDSSP);
			iBitmask = iOptionMap.getOption("Bitmask", iBitmask);
			iCustomExport = iOptionMap.getOption("CustomExport", null);
			iStatisticsList = iOptionMap.getOption("StatisticsList", null);

			bExportPDBs = iOptionMap.getOption("ExportPDBs", bExportPDBs);
			bExcludeAltLoc = iOptionMap.getOption("ExcludeAltLoc", bExcludeAltLoc);

			// Options
			eStructureType[] iStructures = eStructureType.values();
			for(int i=0; i<iStructures.length; i++)
			{
				String sExportName = "ExportStructure" + iStructures[i].name();
				boolean bExport = iOptionMap.getOption(sExportName, false);
				iStructureExport.put(iStructures[i], bExport);
			}
		}
		@Override
		protected boolean execute(SwingWorker<Boolean, Void> worker)
		{
			final boolean bExportSheet = iStructureExport.get(eStructureType.Sheet);
			final boolean bExport310Complex = iStructureExport.get(eStructureType.Helix_310Complex);

			while(true)
			{
				// Require a new Work Item from the JPDBWorker object
				JPDBItem iItem;
				try
				{
					// An empty list makes getWork return null; an exception is treated the same
					// way, so either one ends this task with true.
					iItem = iWorker.getWork();
				}
				catch(Exception ex)
				{
					iItem = null;
				}

				// Exit if there are no more work items
				if(iItem == null)
				{
					return true;
				}

				// Preliminary checks
				if(this.isCancelled())
				{
					return false;
				}
				// Fires with null values; listeners are expected to read the progress from the
				// worker rather than from the event.
				firePropertyChange(jTask.sUpdateProgress, null, null);

				// Download file
				setText("Loading " + iItem.sPDBID + "..");
				jPDBParser iNewPdb;
				try
				{
					if(iItem.isLocal)
					{
						iNewPdb = new jPDBParser(new File(iItem.sPDBPath), sMainDirectory, bUseDSSP);
					}
					else
					{
						// Create PDB object
						iNewPdb = new jPDBParser(iItem.sPDBID, sMainDirectory, bUseDSSP);
					}
				}
				catch(Exception ex)
				{
					jTaskLog.getInstance().addLog(ex, jTaskLog.logEvent.iLogSevere);
					iNewPdb = null;
				}
				if(iNewPdb == null)
				{
					// A parse failure is logged above and the item is skipped, so one bad entry
					// does not stop the task.
					continue;
				}
				jTaskLog.getInstance().addLog(iItem.sPDBID + ": Successfully parsed.", jTaskLog.logEvent.iLogInfo);

				// Parse structures
				setText("Parsing " + iItem.sPDBID + "..");
				try
				{
					jPDBSStructure iStructureItem = iNewPdb.getStructure();
					if(iStructureItem == null)
					{
						throw new Exception("Invalid structure object!");
					}

					// An exception in any of these steps skips the remaining steps for this entry
					// only; the loop goes on with the next item.
					saveWholeStatistics(iNewPdb);

					if(bExport310Complex)
					{
						save310Complexes(iNewPdb, iStructureItem);
					}

					// Save other secondary structure
					saveSecondaryStructure(iNewPdb, iStructureItem);

					if(bExportSheet)
					{
						saveSheetStructures(iNewPdb, iStructureItem);
					}

					// save custom sequence
					saveCustomSequence(iNewPdb);
				}
				catch(Exception e)
				{
					jTaskLog.getInstance().addLog(e, jTaskLog.logEvent.iLogSevere);
				}
			}
		}
		//</editor-fold>

		//<editor-fold desc="Private Functions">
		private boolean saveStructure(jPDBParser iPDB, jStructure iPDBStructure)
		{
			// Returns false for null input, or when a statistics run fails.
			if(iPDBStructure == null || iPDB == null)
			{
				return false;
			}
			String sChainID = iPDBStructure.sChainID;
			int iModelCount = iPDB.getModelNumber();

			// Saves sequences and headers
			String sPath;
			if(bExportPDBs)
			{
				for(int j=1; j<=iModelCount; j++)
				{
					// One file per model, e.g. ID 1ABC, model 2, chain A and counter 5 give
					// "1ABC_Model2_A-5.pdb" in the folder named by the structure's getPath.
					sPath = sMainDirectory + File.separator + iPDBStructure.getPath() + File.separator + iPDB.getID() + "_Model" + j + "_" + sChainID + "-" + iStructureCount + ".pdb";

					// altLoc
					if(bExcludeAltLoc && iPDB.isAlternativeLocation(iPDBStructure, j))
					{
						jTaskLog.getInstance().addLog(iPDB.getID() + ": Alternative location found (Model " + j + ", " + iPDBStructure.iAAStart + "-" + iPDBStructure.iAAStop + iPDBStructure.sChainID + ").. Discarding structure..", jTaskLog.logEvent.iLogWarning);
					}
					else
					{
						// Saves structure
						iPDB.export(sPath, iPDBStructure, j, false, iBitmask);
					}
				}
				// Incremented once after all models are handled, so every model file of one
				// structure shares a number. A model skipped for alternative locations still uses
				// up that number.
				iStructureCount++;
			}

			// compute statistics
			if(iStatisticsList != null && !iStatisticsList.run(iPDB.getAtomData(), iPDBStructure))
			{
				return false;
			}
			return true;
		}
		private boolean saveWholeStatistics(jPDBParser iPDB)
		{
			if(iPDB == null)
			{
				return false;
			}

			// Now extracts the whole chain
			String[] chainList = iPDB.getChainList();
			for(int i=0; i<chainList.length; i++)
			{
				// Only model 1 is used to find each chain's residue range.
				jPDBAtom.jAtomChain iChain = iPDB.getAtomData().getAtomChain(chainList[i], 1);
				if(iChain == null)
				{
					continue;
				}

				// Create fake structure
				jPDBStructure iFakeStructure = new jPDBStructure();
				iFakeStructure.iAAStart = iChain.getAAStart();
				iFakeStructure.iAAStop = iChain.getAAStop();
				iFakeStructure.sChainID = chainList[i];

				// compute statistics
				if(iStatisticsList != null && !iStatisticsList.run(iPDB.getAtomData(), iFakeStructure))
				{
					// The first failing statistics run stops the loop, so later chains are not
					// processed.
					return false;
				}
			}
			return true;
		}
		private boolean saveSecondaryStructure(jPDBParser iPDB, jPDBSStructure iPDBStructure)
		{
			boolean bResult = true;
			String[] chainList = iPDB.getChainList();
			for(int i=0; i<chainList.length; i++)
			{
				String sChainID = chainList[i];

				// An exception in one chain is logged and makes the result false, but the
				// remaining chains are still processed.
				try
				{
					// Get iterator of axis found
					Iterator<iStructure> iter;
					try
					{
						iter = iPDBStructure.iterator(sChainID);
					}
					catch(Exception ex)
					{
						iter = null;
					}
					if(iter == null)
					{
						continue;
					}

					// Remove from loop if there are no more
					iStructure iSStructure;
					// next is called before hasNext is checked, so the iterator must yield at
					// least one item or throw; a null item ends the chain.
					do
					{
						// Take the next item
						iSStructure = iter.next();
						if(iSStructure == null)
						{
							break;
						}

						// Export items
						boolean bExport = iStructureExport.get(iSStructure.iStructureType);
						if(bExport)
						{
							// Test minimum requirements (coil/strand)
							int iSize = iSStructure.iAAStop - iSStructure.iAAStart;
							if(iSize < iSizeConstraint && (iSStructure.iStructureType.equals(jPDBSStructure.eStructureType.Coil) || (iSStructure.iStructureType.equals(jPDBSStructure.eStructureType.Strand))))
							{
								// Inside the do-while, continue jumps to the hasNext test, so the
								// loop moves on to the next structure.
								continue;
							}

							saveStructure(iPDB, iSStructure);
						}
					} while(iter.hasNext());
				}
				catch(Exception e)
				{
					jTaskLog.getInstance().addLog(e, jTaskLog.logEvent.iLogSevere);
					bResult = false;
				}
			}

			return bResult;
		}
		private boolean saveCustomSequence(jPDBParser iPDB)
		{
			if(iPDB == null)
			{
				return false;
			}
			if(iCustomExport == null || iCustomExport.isEmpty())
			{
				return true;
			}

			boolean bResult = true;
			try
			{
				// Extracts custom structure
				jStructure[] iStructureItem = iCustomExport.extract(iPDB, sMainDirectory, iBitmask);
				// A null result means the patterns found nothing, which counts as success.
				if(iStructureItem == null)
				{
					return true;
				}

				// Some structures found
				for(int i=0; i<iStructureItem.length; i++)
				{
					// Saves custom structure
					saveStructure(iPDB, iStructureItem[i]);
				}
			}
			catch(Exception e)
			{
				jTaskLog.getInstance().addLog(e, jTaskLog.logEvent.iLogSevere);
				bResult = false;
			}

			return bResult;
		}
		private boolean save310Complexes(jPDBParser iPDB, jPDBSStructure iPDBStructure)
		{
			boolean bResult = true;
			String[] chainList = iPDB.getChainList();
			for(int i=0; i<chainList.length; i++)
			{
				String sChainID = chainList[i];

				try
				{
					// Merges consecutive Helix_310 and Helix_Alpha runs into one complex. For
					// example, Alpha, Helix_310, Coil gives two helices including a Helix_310, so
					// one complex is saved, spanning from the Alpha start to the Helix_310 stop.
					// Alpha, Alpha, Coil is not saved because it has no Helix_310, and a single
					// Helix_310 is not saved because it is only one helix.
					boolean bContain310 = false;
					int iHelixCounter = 0;
					iStructure i310ComplexStructure = null;

					// Get iterator of axis found
					Iterator<iStructure> iter;
					try
					{
						iter = iPDBStructure.iterator(sChainID);
					}
					catch(Exception ex)
					{
						iter = null;
					}
					if(iter == null)
					{
						continue;
					}

					// Scan iterator for 310 helix complexes
					do
					{
						// Take the next item
						iStructure iSStructure = iter.next();
						if(iSStructure.iStructureType == eStructureType.Helix_310 || iSStructure.iStructureType == eStructureType.Helix_Alpha)
						{
							if(i310ComplexStructure == null)
							{
								i310ComplexStructure = new iStructure(eStructureType.Helix_310Complex);
								i310ComplexStructure.sChainID = iSStructure.sChainID;
								i310ComplexStructure.iAAStart = iSStructure.iAAStart;
							}

							// Concatenate header (IF ANY)
							if(!i310ComplexStructure.sHeader.isEmpty())
							{
								// Headers of the merged helices are joined with newlines, starting
								// with the first helix's header.
								i310ComplexStructure.sHeader += '\n';
							}
							i310ComplexStructure.sHeader += iSStructure.sHeader;

							// Update atom stop (AA)
							i310ComplexStructure.iAAStop = iSStructure.iAAStop;

							iHelixCounter++;
							bContain310 = bContain310 || iSStructure.iStructureType == eStructureType.Helix_310;
						}
						else
						{
							// Not a 310 next helix, create structure
							// At least 2 consecutive helices including a 310 helix
							if(bContain310 && iHelixCounter > 1)
							{
								saveStructure(iPDB, i310ComplexStructure);
							}

							// Reset structure
							iHelixCounter = 0;
							i310ComplexStructure = null;
							bContain310 = false;
						}
					} while(iter.hasNext());

					// Test last
					if(bContain310 && iHelixCounter > 1)
					{
						saveStructure(iPDB, i310ComplexStructure);
					}
				}
				catch(Exception e)
				{
					jTaskLog.getInstance().addLog(e, jTaskLog.logEvent.iLogSevere);
					bResult = false;
				}
			}

			return bResult;
		}
		private boolean saveSheetStructures(jPDBParser iPDB, jPDBSStructure iPDBStructure)
		{
			if(iPDB == null || iPDBStructure == null)
			{
				return false;
			}

			// Each sheet becomes one file per model that contains all of its strands, because
			// every strand is exported to the same sPath.
			Iterator<iSheetStructure> iter = iPDBStructure.SheetIterator();
			while(iter.hasNext())
			{
				iSheetStructure iStructure = iter.next();
				if(iStructure == null)
				{
					// A null sheet is skipped.
					continue;
				}

				try
				{
					int iSize = iStructure.size();

					// Check minimum strand length
					for(int i=0; i<iSize; i++)
					{
						iStrandStructure iStrand = iStructure.get(i);
						// A single null or too-short strand rejects the whole sheet before any
						// file is written.
						if(iStrand == null || (iStrand.iAAStop - iStrand.iAAStart) < iSizeConstraint)
						{
							throw new Exception(iPDB.getID() + ": Strand " + i + iStructure.sSheetID + " is shorter than " + iSizeConstraint + " residues");
						}
					}

					// Modelnumber check
					int iModelCount = iPDB.getModelNumber();
					if(bExportPDBs)
					{
						// Creates a manifold PDB file
						String sPath;

						for(int j=1; j<=iModelCount; j++)
						{
							// Creates name
							sPath = sMainDirectory + File.separator + eStructureType.getStructurePath(eStructureType.Sheet) + File.separator + iPDB.getID() + "_Model" + j + "_" + iStructureCount + ".pdb";

							// Export strands
							for(int i=0; i<iSize; i++)
							{
								iStrandStructure iStrand = iStructure.get(i);
								if(iStrand == null)
								{
									continue;
								}

								// checks for alternative location conflicts
								if(bExcludeAltLoc && iPDB.isAlternativeLocation(iStrand, j))
								{
									// The file for the current model is deleted, and the exception
									// skips the counter increment. Files already written for
									// earlier models of this sheet stay on disk.
									File f = new File(sPath);
									f.delete();
									throw new JPDBException(iPDB.getID() + ": Alternative location found (Model " + j + ", " + iStrand.iAAStart + "-" + iStrand.iAAStop + iStrand.sChainID + "). Discarding sheet..", jTaskLog.logEvent.iLogWarning);
								}

								// Save strand
								if(!iPDB.export(sPath, iStrand, j, true, iBitmask))
								{
									throw new Exception(iPDB.getID() + ": Unable to export strand " + i + iStructure.sSheetID + ". Discarding sheet..");
								}
							}
						}

						// Increment serial number
						iStructureCount++;
					}

					// compute statistics
					for(int i=0; i<iStructure.size(); i++)
					{
						iStrandStructure iStrand = iStructure.get(i);
						if(iStrand == null)
						{
							continue;
						}

						// compute (result is ignored)
						if(iStatisticsList != null)
						{
							iStatisticsList.run(iPDB.getAtomData(), iStrand);
						}
					}
				}
				catch(JPDBException ex)
				{
					// JPDBException carries its own log level, so an alternative-location discard
					// is logged at the warning level rather than as severe.
					jTaskLog.getInstance().addLog(ex, ex.getEvent());
				}
				catch(Exception e)
				{
					jTaskLog.getInstance().addLog(e, jTaskLog.logEvent.iLogSevere);
				}
			}

			// Always true; failures of individual sheets are only logged.
			return true;
		}
		//</editor-fold>

		//<editor-fold desc="Protected Class jPDBStructure">
		protected class jPDBStructure extends jStructure
		{
			@Override
			public int getID()
			{
				// Every whole-chain pseudo-structure shares this ID and the path "PDB".
				return ("PDB").hashCode();
			}

			@Override
			public String getPath()
			{
				return "PDB";
			}
		}
		//</editor-fold>
	}
	//</editor-fold>
}
