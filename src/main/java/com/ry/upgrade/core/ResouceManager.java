/*
 * Looks up string, view-id and layout resources by name within a given package through the
 * application context.
 */
package com.ry.upgrade.core;

import android.content.Context;

public class ResouceManager {
	private Context appContext;
	private String packageName;
	
	public ResouceManager(Context context,String packageName){
		appContext = context.getApplicationContext();
		this.packageName = packageName;
	}
	
	public String getString(String resouceName){
		// getIdentifier returns 0 when no resource of that name and type exists, and the two find
		// methods pass that 0 straight back to the caller.
		int stringId = appContext.getResources().getIdentifier(resouceName, "string", packageName);
		return appContext.getString(stringId);
	}
	
	public int findViewId(String resouceIdName){
		return appContext.getResources().getIdentifier(resouceIdName, "id", packageName);
	}
	
	public int findLayoutId(String layoutIdName){
		return appContext.getResources().getIdentifier(layoutIdName, "layout", packageName);
	}
}
