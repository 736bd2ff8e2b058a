/*
 * Records a mount location with its container and anchor nodes; by default the location is none
 * and both nodes are null.
 */
package io.dcloud.uniappxv.vue.vapor

class TeleportMountState<UniNodeType> (var location: Number = TeleportMountLocation.none, var container: UniNodeType? = null, var anchor: UniNodeType? = null) {}
