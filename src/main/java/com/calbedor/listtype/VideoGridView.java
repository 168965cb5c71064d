/*
 * Shows documents two to a row and adds a virtual tile after the last real document to load more.
 * getCount and getItem map row positions to pairs of document indices. getView creates or reuses a
 * two-tile ViewHolder, and fillData binds each tile and stores its document as the tile's tag,
 * which itemViewOnClick reads on a tap. The base class's row clicks and footer more view are
 * switched off, since the tiles take taps themselves. getDataList loads pages through
 * DocumentService.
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
 * 视频模块, 每行显示两个视频
 */
public class VideoGridView extends BaseListTypeHandler {
	/**
	 * The item's tag is the Document set in fillData. Real documents (id > 0) open their detail
	 * page. The virtual tile (id -1) triggers loading more. The host is the ListBaseActivity, or in
	 * a main-screen tab the ListBaseFragment holding the tile.
	 */
	private View.OnClickListener itemViewOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Document picDoc = (Document) v.getTag();
			if (picDoc.getId() > 0) {
				if (m_oContext instanceof ListBaseActivity)
					((ListBaseActivity) m_oContext).openDocDetailPage(picDoc);
				else
					ListBaseFragment.of(v).openDocDetailPage(picDoc);
			} else {
				if (m_oContext instanceof ListBaseActivity)
					((ListBaseActivity) m_oContext).listMoreBtnOnClick(v);
				else
					ListBaseFragment.of(v).listMoreBtnOnClick(v);
			}
		}
	};

	/**
	 * The cast requires the host list to be a ListView.
	 */
	@Override
	public void preparedView(Context _context, AbsListView _listview) {
		// remove the divider.
		((ListView) _listview).setDivider(null);
	}

	@Override
	public View getView(LayoutInflater inflater, View convertView, ViewGroup parent, int position, List _dataList, int _channelId, final Context context) {
		ViewHolder holder;
		if (convertView != null) {  // recycled view, reuse its holder
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			// Both tiles share one listener; the tile's tag tells them apart.
			convertView = inflater.inflate(R.layout.video_gridview_item_layout, null);
			holder.itemHolder1.item = convertView.findViewById(R.id.video_item1);
			holder.itemHolder1.item.setOnClickListener(itemViewOnClick);
			holder.itemHolder1.imageView = (ImageView) holder.itemHolder1.item.findViewById(R.id.grid_item_img);
			holder.itemHolder1.textView = (TextView) holder.itemHolder1.item.findViewById(R.id.grid_item_title);
			holder.itemHolder2.item = convertView.findViewById(R.id.video_item2);
			holder.itemHolder2.item.setOnClickListener(itemViewOnClick);
			holder.itemHolder2.imageView = (ImageView) holder.itemHolder2.item.findViewById(R.id.grid_item_img);
			holder.itemHolder2.textView = (TextView) holder.itemHolder2.item.findViewById(R.id.grid_item_title);

			convertView.setTag(holder);
		}
		// Always a two-element array, and either element may be null.
		Document docs[] = (Document[]) getItem(_dataList, position);

		// The count of real documents decides below whether the virtual tile is shown.
		int datasize = _dataList.size();
		// fill data visually
		fillData(docs[0], holder.itemHolder1, true, _channelId, datasize);
		fillData(docs[1], holder.itemHolder2, true, _channelId, datasize);
		return convertView;
	}

	private void fillData(Document videoDocument, ItemViewHolder itemHolder, boolean showImage, int channelId, int datasize) {
		// The tile is hidden and tagged first, so a null document leaves it hidden with a null
		// tag, and a recycled tile drops its old content.
		itemHolder.item.setVisibility(View.GONE);
		itemHolder.item.setTag(videoDocument);

		if (videoDocument != null) {
			if (videoDocument.getId() != -1) {    // it's not a virtual document
				itemHolder.item.setVisibility(View.VISIBLE);
				CMyTextView sectionTitleTV = (CMyTextView) itemHolder.textView;
				int maxlength = sectionTitleTV.getMaxLength();
				sectionTitleTV.setText(CMyTextView.filterString(videoDocument.getTitle(), maxlength));

				ImageView imageView = itemHolder.imageView;
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setImageResource(R.drawable.piclist_default);
				// The icon URL is rewritten with the "_200" suffix through getSpecialImageUrl
				// before loading.
				String sImageUrl = Tool.getSpecialImageUrl(videoDocument.getIcon(), "_200");
				if (!StringHelper.isEmpty(sImageUrl)) {
					// When loadBitmap returns a bitmap it is shown now; on null the placeholder
					// set above stays.
					Bitmap image = asyncImageLoader.loadBitmap(sImageUrl, channelId, imageView, new MyImageCallback());

					if (image != null) {
						imageView.setImageBitmap(image);
					}
				}
			} else {      // it's a virtual document
				// The more tile appears only once at least a full page has loaded: with a page
				// size of 20 and 13 documents it stays hidden.
				if (datasize >= AppConstants.DOC_PAGE_SIZE) {
					itemHolder.item.setVisibility(View.VISIBLE);
					itemHolder.textView.setText("");
					itemHolder.imageView.setImageResource(R.drawable.picture_more);
					itemHolder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				} else {
					itemHolder.item.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public Object getItem(List dataList, int position) {
		Document[] docs = new Document[2];

		// Row p starts at document index 2p. With 5 documents, row 2 holds document 4 and then a
		// virtual tile. With 4 documents, row 2 holds the virtual tile alone, with null second.
		int index = position + position;
		if (index < dataList.size()) {
			docs[0] = (Document) dataList.get(index);
		} else if (index == dataList.size()) {
			docs[0] = newVirtualDocument();
		} else {
			docs[0] = null;
			docs[1] = null;

			return docs;
		}
		if (++index < dataList.size()) {
			docs[1] = (Document) dataList.get(index);
		} else if (docs[0].getId() > 0) {
			docs[1] = newVirtualDocument();
		} else {
			docs[1] = null;
		}

		return docs;
	}

	/**
	 * The virtual document carries only an "id" param of "-1", which the click and bind code treat
	 * as not real.
	 */
	private Document newVirtualDocument() {
		Document doc = new Document();
		Map docParams = new HashMap();
		docParams.put("id", "-1");
		doc.setParams(docParams);

		return doc;
	}

	@Override
	public boolean isBindItemClick() {
		return false;
	}

	@Override
	public boolean isAddMoreViewInFoot() {
		return false;
	}

	@Override
	public List getDataList(int _channelId, int _pageIndex, int _dataRequestMode) {
		List<Document> data = new ArrayList<Document>();    // initialize to avoid nullPointerException
		DocumentService documentService = new DocumentService(m_oContext);
		try {
			data = documentService.queryDocuments(_channelId, _pageIndex, _dataRequestMode);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return data;
	}

	/**
	 * Rows are (n + 2) / 2 for n real documents, room for n plus one virtual tile two to a row: 4
	 * documents give 3 rows, and 5 give 3.
	 */
	@Override
	public int getCount(List _dataList) {
		// A null or empty list gives no rows, so no virtual tile appears.
		if (_dataList == null || _dataList.size() == 0) {
			return 0;
		}
		// when it's not empty
		return (_dataList.size() + 2) / 2;
	}
}
