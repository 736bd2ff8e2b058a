/*
 * Sorts ScanRecord objects in ascending order of position, computed as o1.position minus
 * o2.position.
 */
package scan.view;

import java.util.Comparator;

import app.ocr.model.ScanRecord;

public final class CornerPointComparator implements Comparator<ScanRecord> {
    @Override
    public int compare(ScanRecord o1, ScanRecord o2) {
        return o1.position-o2.position;
    }
}
