/*
 * Shows picture documents two per list row. getItem pairs items 2×position and 2×position+1, and
 * getCount leaves room for a trailing virtual document with id -1. fillData shows a real document
 * with its title and "_200" image, and shows the virtual one as a "more" cell only when the list
 * holds at least DOC_PAGE_SIZE items. Both cells share one click listener, which opens the detail
 * page for ids above 0 and otherwise asks the host to load more.
 */
package com.calbedor.listtype;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calbedor.cssn.asyncimage.MyImageCallback;
import com.calbedor.cssn.czb.ListBaseActivity;
import com.calbedor.cssn.czb.R;
import com.calbedor.fragment.ListBaseFragment;
import com.calbedor.persistent.Document;
import com.calbedor.persistent.ItemViewHolder;
import com.calbedor.persistent.ViewHolder;
import com.calbedor.service.DocumentService;
import com.calbedor.util.AppConstants;
import com.calbedor.util.StringHelper;
import com.calbedor.util.Tool;
import com.calbedor.view.CMyTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 组图展示
 * 
 */
public class PictureGridView extends BaseListTypeHandler {
	
	/**
	 * Only the list's divider is cleared here.
	 */
	@Override
	public void preparedView(Context _context , AbsListView _listview) {
		((ListView)_listview).setDivider(null);
	}
	
	@Override
	public View getView(LayoutInflater inflater, View convertView,
			ViewGroup parent, int position, List _dataList, int _channelId, Context context) {
		
		ViewHolder holder;
		// Reused rows carry the ViewHolder tagged below; new rows look up both cells and attach
		// the shared click listener just once.
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		}else{
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.pic_gridview_item_layout, null);
			holder.itemHolder1.item = convertView.findViewById(R.id.picture_item1);
			holder.itemHolder1.item.setOnClickListener(itemViewOnClick);
			holder.itemHolder1.imageView = (ImageView)holder.itemHolder1.item.findViewById(R.id.grid_item_img);
			holder.itemHolder1.textView = (TextView)holder.itemHolder1.item.findViewById(R.id.grid_item_title);

			holder.itemHolder2.item = convertView.findViewById(R.id.picture_item2);
			holder.itemHolder2.item.setOnClickListener(itemViewOnClick);
			holder.itemHolder2.imageView = (ImageView)holder.itemHolder2.item.findViewById(R.id.grid_item_img);
			holder.itemHolder2.textView = (TextView)holder.itemHolder2.item.findViewById(R.id.grid_item_title);

			convertView .setTag(holder);
		}
		// getItem always returns two entries, and either may be null.
		Document[] docs = (Document[]) getItem(_dataList, position);
		int datasize = _dataList.size();
		// The total item count is passed so fillData can decide whether the virtual cell appears.
		fillData(docs[0], holder.itemHolder1, true, _channelId, datasize);
		fillData(docs[1], holder.itemHolder2, true, _channelId, datasize);
		return convertView;
	}
	
	private void fillData(Document picDocument,ItemViewHolder itemHolder,boolean showImage,int channelId,int datasize){
		// The cell is hidden and tagged with its document first; the click listener reads this
		// tag, and a null document leaves the cell hidden.
		itemHolder.item.setVisibility(View.GONE);
		itemHolder.item.setTag(picDocument);
		if (picDocument != null) {
			// An id of -1 marks the virtual document made by newVirtualDocument.
			if (picDocument.getId() != -1) {
				itemHolder.item.setVisibility(View.VISIBLE);
				// 根据文本控件的宽度算出需要填充的宽度
				
				CMyTextView titleView = (CMyTextView)itemHolder.textView;
				
				String sTitle = picDocument.getTitle();
				int maxlength = titleView.getMaxLength();
				titleView.setText(CMyTextView.filterString(sTitle, maxlength));
				
				ImageView imageView = itemHolder.imageView;
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setImageResource(R.drawable.piclist_default);
				String sImageUrl = Tool.getSpecialImageUrl(picDocument.getIcon(), "_200");
				if (!StringHelper.isEmpty(sImageUrl)) {
					Bitmap image = asyncImageLoader.loadBitmap(sImageUrl, channelId, imageView,
							new MyImageCallback());
					if (image != null) {
						imageView.setImageBitmap(image);
					}
				}
			}else{
		        // A list shorter than DOC_PAGE_SIZE keeps the "more" cell hidden.
		        if ( datasize >= AppConstants.DOC_PAGE_SIZE) {
					itemHolder.item.setVisibility(View.VISIBLE);
					itemHolder.textView.setText("");
					itemHolder.imageView.setImageResource(R.drawable.picture_more);
					// The "more" image is stretched, and real images set CENTER_CROP on each fill,
					// so a reused cell's scale type is always reset.
					itemHolder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				}else{
					itemHolder.item.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * 将数据列表每两项封装为一行
	 */
	@Override
	public Object getItem(List dataList, int position) {
		
		// 一行的两个文档
		Document[] docsItem = new Document[2];
		// position*2
		int index = position + position;
		// Example with 5 items: row 2 gives index 4, item 4; index 5 equals the size and item 4's
		// id is above 0, so the second cell is virtual. With 4 items, row 2 has index 4 equal to
		// the size, so the first cell is virtual and the second is null.
		if (index < dataList.size()) {
			docsItem[0] = (Document) dataList.get(index);
		} else if (index == dataList.size()) {
			docsItem[0] = newVirtualDocument();
		}else{
			docsItem[0] = null;
			docsItem[1] = null;
			return docsItem;
		}
		index = index + 1;
		if (index < dataList.size()) {
			docsItem[1] = (Document) dataList.get(index);
		} else if (docsItem[0].getId()>0) {
			docsItem[1] = newVirtualDocument();
		}else{
			docsItem[1] = null;
		}
		return docsItem;
	}

	/**
	 * 创建id为-1的虚拟文档，用作“更多”项
	 * @return
	 */
	private Document newVirtualDocument() {
		// Its only param is id "-1", which fillData, getItem and the click listener tell apart
		// from real documents.
		Document doc = new Document();
		Map docParams = new HashMap();
		docParams.put("id", "-1");
		doc.setParams(docParams);
		return doc;
	}
	
	@Override
	public List getDataList(int _channelId, int _pageIndex, int _dataRequestMode) {
		List<Document> data = new ArrayList<Document>();
		DocumentService documentService = new DocumentService(m_oContext);
		try {
			// Any failure is printed and the empty list is returned.
			data = documentService.queryDocuments(_channelId, _pageIndex, _dataRequestMode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return data;
	}
	
	/**
	 * 行数，包含末尾的虚拟“更多”项
	 */
	@Override
	public int getCount(List _dataList) {
		// Rows are size/2 rounded up, plus one extra when the size is even, for the virtual cell:
		// 5 items give 3, 4 give 3, and 1 gives 1. An empty or null list gives 0, so no virtual
		// cell appears.
		return (_dataList == null || _dataList.size() == 0) ? 0 : (_dataList.size() + 2) / 2;
	}
	
	
	private View.OnClickListener itemViewOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag is the document fillData bound to this cell.
			Document picDoc = (Document) v.getTag();
			// Only ids above 0 open a detail page; the virtual cell triggers loading more. The host
			// is the ListBaseActivity, or in a main-screen tab the ListBaseFragment holding the cell.
			if (picDoc.getId() > 0) {
				if (m_oContext instanceof ListBaseActivity)
					((ListBaseActivity)m_oContext).openDocDetailPage(picDoc);
				else
					ListBaseFragment.of(v).openDocDetailPage(picDoc);
			} else {
				if (m_oContext instanceof ListBaseActivity)
					((ListBaseActivity)m_oContext).listMoreBtnOnClick(v);
				else
					ListBaseFragment.of(v).listMoreBtnOnClick(v);
			}
		}
	};

	@Override
	public boolean isAddMoreViewInFoot() {
		return false;
	}
	
	@Override
	public boolean isBindItemClick() {
		return false;
	}
}
