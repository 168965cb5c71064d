/*
 * Binds each document to a row with picture, title, time and abstract, and builds a header
 * carousel from the list's first documents. getView reuses a recycled row or inflates one, then
 * resets every field for the current document. It grays the title when the document is in the read
 * history and loads the icon through the shared imageLoaderService. It also shows a link area
 * chosen by the document's getKy value. getTopHeadView copies up to MAINPAGE_TOPPIC_SIZE leading
 * documents into topPicDataList, feeds them to an ImageSwitcherAdapter on the gallery and adds one
 * indicator dot per item.
 */
package com.calbedor.listtype;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbedor.cssn.adapter.ImageSwitcherAdapter;
import com.calbedor.cssn.czb.LianJieRVActivity;
import com.calbedor.cssn.czb.R;
import com.calbedor.cssn.db.ArticleService;
import com.calbedor.persistent.Document;
import com.calbedor.util.AppConstants;
import com.calbedor.util.StringHelper;
import com.calbedor.widget.GuideGallery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*
 * 头版，头条的列表，其中的list的每一个item的view为图文显示(文章图标、标题、发布时间和文章内容的简要)。
 */
public class TopPicList extends BaseListTypeHandler {

	/**
	 * Replaced by a new list on each getTopHeadView call; the adapter made in that call keeps that
	 * call's list.
	 */
	public List topPicDataList; //头条图片集合

    /**
     * Gallery from the most recently inflated header; reassigned on every getTopHeadView call.
     */
    public GuideGallery images_ga;
    
    /**
     * One loader serves every row bound by this handler, built with R.drawable.imageloading.
     */
    ImageLoaderService imageLoaderService = new ImageLoaderService(
			R.drawable.imageloading);

    @Override
	public View getView(LayoutInflater inflater,View convertView, ViewGroup parent, 
			int position, List _dataList,int _channelId, final Context context) {
		// Final because the click listeners below capture it and read its URL only when tapped.
		final Document data=(Document)_dataList.get(position); 
    	
    	View v = convertView;
		// A recycled row still shows the previous document, so each field below is set on every
		// bind, not only after inflating.
		if (v == null) {
			v = inflater.inflate(R.layout.textpiclist_item_layout, parent, false);
		}
			
		TextView tv=(TextView)v.findViewById(R.id.doc_title);					
		tv.setText(data.getTitle());
		// Any read-history entry whose docId string matches this document's id turns the title
		// gray. The whole history is read on every bind. A recycled row may still be gray, so the
		// title first takes the theme's color again.
		TypedArray titleColor = context.obtainStyledAttributes(new int[] { R.attr.doc_list_item_title_textColor });
		tv.setTextColor(titleColor.getColorStateList(0));
		titleColor.recycle();
		ArrayList<HashMap<String, Object>> histroyList = ArticleService.getAll(context);
		for(int i=0;i<histroyList.size();i++){
			String docId=(String) histroyList.get(i).get("docId");
			// History stores docId as a String, so the id is turned into its string form first; id
			// 123 matches "123".
			if((data.getId() +"").equals(docId)){
				tv.setTextColor(Color.GRAY);
			}
		}
		
		//设置doc_data
		String dateString="";
		TextView timeTV = ((TextView) v.findViewById(R.id.doc_data));		
		// Without a creation time the text stays empty, which also clears a recycled row's old
		// date.
		if(data.getCrTime()!= null) {
			// The time string is turned into milliseconds, which toChineseFormat then renders.
			Long timeMillis = DataFormatService.formatDate(data.getCrTime());
			dateString = DataFormatService.toChineseFormat(timeMillis);
		}
		timeTV.setText(dateString);

        //设置doc_desc
		TextView desctv = (TextView) v.findViewById(R.id.doc_desc);	
		desctv.setText(data.getAbstract());
		ImageView imageView = (ImageView) v.findViewById(R.id.doc_img);
		// The default image goes in before any loading, so a recycled row never shows the previous
		// document's picture.
		imageView.setImageResource(R.drawable.default_img_small);
		
		 TextView tv_link_st = (TextView) v.findViewById(R.id.tv_link_st);
		 final LinearLayout lin_vt = (LinearLayout) v
					.findViewById(R.id.lin_vt);
			System.out.println(data.getKy() + "***********");
			// There are three cases. An empty key hides both link views, and "rv.gif" shows lin_vt
			// opening getVt. Any other key, null included, is shown as text in tv_link_st opening
			// getSt. Both open LianJieRVActivity with the "url" extra.
			if ("".equals(data.getKy())) {
				lin_vt.setVisibility(View.GONE);
				tv_link_st.setVisibility(View.GONE);
			} else {
				if ("rv.gif".equals(data.getKy())) {
					lin_vt.setVisibility(View.VISIBLE);
					tv_link_st.setVisibility(View.GONE);
					// Listeners are set again on each bind so a recycled row opens the current
					// document's URL.
					lin_vt.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context,
									LianJieRVActivity.class);
							intent.putExtra("url", data.getVt());
							context.startActivity(intent);
						}
					});
				} else {
					lin_vt.setVisibility(View.GONE);
					tv_link_st.setVisibility(View.VISIBLE);
					tv_link_st.setText(data.getKy());
					tv_link_st.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context,
									LianJieRVActivity.class);
							intent.putExtra("url", data.getSt());
							context.startActivity(intent);
						}
					});
				}
			}
		String sImageUrl=data.getIcon();
		// With no icon URL the row keeps the default image set above.
		if(!StringHelper.isEmpty(sImageUrl)){
			imageView.setTag(sImageUrl);                
			if (imageView != null) {  
				System.out.println("imageUrl = " + sImageUrl);
				imageLoaderService.show(sImageUrl, imageView);           
			}
		}
		return v;
	}

    @Override
	public Object[] getTopHeadView(List _dataList, Activity _appActivity,int _channelId,Fragment fragment) {

		final int nIconSize = AppConstants.MAINPAGE_TOPPIC_SIZE;
		
		topPicDataList=new ArrayList();
		// Both the cap and the list size bound the copy: a cap of 5 with 3 documents copies 3, and
		// an empty list gives an empty carousel with no dots.
		for(int i=0;i<nIconSize && i<=_dataList.size()-1 ;i++){
			Document doc = (Document)_dataList.get(i);
			topPicDataList.add(doc);
		} 
		
		// Inflated with no parent, so the header is returned unattached for the caller to place.
		LayoutInflater inflater = (LayoutInflater)_appActivity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		View picLayout = inflater.inflate(
				R.layout.imageswitcher, null, false);		
		images_ga = (GuideGallery) picLayout.findViewById(R.id.image_wall_gallery);
		
		
		ImageSwitcherAdapter imageAdapter = new ImageSwitcherAdapter(this.topPicDataList, _appActivity, _channelId,fragment);
		images_ga.setAdapter(imageAdapter);
		
		
		// 设置图片轮播时的点样式
		LinearLayout pointLinear = (LinearLayout) picLayout.findViewById(R.id.gallery_point_linear);
		// One dot per carousel item; the first gets lunb_ico1 and the rest lunb_ico2, so the
		// starting item is marked differently.
		for (int i = 0; i < topPicDataList.size(); i++) {
			ImageView pointView = new ImageView(_appActivity);
			// Sizes and margins are raw pixels, and the weight of 1 spreads the dots evenly.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(25, 25, 1f);
			lp.setMargins(13, 25, 0, 0);
			
			pointView.setLayoutParams(lp);
			if (i == 0) {
				pointView.setBackgroundResource(R.drawable.lunb_ico1);
			} else {
				pointView.setBackgroundResource(R.drawable.lunb_ico2);
			}
			pointLinear.addView(pointView);
		}	

		// The first element is the configured cap, not the number copied; with fewer documents it
		// exceeds topPicDataList.size().
		return new Object[] { AppConstants.MAINPAGE_TOPPIC_SIZE, picLayout};
    }

    @Override
	public List getDataList(int _channelId, int _pageIndex,int _dataRequestMode) {
		// Delegates unchanged to the base class.
		return super.getDataList(_channelId, _pageIndex, _dataRequestMode);
    }
    
    @Override
	public int getFirstPageSize() {
    	return super.getFirstPageSize();
    }    
}
