/*
 * Mutable holder of two points, topLeft and bottomRight, both null until assigned.
 */
package scan.view;

import android.graphics.Point;

public final class CornerPoints {
    public Point topLeft;
    public Point bottomRight;
}
