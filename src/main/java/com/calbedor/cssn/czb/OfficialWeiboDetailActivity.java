/*
 * Inflates a post layout and looks up its views into fields: avatar, screen name, picture flag,
 * time and text, a picture block with its own gif view, and a repost block with text, picture and
 * a second gif view. Nothing is filled in here beyond the lookups.
 */
package com.calbedor.cssn.czb;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class OfficialWeiboDetailActivity extends Activity{
	
	private String TAG = "OfficialWeiboDetailActivity";
	private boolean hasPic = false;
	private boolean retweetHasPic = false;
	private ImageView mProfile;
	private TextView mScreenName;
	private ImageView mPicFlag;
	private TextView mCreateAt;
	private TextView mWeiboText;
	private LinearLayout mPicHolder;
	private ImageView mWeiboPic;
	private ImageView mGif1;
	private LinearLayout mRetweetHolder;
	private TextView mRetweetText;
	private LinearLayout mRetweetPicHolder;
	private ImageView mRetweetPic;
	private ImageView mGif2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.officail_weibo_item_layout);
		// Lookups come after setContentView since findViewById needs the inflated layout.
		findViewsById();
	}

	private void findViewsById() {
		mProfile = (ImageView) findViewById(R.id.weibo_profile_ic);
		mScreenName = (TextView) findViewById(R.id.screen_name);
		mPicFlag = (ImageView) findViewById(R.id.pic_flag);
		mCreateAt = (TextView) findViewById(R.id.create_at);
		mWeiboText = (TextView) findViewById(R.id.weibo_text);
		// weibo picture
		mPicHolder = (LinearLayout) findViewById(R.id.weibo_pic_holder);
		mWeiboPic = (ImageView) findViewById(R.id.weibo_pic);
		mGif1 = (ImageView) findViewById(R.id.gif);
		// retweet
		mRetweetHolder = (LinearLayout) findViewById(R.id.retweet_holder);
		mRetweetText = (TextView) findViewById(R.id.retweet_text);
		mRetweetPicHolder = (LinearLayout) findViewById(R.id.retweet_pic_holder);
		mRetweetPic = (ImageView) findViewById(R.id.retweet_pic);
		mGif2 = (ImageView) findViewById(R.id.gif2);
	}
}
