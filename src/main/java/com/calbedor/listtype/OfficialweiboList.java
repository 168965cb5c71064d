/*
 * Shows a user's weibo timeline as list rows. getDataList fetches one timeline page through the
 * CMyWeibo instance, but only when offline mode is off and the network check passes; otherwise it
 * returns an empty list. preparedView may open Authorize2Activity when the token is not valid,
 * gated by a static counter. getView fills each row with the profile image, screen name, relative
 * time, text, an optional picture and an optional retweet block, loading images through
 * asyncImageLoader. Tapping a picture opens ImageViewZoomActivity.
 */
package com.calbedor.listtype;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbedor.cssn.asyncimage.MyImageCallback;
import com.calbedor.cssn.czb.Authorize2Activity;
import com.calbedor.cssn.czb.R;
import com.calbedor.cssn.imagezoom.ImageViewZoomActivity;
import com.calbedor.cssn.manage.SysSettingHelper;
import com.calbedor.util.AppConstants;
import com.calbedor.util.CMyLog;
import com.calbedor.util.StringHelper;
import com.calbedor.util.Tool;
import com.calbedor.weibo.CMyStatus;
import com.calbedor.weibo.CMyUser;
import com.calbedor.weibo.CMyWeibo;
import com.calbedor.weibo.CMyWeiboHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OfficialweiboList extends BaseListTypeHandler {
	private String TAG = "OfficailweiboList";

	@Override
	public int getListDataType() {
		// Rows hold CMyStatus objects, not Document items.
		return AppConstants.OBJ_TYPE_WEIBO;
	}

	@Override
	public List getDataList(int _channelId, int _pageIndex,
			int _dataRequestMode) {
		List<CMyStatus> data = new ArrayList<CMyStatus>();
		// Both conditions must hold to fetch anything; the empty list is also returned when no
		// weibo instance exists.
		if (!SysSettingHelper.isOffline(m_oContext) && Tool.checkNetWork(m_oContext)) {
			CMyWeibo weibo = CMyWeiboHelper.getInstance(m_oContext).getCMyWeiboInstance();
			if (weibo != null) {
				// Timeline pages start at 1, so list page index 0 asks for page 1.
				data = weibo.getUserTimeline(_pageIndex + 1);
			}
		}
		return data;
	}

	@Override
	public void preparedView(Context _context, AbsListView _currListview) {

		super.preparedView(_context, _currListview);

		// token已经过期，重新授权
		if (!CMyWeiboHelper.getInstance(m_oContext).tokenIsValidate()
				&& count == 0)

		{

			Intent intent = new Intent(m_oContext, Authorize2Activity.class);
			m_oContext.startActivity(intent);
		}

		// count alternates 0, 1, 0, 1 across calls. At 0 the token check may launch authorization
		// and count becomes 1; the next call only resets it to 0, so authorization can be offered
		// on at most every other call.
		if (count > 0)
			count = 0;

		else
			count++;
	}

	/**
	 * Static, so the alternation is shared by every OfficialweiboList instance for the life of the
	 * process.
	 */
	private static int count = 0;

	@Override
	public View getView(LayoutInflater inflater, View convertView,
			ViewGroup parent, int position, final List _dataList,
			int _channelId, Context context) {
		CMyStatus status = (CMyStatus) _dataList.get(position);
		View v = convertView;

		if (v == null) {
			v = inflater.inflate(R.layout.officail_weibo_item_layout, parent,
					false);
		}

		ImageView mProfile = (ImageView) v.findViewById(R.id.weibo_profile_ic);

		TextView mScreenName = (TextView) v.findViewById(R.id.screen_name);

		ImageView mPicFlag = (ImageView) v.findViewById(R.id.pic_flag);

		TextView mCreateAt = (TextView) v.findViewById(R.id.create_at);

		TextView mWeiboText = (TextView) v.findViewById(R.id.weibo_text);

		LinearLayout mPicHolder = (LinearLayout) v.findViewById(R.id.weibo_pic_holder);

		ImageView mWeiboPic = (ImageView) v.findViewById(R.id.weibo_pic);
		ImageView gifView = (ImageView) v.findViewById(R.id.gif);

		LinearLayout mRetweetHolder = (LinearLayout) v.findViewById(R.id.retweet_holder);

		TextView mRetweetText = (TextView) v.findViewById(R.id.retweet_text);

		LinearLayout mRetweetPicHolder = (LinearLayout) v.findViewById(R.id.retweet_pic_holder);

		ImageView mRetweetPic = (ImageView) v.findViewById(R.id.retweet_pic);
		ImageView gifView2 = (ImageView) v.findViewById(R.id.gif2);

		// 设置发微用户头像
		CMyUser user = status.getUser();

		// The profile image URL is dereferenced here and again below, so each user must carry one.
		CMyLog.w(TAG, "getProfileImageUrl:" + user.getProfileImageUrl().toString());
		
		// A bitmap returned right away is set at once; a null return leaves the view to the loader
		// and its MyImageCallback.
		Bitmap profile = asyncImageLoader.loadBitmap(user.getProfileImageUrl()
				.toString(), mProfile, new MyImageCallback());

		if (profile != null) 
			mProfile.setImageBitmap(profile);
		

		// 设置发微用户名
		mScreenName.setText(user.getScreenName());

		// 判断是否带有图片
		boolean hasPic = !StringHelper.isEmpty(status.getThumbnail_pic()) ? true
				: false;

		// 设置微博创建时间
		Date date = status.getCreatedAt();
		// convertTime turns the creation Date into elapsed-time or date text.
		mCreateAt.setText(convertTime(date));

		// 设置微博文本
		mWeiboText.setText(status.getText());

		CMyLog.e(TAG, "getThumbnail_pic:" + status.getThumbnail_pic() + ";status id:" + status.getId());
		// 设置微博图片
		if (hasPic) {

			// 显示图片标志
			mPicFlag.setVisibility(View.VISIBLE);

			// 设置微博图片区域可见
			mPicHolder.setVisibility(View.VISIBLE);

			// The list shows the thumbnail, while the click handler below is given the original
			// picture URL.
			Bitmap weiboPic = asyncImageLoader.loadBitmap4WeiboList(status.getThumbnail_pic(), _channelId,
				mWeiboPic, new MyImageCallback());

			if (weiboPic != null) 
				mWeiboPic.setImageBitmap(weiboPic);

			//设置点击事件
			setOnClickListener(mWeiboPic, _channelId, status.getOriginal_pic());

			

		} 
		else {

			// 隐藏图片标志
			mPicFlag.setVisibility(View.GONE);

			// 隐藏微博图片区域
			mPicHolder.setVisibility(View.GONE);

		}

		CMyLog.d(TAG, "isRetweet:" + (status.isRetweet() ? "true" : "false"));

		// 设置转发微博
		if (status.isRetweet()) {

			// 设置转发微博区域可见
			mRetweetHolder.setVisibility(View.VISIBLE);

			// When isRetweet is true, the retweeted status and its user must be present; the
			// retweet text is the screen name and the text joined by a colon.
			CMyStatus retweet = status.getRetweeted_status();

			// 设置转发微博文本
			mRetweetText.setText(retweet.getUser().getScreenName() + ":" + retweet.getText());

			// 判断转发微博是否带有图片
			boolean retweetHasPic = !StringHelper.isEmpty(retweet.getThumbnail_pic()) ? true: false;
			
			// The retweet picture follows the same rule as the main picture, but in its own
			// holder.
			if (retweetHasPic) {
				// 显示图片
				CMyLog.e(TAG, "small:" + retweet.getThumbnail_pic() + " #### middle:" + retweet.getBmiddle_pic() + "#### origin:" + retweet.getOriginal_pic());
				mRetweetPicHolder.setVisibility(View.VISIBLE);
				Bitmap retweetPic = asyncImageLoader.loadBitmap4WeiboList(retweet.getThumbnail_pic(), _channelId, 
						mRetweetPic, new MyImageCallback());

				if (retweetPic != null) 
					mRetweetPic.setImageBitmap(retweetPic);
				
				// Tapping the retweet thumbnail opens the retweet's original picture.
				setOnClickListener(mRetweetPic, _channelId, retweet.getOriginal_pic());
			}

			else {

				// 隐藏转发微博图片
				mRetweetPicHolder.setVisibility(View.GONE);

			}

		}

		else {

			// 隐藏转发微博
			mRetweetHolder.setVisibility(View.GONE);

		}

		// Each optional block's visibility was set in both branches above, so a reused row never
		// keeps a picture or retweet area from its previous status.
		return v;
	}

	/**
	 * 转换微博时间
	 * 
	 * @param _time
	 */
	private String convertTime(Date _time) {
		// The text is banded by elapsed seconds: under 60 gives the seconds with a suffix, under
		// 3600 gives whole minutes (for example 150 s gives 150/60 = 2), and under 86400 gives a
		// time of day or a month/day time. Anything older gives a month/day time, with the year
		// added when the year differs.
		String converted = "";

		Date oNowDate = new Date();
		Date oCreateAtDate = _time;

		// Milliseconds between now and creation, cut down to whole seconds and cast to int.
		long lLeftTime = oNowDate.getTime() - oCreateAtDate.getTime();
		int seconds = (int) (lLeftTime / 1000);
		// One formatter; branches that need a date replace its HH:mm pattern with applyPattern.
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");

		if (seconds < 60) {
			converted = Integer.toString(seconds) + "\ufffd\ufffd\u01f0";
		} else if (seconds >= 60 && seconds < 3600) {
			converted = Integer.toString(seconds / 60) + "\ufffd\ufffd\ufffd\ufffd\u01f0";
		} else if (seconds >= 3600 && seconds < 86400) {
			// Within 24 hours, equal day-of-month means the same calendar day. For example,
			// created 23:30 and now 01:10 is 6000 s, the days differ, and the month/day form is
			// used.
			if (oNowDate.getDate() == oCreateAtDate.getDate()) {
				converted = "\ufffd\ufffd\ufffd\ufffd" + dateFormat.format(oCreateAtDate);
			} else {
				dateFormat.applyPattern("M'\ufffd\ufffd'd'\ufffd\ufffd'HH:mm");
				converted = dateFormat.format(oCreateAtDate);
			}

		} else {
			// Past a day, the year decides whether the year is printed.
			if (oNowDate.getYear() != oCreateAtDate.getYear()) {
				dateFormat.applyPattern("yyyy'\ufffd\ufffd'M'\ufffd\ufffd'd'\ufffd\ufffd'HH:mm");
				converted = dateFormat.format(oCreateAtDate).toString();
			}

			else {
				dateFormat.applyPattern("M'\ufffd\ufffd'd'\ufffd\ufffd'HH:mm");
				converted = dateFormat.format(oCreateAtDate);
			}
		}

		return converted;
	}
	
	/**
	 * Gives the image a click listener that starts ImageViewZoomActivity from m_oContext, with
	 * "imageurl" and "channelid" in a bundle; a reused view gets its listener replaced.
	 */
	private void setOnClickListener(ImageView imageView,final int _channelId,final String picUrl){
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(m_oContext,
						ImageViewZoomActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("imageurl", picUrl);
				bundle.putInt("channelid",
						_channelId);
				intent.putExtras(bundle);
				m_oContext.startActivity(intent);
			}

		});
	}
}
