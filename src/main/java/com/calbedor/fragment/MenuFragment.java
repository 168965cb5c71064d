/*
 * Builds the side menu view and wires a click handler to each row. Most rows start an activity.
 * The day/night row toggles the theme through the hosting BaseFragmentActivity and relabels
 * itself. The offline-download row starts or cancels the shared OfflineDownload run and flips its
 * own label between the two states.
 */
package com.calbedor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calbedor.cssn.czb.BaseFragmentActivity;
import com.calbedor.cssn.czb.FavouriteListActivity;
import com.calbedor.cssn.czb.PushListActivity;
import com.calbedor.cssn.czb.R;
import com.calbedor.cssn.czb.SearchActivity;
import com.calbedor.cssn.czb.SettingActivity;
import com.calbedor.download.OfflineDownload;

//菜单界面
public class MenuFragment extends Fragment {
	private TextView dayNightTextView;

	private View mSearchView;
	private View mCollectView;
	private View mPushView;
	private View mOfflineDownloadView;
	private View mSettingView;
	private View mDayNightView;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.menu_layout, null);

		mDayNightView=view.findViewById(R.id.menu_day_night_layout);
		// The host must be a BaseFragmentActivity or this cast throws. The label names the mode a
		// tap switches to, so a night theme shows the day-mode text.
		boolean isNightTheme= ((BaseFragmentActivity)getActivity()).isNightTheme();
		dayNightTextView=(TextView)mDayNightView.findViewById(R.id.menu_day_night_tv);
		if (isNightTheme) {
			dayNightTextView.setText(R.string.menu_day_mode);
		} else {
			dayNightTextView.setText(R.string.menu_night_mode);
		}
		
		mDayNightView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((BaseFragmentActivity)getActivity()).changeDayNight();
				// Read after changeDayNight so the label follows the theme it just set.
				boolean isNightTheme= ((BaseFragmentActivity)getActivity()).isNightTheme();
				if (isNightTheme) {
					dayNightTextView.setText(R.string.menu_day_mode);
				} else {
					dayNightTextView.setText(R.string.menu_night_mode);
				}
			}
		});
		
		//搜索布局
		mSearchView = view.findViewById(R.id.menu_search_layout);
		// Navigation rows like this one build an explicit intent to their screen and start it from
		// the fragment.
		mSearchView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), SearchActivity.class);
				startActivity(intent);
			}
		});
		//收藏布局
		mCollectView = view.findViewById(R.id.menu_collect_layout);
		mCollectView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), FavouriteListActivity.class);
				startActivity(intent);
			}
		});
		
		mPushView=view.findViewById(R.id.menu_msg_push_layout);
		//推送布局
		mPushView = view.findViewById(R.id.menu_msg_push_layout);
		mPushView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), PushListActivity.class);
				startActivity(intent);
			}
		});
		//离线下载布局
		mOfflineDownloadView = view.findViewById(R.id.menu_download_layout);
		final TextView downloadTv=(TextView)mOfflineDownloadView.findViewById(R.id.menu_download_tv);
		// The label comes from the singleton's flag, so a menu rebuilt during a run shows the
		// cancel text.
		OfflineDownload download=OfflineDownload.getInstance();
		if (download.isDownloading()) {
			downloadTv.setText(R.string.cancel_download);
		} else {
			downloadTv.setText(R.string.offline_download);
		}
		mOfflineDownloadView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				OfflineDownload download=OfflineDownload.getInstance();
				if (!download.isDownloading()) {
					// The application context is passed because the singleton keeps it after this
					// activity is gone. downloadTv lets the worker's final message restore this
					// label when the run ends or stops.
					download.initDownloadArgs(
							getActivity().getApplicationContext(), downloadTv);
					download.download();
					downloadTv.setText(R.string.cancel_download);
				} else {
					// cancel() only clears the flag. If the old worker is still alive, the next
					// tap's download() just shows a toast.
					download.cancel();
					downloadTv.setText(R.string.offline_download);
				}
			}
		});
		//设置布局
		mSettingView = view.findViewById(R.id.menu_setting_layout);
		mSettingView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), SettingActivity.class);
				startActivity(intent);
			}
		});
		
		return view;
	}
}
