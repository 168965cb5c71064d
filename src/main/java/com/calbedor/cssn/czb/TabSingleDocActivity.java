/*
 * Builds a tab page for the channel passed as ChannelId, with one tab per child channel, each
 * opening that child's first document from queryDocuments in DocumentDetailActivity. onCreate
 * looks up the channel for the header, creates the handler, and then starts a background thread
 * that reads the children and sends them to the handler as message 1. The handler builds the tabs
 * on the main thread. initHandler must run before initTabs, because the thread sends through
 * handler.
 */
package com.calbedor.cssn.czb;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.calbedor.persistent.Channel;
import com.calbedor.persistent.Document;
import com.calbedor.service.ChannelService;
import com.calbedor.service.DocumentService;
import com.calbedor.view.CMyTextView;

import java.util.List;

/**
 * 用Tabhost显示的带点的或多个文档的页面
 * 
 */
public class TabSingleDocActivity extends TabActivity {
	/**
	 * Stays null if the lookup in onCreate throws, and initHead allows for that.
	 */
	private Channel m_oChannel;
	private Handler handler = null;
	private LayoutInflater m_oLayoutInflater = null;
	private int m_nChannelId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabsingledoc_layout);
		m_oLayoutInflater = LayoutInflater.from(this);

        Intent intent = getIntent();
        // getExtras() is used without a check, so the intent must carry a ChannelId extra.
        m_nChannelId = intent.getExtras().getInt("ChannelId");
        ChannelService channelService = new ChannelService(
                getApplicationContext());
        try {
            m_oChannel = channelService.findById(m_nChannelId);
        } catch (Exception e) {
            e.printStackTrace();
        }

		initHead();
		initHandler();
		initTabs();

		ActivityManager.getInstance().addActivity(this);
	}

    private void initTabs() {
        new Thread(new Runnable() {

            public void run() {
                ChannelService channelService = new ChannelService(
                        TabSingleDocActivity.this.getApplicationContext());
                List children = null;
                try {
                    children = channelService.getChildren(m_nChannelId);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // obtainMessage(101) sets what to 101, which is at once replaced by 1, the only
                // code the handler acts on. A failed lookup leaves children null, which the
                // handler treats like an empty list.
                Message msg = handler.obtainMessage(101);
                msg.what = 1;
                msg.obj = children;
                handler.sendMessage(msg);
            }
        }).start();
    }

	protected void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1: { // 获取子栏目数据成功时
					TabHost tabHost = getTabHost();
					List childrenChannels = (List) msg.obj;
					if (childrenChannels == null
							|| childrenChannels.size() == 0) {
						Toast.makeText(
								TabSingleDocActivity.this
										.getApplicationContext(),
								"", Toast.LENGTH_SHORT).show();
						break;
					}
					// 显示子栏目
					DocumentService documentService = new DocumentService(
							getApplicationContext());
					try {
						for (int i = 0; i < childrenChannels.size(); i++) {
							// Only indexes 0 to 4 are considered, and skipped children still count
							// toward that limit, so fewer than five tabs can appear.
							if (i > 4) {
								break; // 只显示前五个子栏目
							}
							Channel channel = (Channel) childrenChannels.get(i);
							List<Document> docList = documentService
									.queryDocuments(channel.getId(), 0, 1);
							if (docList.size() == 0) {
								continue;
							}
							// 显示tabhost
							Document doc = docList.get(0);
							String sName = channel.getName();
							Intent intent = new Intent().setClass(
									TabSingleDocActivity.this,
									DocumentDetailActivity.class);
							Bundle bundle = new Bundle();
							bundle.putInt("channelid", channel.getId());
							bundle.putInt("docid", doc.getId());
							bundle.putString("docurl", doc.getUrl());
							bundle.putBoolean("showotherinfo", false);
							// The serialized document also carries its channel id, as a string,
							// alongside the int channelid extra.
							doc.setChannelId(channel.getId() + "");
							bundle.putSerializable("doc", doc);
							intent.putExtras(bundle);

							// The channel name serves both as the tab tag and as the indicator
							// text.
							TabHost.TabSpec spec = tabHost.newTabSpec(sName)
									.setIndicator(getTitleView(sName))
									.setContent(intent);

							tabHost.addTab(spec);
						}
					} catch (Exception e) {
						// An exception stops adding tabs. Tabs already added stay, and the break
						// skips setCurrentTab.
						Toast.makeText(
								TabSingleDocActivity.this.getApplicationContext(),
								"", Toast.LENGTH_SHORT).show();
						break;
					}
					// 默认显示第一个标签
					tabHost.setCurrentTab(0);
				}
					break;
				default:
					break;
				}
			}
		};
	}

	private View getTitleView(String _name) {

		// Inflated without a parent, because the TabHost attaches the view as the indicator.
		View v = m_oLayoutInflater.inflate(R.layout.text_bottom_tab, null);

		TextView tabTitle = (TextView) v.findViewById(R.id.tab_title);
		tabTitle.setText(_name);

		return v;
	}
	
	private void initHead() {
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.header);
		CMyTextView headText = (CMyTextView) findViewById(R.id.header_title);
		int maxlength = headText.getMaxLength();
		// A missing channel passes a null name to filterString, which trims the name to the
		// header's max length.
		String sName = m_oChannel == null ? null : m_oChannel.getName();
		headText.setText(CMyTextView.filterString(sName, maxlength));

		ImageView logoview = (ImageView) findViewById(R.id.logo);
		logoview.setImageResource(R.drawable.return_btn_press);
		logoview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TabSingleDocActivity.this.finish();
			}
		});
	}
}
