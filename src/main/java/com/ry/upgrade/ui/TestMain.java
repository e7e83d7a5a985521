/*
 * Demo screen for the upgrade check: a button press shows a progress dialog and calls
 * UpgradeInterface.checkUpdate with a config built here. The inner listener later receives an
 * integer result code, closes the dialog and, for every handled code except a found new version,
 * shows a toast describing the outcome.
 */
package com.ry.upgrade.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.ry.upgrade.R;
import com.ry.upgrade.UpgradeConfig;
import com.ry.upgrade.UpgradeInterface;
import com.ry.upgrade.listener.UpgradeListener;

public class TestMain extends Activity implements View.OnClickListener {
	
	/**
	 * Shared by onClick and the listener, but only created in onCreate, so both rely on onCreate
	 * having run first.
	 */
	ProgressDialog progressDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_main);
		
		progressDialog = new ProgressDialog(this);
		
		Button checkUpdate = findViewById(R.id.checkUpdate);
		checkUpdate.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		
		if (v.getId() == R.id.checkUpdate) {
			progressDialog.setMessage("正在检查更新");
			progressDialog.show();
			UpgradeInterface.checkUpdate(this, createUpgradeConfig());
		} 
	}
	
	private UpgradeConfig createUpgradeConfig() {
		
		// Debug output on, delta update off, and a fresh listener for each check, so each result
		// reaches this activity's dialog.
		return new UpgradeConfig.Buidler().setDebug(true).
				setUpgradeListener(new MyUpgradeListener()).
				setIsDeltaUpdate(false). 
				setCheckUpdateUrl("http://203.0.113.10/upgrade/CHECK_UPDATE_TOKEN").build();
	}
	
	private class MyUpgradeListener implements UpgradeListener {

		@Override
		public void onUpgradeResult(int results) {
			// Codes not listed fall to default, which leaves the progress dialog showing.
			switch (results) {
			case UpgradeInterface.HAS_NEW_VERSION:
				progressDialog.dismiss();
				break;
			case UpgradeInterface.FAILURE_GET_VERSION:
				/**
				 * 获取版本信息失败
				 */
				progressDialog.dismiss();
				Toast.makeText(TestMain.this, "获取版本信息失败", Toast.LENGTH_LONG).show();
				break;
			case UpgradeInterface.NO_NEW_VERSION:
				/**
				 * 无可用的版本
				 */
				progressDialog.dismiss();
				Toast.makeText(TestMain.this, "无可用版本", Toast.LENGTH_LONG).show();
				break;
			case UpgradeInterface.BUSYING:
				/**
				 * 更新中
				 */
				progressDialog.dismiss();
				Toast.makeText(TestMain.this, "更新中，请勿重复操作", Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
			
		}
	}

}
