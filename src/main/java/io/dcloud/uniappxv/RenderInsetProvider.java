/*
 * Reports whether render insets apply and gives the top, left, bottom and right insets as ints.
 */
package io.dcloud.uniappxv;

public interface RenderInsetProvider {
    boolean hasRenderInsets();

    int getRenderInsetBottom();

    int getRenderInsetLeft();

    int getRenderInsetRight();

    int getRenderInsetTop();
}
