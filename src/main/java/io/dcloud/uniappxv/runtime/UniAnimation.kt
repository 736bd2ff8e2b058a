package io.dcloud.uniappxv.runtime

/**
 * element.animate() 返回的动画对象
 */
interface UniAnimation
