/*
 * View element whose full-screen request creates a FullscreenManager on first use and reuses it
 * afterwards.
 */
package io.dcloud.uniappxv.runtime

import io.dcloud.uniappxv.FullscreenManager

open class UniViewElementImpl : UniHoverClassElementImpl(), UniViewElement {

    override fun requestFullscreen(options: RequestFullscreenOptions?) {
        if(this.fullscreen == null) {
            this.fullscreen = FullscreenManager();
        }
        this.fullscreen?.requestFullscreen(options, this);
    }
}
