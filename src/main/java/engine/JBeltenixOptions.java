/*
 * Saves and loads the program's settings, an option map plus a list of structure inputs, as XML
 * through XStream. Both saveXML and loadXML build an XStream with the same five converters and
 * four aliases, so the element names one writes are the ones the other expects, and a change to
 * either setup must be made in both. The nested converters flatten each collection type into
 * simple child elements and rebuild it on read. Most failures inside one entry are caught, so that
 * entry is skipped, sometimes with a log record, while the rest of the file is still read.
 */
package engine;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.mapper.Mapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import parser.jPDBAtom;
import parser.jPDBRegex;

import statistics.JDistributionAA;
import statistics.JPDBStatistics;
import statistics.JPDBStatisticsList;

public class JBeltenixOptions {
    /**
     * Named options, written through OptionConverter, which stores each value with its type alias
     * so the value can be rebuilt.
     */
    private final jTaskOptions iOptions = new jTaskOptions();
    /**
     * Structure inputs, written by InputConverter as item elements.
     */
    private final JPDBItemList iItemList = new JPDBItemList();

    public boolean setOption(String sName, Object iValue) {
        // A null value switches the option off: it is removed, so readers get their default.
        if (iValue == null) { return iOptions.remove(sName); }
        return iOptions.setOption(sName, iValue, true);
    }

    public <T> T getOption(String key, T defaultValue) {
        // Delegates to the option map; the lookup and any fallback to defaultValue happen there.
        return iOptions.getOption(key, defaultValue);
    }

    public JPDBItemList getItemList() {
        // Returns the field itself, not a copy, so callers add and remove inputs on it directly.
        return this.iItemList;
    }

    /**
     * Returns false only when the file cannot be opened for writing; XStream errors during writing
     * are not caught and reach the caller, though the finally block still closes the stream.
     */
    public boolean saveXML(File iOutputFile) {
        boolean bResult = true;
        FileOutputStream iOutputStream = null;
        try {
            iOutputStream = new FileOutputStream(iOutputFile);
            XStream xmlStream = new XStream(new DomDriver());
            // Registered converters outrank XStream's reflection-based default, so these
            // collection types are written in the compact shapes defined below.
            xmlStream.registerConverter(new InputConverter());
            xmlStream.registerConverter(new OptionConverter(xmlStream.getMapper()));
            xmlStream.registerConverter(new RegexConverter());
            xmlStream.registerConverter(new StatisticConverter(xmlStream.getMapper()));
            xmlStream.registerConverter(new AminoListConverter());
            // Aliases replace fully qualified class names in the XML; loadXML must register the
            // same names or saved files no longer map back to these classes.
            xmlStream.alias("BeltenixOptions", JBeltenixOptions.class);
            xmlStream.alias("itemList", JPDBItemList.class);
            xmlStream.alias("VariableData", JPDBStatistics.jVariableData.class);
            xmlStream.alias("Atom",jPDBAtom.jAtomBitmask.jAtom.class);
            xmlStream.toXML(this, iOutputStream);
        } catch (FileNotFoundException e) {
            bResult = false;
        } finally {
            // A failure while closing is ignored, so it cannot turn an already written file into a
            // false result.
            try {
                if (iOutputStream != null) {
                    iOutputStream.close();
                }
            } catch (IOException ex) {}
        }
        return bResult;
    }

    /**
     * Returns null on any failure, whether the file is missing, the XML is malformed or a type is
     * not permitted, so callers must check for null before use.
     */
    public static JBeltenixOptions loadXML(File iFile) {
        JBeltenixOptions iOutput;
        try {
            XStream xmlStream = new XStream(new DomDriver());
            xmlStream.registerConverter(new InputConverter());
            xmlStream.registerConverter(new OptionConverter(xmlStream.getMapper()));
            xmlStream.registerConverter(new RegexConverter());
            xmlStream.registerConverter(new StatisticConverter(xmlStream.getMapper()));
            xmlStream.registerConverter(new AminoListConverter());
            xmlStream.alias("BeltenixOptions", JBeltenixOptions.class);
            xmlStream.alias("itemList", JPDBItemList.class);
            xmlStream.alias("VariableData", JPDBStatistics.jVariableData.class);
            xmlStream.alias("Atom",jPDBAtom.jAtomBitmask.jAtom.class);
            // Only the types a settings file holds may be read, statistics by their base class.
            xmlStream.allowTypes(new Class[] {JBeltenixOptions.class, JPDBItemList.class, jTaskOptions.class, jPDBRegex.class,
                jPDBAtom.jAtomBitmask.class, jPDBAtom.jAtomBitmask.jAtom.class, JDistributionAA.jAminoList.class,
                JPDBStatistics.jVariableData.class, JPDBStatisticsList.class});
            xmlStream.allowTypeHierarchy(JPDBStatistics.class);
            // The cast assumes the root element is BeltenixOptions; any other root type throws
            // ClassCastException, which the catch turns into null.
            iOutput = (JBeltenixOptions) xmlStream.fromXML(iFile);
        } catch (Exception e) {
            iOutput = null;
        }
        return iOutput;
    }

    /**
     * Writes a JPDBItemList as a series of item elements, each with a type attribute and one child
     * holding either the ID or the path, and reads them back in that shape.
     */
    public static class InputConverter implements Converter {
        public InputConverter() {}

        public void marshal(Object o, HierarchicalStreamWriter writer, MarshallingContext mc) {
            JPDBItemList iItemList = (JPDBItemList) o;
            if (iItemList == null) { return; }

            for (int i = 0; i < iItemList.size(); i++) {
                JPDBItemList.JPDBItem iItem = iItemList.get(i);
                if (iItem == null) { continue; }

                // Only the field matching the item's kind is written; e.g. a remote item with ID
                // 1ABC and path NA becomes an item of type remote with an ID child of 1ABC, and
                // its path returns to the NA default on load.
                String sType = iItem.isLocal ? "local" : "remote";
                writer.startNode("item");
                writer.addAttribute("type", sType);
                if (!iItem.isLocal) {
                    writer.startNode("ID");
                    writer.setValue(iItem.sPDBID);
                    writer.endNode();    // ID
                } else {
                    writer.startNode("Path");
                    writer.setValue(iItem.sPDBPath);
                    writer.endNode();    // Path
                }
                writer.endNode();        // item
            }
        }

        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext uc) {
            JPDBItemList iItemList = new JPDBItemList();

            // Each child is read as one item; a failure inside the try skips just that item, and
            // the moveUp after the catch keeps the reader on the next sibling.
            while (reader.hasMoreChildren()) {
                reader.moveDown();
                try {
                    String sType = reader.getAttribute("type");
                    JPDBItemList.JPDBItem iItem = new JPDBItemList.JPDBItem();
                    iItem.isLocal = isLocal(sType);
                    if (!iItem.isLocal) {
                        // The first child is read whatever its name, so a Path element under an
                        // item of type remote still loads its text as the ID.
                        reader.moveDown();
                        iItem.sPDBID = reader.getValue();
                        reader.moveUp();
                    } else {
                        reader.moveDown();
                        iItem.sPDBPath = reader.getValue();
                        reader.moveUp();
                    }
                    iItemList.add(iItem);
                } catch (Exception e) {}
                reader.moveUp();        // item
            }
            return iItemList;
        }

        @SuppressWarnings("unchecked")
        public boolean canConvert(Class type) {
            return type.equals(JPDBItemList.class);
        }

        /**
         * The comparison ignores case: LOCAL, Local and local all mean local, and any other
         * non-null text, such as remote or a typo, means remote; a missing attribute throws, so
         * the item is skipped.
         */
        private boolean isLocal(String sType) throws Exception {
            if (sType == null) { throw(new Exception("Invalid type")); }
            String sTypeUpper = sType.toUpperCase();
            return sTypeUpper.equals("LOCAL");
        }
    }

    /**
     * Stores each regex item as a regex element whose name attribute is the item name and whose
     * text is the pattern.
     */
    public static class RegexConverter implements Converter {
        public RegexConverter() {}

        public void marshal(Object o, HierarchicalStreamWriter writer, MarshallingContext mc) {
            jPDBRegex iRegexList = (jPDBRegex) o;
            if (iRegexList == null) { return; }

            for (int i = 0; i < iRegexList.size(); i++) {
                jPDBRegex.jRegexItem iItem = iRegexList.get(i);
                if(iItem == null) {continue;}
                writer.startNode("regex");
                writer.addAttribute("name", iItem.getName());
                writer.setValue(iItem.getRegex());
                writer.endNode();        // regex
            }
        }

        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext uc) {
            jPDBRegex iRegexList = new jPDBRegex();

            while (reader.hasMoreChildren()) {
                reader.moveDown();
                try {
                    String sName = reader.getAttribute("name");
                    String sValue = reader.getValue();
                    // A failure building or adding the item drops only that entry.
                    jPDBRegex.jRegexItem iItem = new jPDBRegex.jRegexItem(sName,sValue);
                    iRegexList.add(iItem);
                } catch (Exception e) {}
                reader.moveUp();        // regex
            }
            return iRegexList;
        }

        @SuppressWarnings("unchecked")
        public boolean canConvert(Class type) {
            return type.equals(jPDBRegex.class);
        }
    }

    /**
     * Writes the whole amino list as one text value and rebuilds it through the String
     * constructor, so toString and that constructor have to stay inverse to each other for a save
     * and load to round-trip.
     */
    public static class AminoListConverter implements Converter {
        public AminoListConverter() {}

        public void marshal(Object o, HierarchicalStreamWriter writer, MarshallingContext mc) {
            JDistributionAA.jAminoList iAAList = (JDistributionAA.jAminoList) o;
            if(iAAList == null) { return; }
            String sList = iAAList.toString();
            writer.setValue(sList);
        }

        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext uc) {
            String sList = reader.getValue();
            JDistributionAA.jAminoList iResult = new JDistributionAA.jAminoList(sList);
            return iResult;
        }

        @SuppressWarnings("unchecked")
        public boolean canConvert(java.lang.Class type) {
            return type.equals(JDistributionAA.jAminoList.class);
        }
    }

    /**
     * Writes the statistics list as statistic elements: first one holding the list-wide settings,
     * then one per statistic with its class alias, output location and parameters.
     */
    public static class StatisticConverter implements Converter {
        private final Mapper iMapper;
        private final String sBoltzmann = "BISettings";
        private final String sBITemperature = "BITemperature";
        private final String sBICalculate = "BICalculate";
        private final String sOutputDir = "Directory";
        private final String sOutputName = "Name";
        /**
         * Used when a stored statistic has no Directory attribute; with a / separator this is
         * ./Statistics.
         */
        private final transient String sDefaultOutDir = "." + File.separator + "Statistics";

        public StatisticConverter(Mapper iMapper) {
            this.iMapper = iMapper;
        }

        public void marshal(Object o, HierarchicalStreamWriter writer, MarshallingContext mc) {
            JPDBStatisticsList iItemList = (JPDBStatisticsList) o;
            if (iItemList == null) { return; }
            // The settings element carries no Directory or Name attribute, and its children must
            // stay in the order temperature then calculate, because unmarshal reads them by
            // position.
            writer.startNode("statistic");
            writer.addAttribute("type", this.sBoltzmann);
            writer.startNode(sBITemperature);
            writer.setValue("" + iItemList.getBITemperature());
            writer.endNode();
            writer.startNode(sBICalculate);
            writer.setValue("" + iItemList.getCalculateBI());
            writer.endNode();
            writer.endNode();
            for (int i = 0; i < iItemList.size(); i++) {
                JPDBStatistics iItem = iItemList.get(i);
                if (iItem == null) { continue; }

                // The type attribute is the mapper's name for the concrete class, which unmarshal
                // turns back into a class to construct.
                String sType = iMapper.serializedClass(iItem.getClass());
                writer.startNode("statistic");
                writer.addAttribute("type", sType);
                writer.addAttribute(sOutputDir,iItem.getOutputDirectory());
                writer.addAttribute(sOutputName,iItem.getOutputName());
                // The attributes are added before this call because a writer accepts attributes
                // only before an element's first child; the parameters become the statistic
                // element's children and are read back as a jTaskOptions.
                mc.convertAnother(iItem.getParameters());
                writer.endNode();        // statistic
            }
        }

        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext uc) {
            JPDBStatisticsList iItemList = new JPDBStatisticsList();

            while (reader.hasMoreChildren()) {
                reader.moveDown();
                String sType = reader.getAttribute("type");
                if(sType.equals(this.sBoltzmann)) {
                    try {
                        // A temperature that is not an integer throws before setCalculateBI runs,
                        // so neither setting changes; Boolean.parseBoolean treats anything other
                        // than true, in any case, as false, so the flag itself never throws.
                        reader.moveDown();
                        String sTemperature = reader.getValue();
                        reader.moveUp();
                        reader.moveDown();
                        String sUseBI = reader.getValue();
                        reader.moveUp();
                        iItemList.setBITemperature(Integer.parseInt(sTemperature));
                        iItemList.setCalculateBI(Boolean.parseBoolean(sUseBI));
                    } catch (NumberFormatException e) {
                        jTaskLog.getInstance().addLog(e, jTaskLog.logEvent.iLogSevere);
                    }
                } else {
                    try {
                        // Any failure here, such as an unknown alias, a class without a public
                        // constructor taking jTaskOptions, or a constructor that throws, is logged
                        // and the statistic is left out of the list.
                        Class iType = iMapper.realClass(sType);
                        // Attributes are read before convertAnother, which moves through this
                        // element's children.
                        String sStatOutDir = reader.getAttribute(sOutputDir);
                        String sStatOutName = reader.getAttribute(sOutputName);
                        jTaskOptions iOptions = (jTaskOptions) uc.convertAnother(null, jTaskOptions.class);
                        JPDBStatistics iItem = (JPDBStatistics) iType.getConstructor(jTaskOptions.class).newInstance(iOptions);
                        // The fallback file name is the statistic's name with commas removed and
                        // spaces turned into underscores, e.g. "Contact map, full" becomes
                        // "Contact map full" and then "Contact_map_full".
                        String sDefaultName = iItem.getName().replaceAll(",","").replace(' ','_');
                        iItem.setOutputDirectory(sStatOutDir==null?sDefaultOutDir:sStatOutDir);
                        iItem.setOutputName(sStatOutName==null?sDefaultName:sStatOutName);
                        iItemList.add(iItem);
                    } catch (Exception e) {
                        jTaskLog.getInstance().addLog(e, jTaskLog.logEvent.iLogSevere);
                    }
                }
                reader.moveUp();        // statistic
            }
            return iItemList;
        }

        @SuppressWarnings("unchecked")
        public boolean canConvert(Class type) {
            return type.equals(JPDBStatisticsList.class);
        }
    }

    /**
     * Writes each option as a variable element whose name and type attributes let unmarshal find
     * the class and rebuild the value with XStream's matching converter.
     */
    public static class OptionConverter implements Converter {
        private final Mapper iMapper;

        public OptionConverter(Mapper iMapper) {
            this.iMapper = iMapper;
        }

        public void marshal(Object o, HierarchicalStreamWriter writer, MarshallingContext mc) {
            jTaskOptions iOptionMap = (jTaskOptions) o;
            if (iOptionMap == null) { return; }
            // Options are written in the map's index order, pairing getOptionName(i) with
            // getOptionValue(i).
            for (int i = 0; i < iOptionMap.size(); i++) {
                String sName = iOptionMap.getOptionName(i);
                Object iValue = iOptionMap.getOptionValue(i);
                // A null value passes null to the mapper instead of calling getClass on it.
                String sType = iMapper.serializedClass(iValue == null ? null : iValue.getClass());
                writer.startNode("variable");
                writer.addAttribute("name", sName);
                writer.addAttribute("type", sType);
                mc.convertAnother(iValue);
                writer.endNode();    // variable
            }
        }

        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext uc) {
            jTaskOptions iOptionMap = new jTaskOptions();

            while (reader.hasMoreChildren()) {
                reader.moveDown();
                try {
                    // A missing or unknown type makes realClass or convertAnother throw; that
                    // option is logged and skipped, and the remaining variables still load.
                    String sName = reader.getAttribute("name");
                    String sType = reader.getAttribute("type");
                    Class iType = iMapper.realClass(sType);
                    iOptionMap.setOption(sName, uc.convertAnother(null, iType));
                } catch (Exception e) {
                    jTaskLog.getInstance().addLog(e, jTaskLog.logEvent.iLogSevere);
                }
                reader.moveUp();        // variable
            }
            return iOptionMap;
        }

        public boolean canConvert(Class type) {
            // An exact class match, so a subclass of jTaskOptions is not handled by this
            // converter.
            return type.equals(jTaskOptions.class);
        }
    }
}
