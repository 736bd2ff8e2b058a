package scan.view;

import java.util.Comparator;

import scan.result.ScanItem;

public final class ScanRegionComparator implements Comparator<ScanItem> {
    @Override
    public int compare(ScanItem o1, ScanItem o2) {
        return o1.order-o2.order;
    }
}
