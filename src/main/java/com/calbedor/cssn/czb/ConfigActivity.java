/*
 * Builds the settings screen: onCreate inflates the layout, then initView wires each row. The
 * search, favourites and about rows each start another activity. The clear-cache row asks Tool to
 * clear the cached data and resets the size label, and the offline row toggles a flag stored by
 * Tool and flips its label. The two TextView fields exist because click handlers update them after
 * setup.
 */
package com.calbedor.cssn.czb;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbedor.util.Tool;

public class ConfigActivity extends Activity {

	private TextView cacheSizeView;
	private TextView offlineStateView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_activity);
		initView();
	}

	private void initView() {

		// 返回按钮
		ImageView backView = (ImageView) findViewById(R.id.back_iv);
		backView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// 当前版本号
		TextView currentVersionView = (TextView) findViewById(R.id.current_version_tv);
		// The label is the current_version string followed by versionName, or only the string when
		// getVersion finds no package info.
		currentVersionView.setText(getResources().getString(
				R.string.current_version)
				+ getVersion());

		// 搜索设置
		View searchView = findViewById(R.id.config_search_layout);
		searchView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ConfigActivity.this, SearchActivity.class);
				startActivity(intent);
			}
		});

		// 我的收藏
		View collectView = findViewById(R.id.config_collect_layout);
		collectView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ConfigActivity.this, FavouriteListActivity.class);
				startActivity(intent);
			}
		});

		// 清除缓存
		View cacheClearView = findViewById(R.id.config_clear_layout);
		cacheClearView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				com.calbedor.util.Tool.clearCacheData(ConfigActivity.this);
				// The label is set to zero directly instead of asking Tool.getCacheSize again
				// after clearing.
				cacheSizeView.setText("0b");
			}
		});
		// The field is assigned after the listener is attached. This works because the listener
		// reads cacheSizeView only when clicked, and by then the field is set.
		cacheSizeView = (TextView) findViewById(R.id.clear_cache_size_tv);
		cacheSizeView.setText(Tool.getCacheSize());

		// 离线设置
		offlineStateView = (TextView) findViewById(R.id.offline_state_tv);
		// The label starts from the offline state Tool holds when the screen is created.
		if(Tool.isOffline(this)){
			offlineStateView.setText(R.string.already_open);
		}else{
			offlineStateView.setText(R.string.not_open);
		}
		View offlineView = findViewById(R.id.config_offline_layout);
		offlineView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Each click re-reads Tool's stored state instead of keeping a local flag, so the
				// toggle always flips the current stored value and the label matches it.
				if(Tool.isOffline(ConfigActivity.this)){
					Tool.setOffline(ConfigActivity.this, false);
					offlineStateView.setText(R.string.not_open);
				}else{
					Tool.setOffline(ConfigActivity.this, true);
					offlineStateView.setText(R.string.already_open);
				}
			}
		});

		// 关于我们
		View aboutView = findViewById(R.id.config_about_layout);
		aboutView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ConfigActivity.this, AboutActivity.class);
				startActivity(intent);
			}
		});

	}

	/**
	 * Looks up this app's own package by its literal name and returns its versionName. If the
	 * lookup throws NameNotFoundException, it prints the trace and returns the empty string.
	 */
	private String getVersion() {
		String version = "";
		try {
			PackageManager manager = getPackageManager();
			PackageInfo info = manager.getPackageInfo(
					"com.calbedor.cssn.czb", 0);
			version = info.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	@Override
	public void finish() {
		super.finish();

	}

}
