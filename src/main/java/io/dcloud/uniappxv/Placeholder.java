package io.dcloud.uniappxv;

/**
 * 占位标记类
 * 
 * 不包含任何实际内容。
 */
public final class Placeholder {
}
