/*
 * Exposes the js_invoke Emitter object under this package as emitter.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.js_invoke.Emitter

val emitter = Emitter
