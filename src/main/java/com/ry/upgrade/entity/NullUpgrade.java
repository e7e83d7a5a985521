/*
 * Upgrade placeholder whose isEmpty() is true, so no new version is ever reported.
 */
package com.ry.upgrade.entity;

public class NullUpgrade extends Upgrade {

	private static final long serialVersionUID = -5563610549245933417L;
	@Override
	public boolean isEmpty() {
		return true;
	}

}
