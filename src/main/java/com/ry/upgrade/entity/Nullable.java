/*
 * Null-object contract: isEmpty() tells a placeholder apart from real data.
 */
package com.ry.upgrade.entity;

public interface Nullable {
	/**
	 * 是否为空对象
	 */
	boolean isEmpty();
}
