/*
 * Settings screen that shows the push switch, offline switch and cache size, then saves each
 * change the user makes. onCreate binds the views, fills them from stored values, and only after
 * that attaches listeners. The push flag is kept in its own private preferences file. Offline
 * state and cache work go through Tool, and history deletion goes through ArticleService after a
 * confirm dialog. While the screen is started, a broadcast receiver resets the shown cache size
 * when the update action arrives.
 */
package com.calbedor.cssn.czb;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calbedor.cssn.db.ArticleService;
import com.calbedor.util.Tool;

/**
 * 设置
 * 
 */
public class SettingActivity extends BaseActivity{
	/* 标志头部的返回按钮 */
	private View back_view;
	/* 推送信息的开关 */
	private CheckBox infoPushCheckBox;
	/* 离线开关 */
	private CheckBox offlineStateView;
	/* 推送信息开关存储文件 */
	public static final String SWITCH_INFO_PUSH = "switch_info_push";
	/* 是否接受推送的存储键 */
	public static final String IS_PUSH = "is_push";
	/* 刷新缓存大小的action */
	public static final String UPDATE_CACHE_SIZE_ACTION = "update_cache_size";

	/* 清空缓存 */
	private RelativeLayout clearLayout;
	/* 缓存大小 */
	private TextView cacheSizeView;
	/* 缓存大小的广播接收器 */
	private UpdateCacheReceiver mUpdateCacheReceiver;

	/* 删除阅读记录 */
	private RelativeLayout clearHistoryLayout;
	  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_layout);
		// This must run first, because setSettings and setOnClickListeners use the view fields it
		// assigns.
		initViews();// 初始化View
		setSettings();// 设置推送信息开关
		// Listeners are attached after setSettings, so the setChecked calls there do not fire them
		// or write the stored values back.
		setOnClickListeners();// 初始化事件
		ActivityManager.getInstance().addActivity(this);
	}

	/**
	 * 初始化Views
	 */
	private void initViews() {
		back_view = findViewById(R.id.back_view);
		infoPushCheckBox = (CheckBox) findViewById(R.id.info_push_check);
		offlineStateView=(CheckBox) findViewById(R.id.offline_state_tv);
		clearLayout = (RelativeLayout) findViewById(R.id.config_clear_layout);
		cacheSizeView = (TextView) findViewById(R.id.clear_cache_size_tv);
		clearHistoryLayout=(RelativeLayout) findViewById(R.id.config_clear_history_layout);
	}

	/**
	 * 设置推送信息开关
	 */
	private void setSettings() {
		// 推送信息的开关
		SharedPreferences switchPreferences = getSharedPreferences(
				SWITCH_INFO_PUSH, MODE_PRIVATE);
		// If no value has been stored yet, push is treated as on, since the default is true.
		boolean isPush = switchPreferences.getBoolean(IS_PUSH, true);
		infoPushCheckBox.setChecked(isPush);
		cacheSizeView.setText(Tool.getCacheSize());
		// Offline state is read through Tool with the application context, and the same Tool is
		// used to write it in the listener below.
		offlineStateView.setChecked(Tool.isOffline(getApplicationContext()));
	}

	/**
	 * 初始化事件
	 */
	private void setOnClickListeners() {
		// 返回
		back_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 是否开启推送功能
		infoPushCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						SharedPreferences infoPushSP = getSharedPreferences(
								SWITCH_INFO_PUSH, MODE_PRIVATE);
						SharedPreferences.Editor edit = infoPushSP.edit();
						edit.putBoolean(IS_PUSH, isChecked);
						// commit writes synchronously, so the flag is stored before the handler
						// returns.
						edit.commit();
					}
				});
		//是否打开离线状态
		offlineStateView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {	
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				Tool.setOffline(SettingActivity.this, isChecked);				
			}
		});
		// 清空缓存
		clearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // The cache is cleared at once, with no confirmation, unlike the history deletion
			    // below.
			    Tool.clearCacheData(SettingActivity.this);
			}
		});
		
		// 删除浏览记录
		clearHistoryLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
		        builder.setTitle(getResources().getString(R.string.clear_view_history));
		        builder.setPositiveButton(getResources().getString(R.string.sure_alert),
		                    new DialogInterface.OnClickListener() { // 确定
		                        @Override
		                        public void onClick(DialogInterface dialog, int which) {
		                        	// Reached only when the user presses the confirm button.
		                        	ArticleService.deleteAll(SettingActivity.this);
		                            }
		                    });
		        // A null listener makes Cancel just close the dialog without deleting anything.
		        builder.setNegativeButton(getResources().getString(R.string.cancel_alert),null);
		        
		        AlertDialog dialog = builder.create();
		        dialog.show();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A new receiver is made on each start and is registered only between onStart and onStop,
		// so broadcasts sent while the screen is stopped are not seen.
		mUpdateCacheReceiver = new UpdateCacheReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(UPDATE_CACHE_SIZE_ACTION);
		registerReceiver(mUpdateCacheReceiver, filter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// This unregisters the same instance registered in onStart. The onStart/onStop pairing
		// keeps each registration matched by one unregistration.
		unregisterReceiver(mUpdateCacheReceiver);
	}

	/**
	 * It is a non-static inner class so it can reach the activity's cacheSizeView.
	 */
	private class UpdateCacheReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The label is set to a fixed "0b" rather than recomputed with Tool.getCacheSize, so
			// it reads zero whenever this action arrives, whatever the real size is.
			cacheSizeView.setText("0b");
		}
	}

}
