package io.dcloud.uniappxv;

/**
 * 标记接口。
 */
public interface MarkerInterface {
}
