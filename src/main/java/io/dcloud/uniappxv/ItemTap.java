/*
 * Value object for a tapped item index; equality, hash and string form all come from index alone,
 * so two taps on the same index compare equal.
 */
package io.dcloud.uniappxv;

public final class ItemTap implements EmptyMarker {
  public final int index;

  public ItemTap(int index) {
    this.index = index;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof ItemTap)) return false;
    ItemTap that = (ItemTap) other;
    return index == that.index;
  }

  @Override
  public int hashCode() {
    return Integer.hashCode(index);
  }

  @Override
  public String toString() {
    return "ItemTap(index=" + index + ")";
  }
}
