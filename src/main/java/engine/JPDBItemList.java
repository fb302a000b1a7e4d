/*
 * Keeps the structure inputs, each either a remote ID or a local file path, in a plain ArrayList.
 */
package engine;

import java.util.ArrayList;

public class JPDBItemList extends ArrayList<JPDBItemList.JPDBItem> {
    public static class JPDBItem {
        /**
         * NA marks the field that does not apply to this item's kind.
         */
        public String sPDBID = "NA";
        public String sPDBPath = "NA";
        public boolean isLocal = false;

        @Override
        public int hashCode() {
            // Mixes only the ID and path, matching equals; with both fields null the result is
            // 3*17*17 = 867.
            int hash = 3;
            hash = 17 * hash + (this.sPDBID != null ? this.sPDBID.hashCode() : 0);
            hash = 17 * hash + (this.sPDBPath != null ? this.sPDBPath.hashCode() : 0);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            // isLocal is not compared, so a local and a remote item with the same ID and path are
            // equal, and contains treats them as one.
            if (obj == null) { return false; }
            if (getClass() != obj.getClass()) { return false; }
            final JPDBItem other = (JPDBItem) obj;
            if ((this.sPDBID == null) ? (other.sPDBID != null) : !this.sPDBID.equals(other.sPDBID)) { return false; }
            if ((this.sPDBPath == null) ? (other.sPDBPath != null) : !this.sPDBPath.equals(other.sPDBPath)) { return false; }
            return true;
        }
    }
}
