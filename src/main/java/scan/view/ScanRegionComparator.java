/*
 * Sorts ScanRegion objects in ascending order of index, by subtracting o2.index from o1.index.
 */
package scan.view;

import java.util.Comparator;

import app.ocr.model.ScanRegion;

public final class ScanRegionComparator implements Comparator<ScanRegion> {
    @Override
    public int compare(ScanRegion o1, ScanRegion o2) {
        return o1.index-o2.index;
    }
}
