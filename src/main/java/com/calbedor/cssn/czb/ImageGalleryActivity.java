/*
 * Shows the appendices of one document in a swipeable gallery with a caption and an "n/total"
 * counter. setData reads the channel id, document id, document URL and start position from the
 * launching intent. It loads the document through DocumentService and keeps only appendices of
 * type "20" that have a URL. The kept list mData is shared by the inner adapter, which builds the
 * item views, and by the selection listener, which fills the caption and counter. The adapter's
 * click hook shows or hides the overlay frame, and isHiden records its current state.
 */
package com.calbedor.cssn.czb;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calbedor.cssn.adapter.ImageSwitcherAdapter;
import com.calbedor.cssn.asyncimage.MyImageCallback;
import com.calbedor.persistent.Appendix;
import com.calbedor.persistent.DetailDocument;
import com.calbedor.service.DocumentService;
import com.calbedor.util.StringHelper;
import com.calbedor.widget.GuideGallery;

import java.util.ArrayList;
import java.util.List;

public class ImageGalleryActivity extends BaseActivity{

	private RelativeLayout mFrame;
	private GuideGallery mImagesGallery;
	private TextView mImageDesc;
	private TextView mImageSum;
	/**
	 * Holds only the kept appendices, so gallery positions, captions and the counter total all
	 * index the same list.
	 */
	private List mData;
	private boolean isHiden = false;

	protected int m_nSwitcherPicPosition = 0;
	private int m_nChannelId;
	private int m_nDocId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.big_imageswitcher);
		mImagesGallery = (GuideGallery) findViewById(R.id.image_wall_gallery);
		mImageDesc = (TextView) findViewById(R.id.image_desc);
		mImageSum = (TextView) findViewById(R.id.imgsum);
		mFrame = (RelativeLayout) findViewById(R.id.frame_relativelayout);
		// Runs after the lookups above because it attaches the adapter and listener to these
		// views.
		setData();
		ActivityManager.getInstance().addActivity(this);
	}

	private void setData() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		m_nChannelId = bundle.getInt("channelid");
		m_nDocId = bundle.getInt("docid");
		String sDocurl = bundle.getString("docurl");
		int position = bundle.getInt("position");
		DocumentService docSv = new DocumentService(getApplicationContext());
		try {
			DetailDocument detailDoc = docSv.getDetailDocument(m_nChannelId, m_nDocId, sDocurl, false);
			// A missing document shows a toast naming its id and closes the screen before any list
			// is built.
			if(detailDoc == null) {
				Toast.makeText(getApplicationContext(),
						"ID="+m_nDocId+getResources().getString(R.string.doc_not_exist),
						Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			List<Appendix> appendixList = detailDoc.getAppendix();
			mData = new ArrayList<Appendix>();
			for(int i=0; i < appendixList.size(); i++) {
				Appendix apd = appendixList.get(i);
				// Example: of three appendices of type "20" where one has an empty URL, two become
				// gallery items; other types are dropped.
				if (apd.getType().equals("20") && !StringHelper.isEmpty(apd.getURL())){
					mData.add(apd);
				} 
			}
			if (mData != null) {
				mImagesGallery.setAdapter(new MyImageSwitcherAdapter(mData, 
						getApplicationContext(), m_nChannelId));
				mImagesGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						mImageDesc.setText(((Appendix) mData.get(position)).getDesc());
						// Positions are zero-based, so the third of five items reads "3/5".
						mImageSum.setText((position + 1) + "/" + mData.size());
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
				mImagesGallery.setSelection(position);
			}
		} catch (Exception e) {
			// Any failure while loading or filtering is only logged; if it happens before
			// setAdapter, the gallery stays empty and the screen stays open.
			e.printStackTrace();
		}

	}

	public class MyImageSwitcherAdapter extends ImageSwitcherAdapter
	{
		/**
		 * These fields are overwritten by each newly inflated item view, so they only point at the
		 * latest one.
		 */
		private RelativeLayout loading;
		private ImageView imageView;

		public MyImageSwitcherAdapter(List _docList, Context _context, int _currChannelId) {
			super(_docList, _context, _currChannelId, null);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The image is bound only when a new item view is inflated; the caption and counter
			// follow the selected item (the gallery also makes views it does not select).
			if(convertView == null) {
				Appendix apd = (Appendix) (_docList.get(position));
				convertView = LayoutInflater.from(context).inflate(R.layout.switcher_image_item, null);
				imageView = (ImageView) convertView.findViewById(R.id.switcher_image);
				loading = (RelativeLayout) convertView.findViewById(R.id.loading);
				// The callback captures this final copy, so a load that finishes later hides the
				// overlay of its own item even after the field points elsewhere.
				final RelativeLayout itemLoading = loading;
				
				// A bitmap returned right away is shown at once; a later one also ends the loading view.
				Bitmap bitmap = asyncImageLoader.loadBitmap(apd.getURL(), m_nChannelId, imageView, new MyImageCallback() {
					@Override
					public void imageLoaded(Bitmap imageBitmap, View imageView, String imageUrl) {
						// The base callback's handling runs first, then this item's loading
						// overlay is hidden.
						super.imageLoaded(imageBitmap, imageView, imageUrl);
						itemLoading.setVisibility(View.GONE);
					}
				});
				if(bitmap != null) {
					imageView.setImageBitmap(bitmap);
					showImage(loading, imageView);
				}
			}
			// A recycled view is returned unchanged, with whatever image it already showed.
			return convertView;
		}
		
		private void showImage(RelativeLayout loading, ImageView imageView) {
			loading.setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE);

	   	}

		@Override
		public void onClickListener(int itemPosition) {
			// Each click flips the frame: the first hides it, the next shows it again, with
			// isHiden kept in step.
			if(isHiden) {
				mFrame.setVisibility(View.VISIBLE);
				isHiden = false;
			} else {
				mFrame.setVisibility(View.GONE);
				isHiden = true;
			}
			
		}
		
		
	}
	
}
