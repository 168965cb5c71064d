/*
 * Shows a fixed menu as a list and runs the matching action when a row is tapped. Row labels come
 * from a string array and icons from m_icons, both read by the adapter at the same position. The
 * click handler switches on that same position, so the label array, the icons and the switch cases
 * must stay in the same order.
 */
package com.calbedor.cssn.czb;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calbedor.cssn.manage.ServerConfigInfoHelper;
import com.calbedor.util.Tool;

/**
 * 更多（关于，退出，设置等）
 * 
 */
public class MoreActivity extends BaseActivity
{
    private String[]    m_list   = null;
    private int[]       m_icons;
    
    private int m_nClearCacheDataMode = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.list_more);
        
        m_list = getResources().getStringArray(R.array.list_more);
        // The adapter indexes this array with every label position, so the label array must not
        // have more entries than these five icons.
        m_icons = new int[] {
            R.drawable.setting_icon, R.drawable.clear_icon, R.drawable.about_icon, 
            R.drawable.share_icon, R.drawable.exit_icon
        };
        
        ListView listView = (ListView) findViewById(R.id.list);
        
        // Both arrays are filled above because the adapter reads them as soon as the list asks for
        // rows.
        listView.setAdapter(new MyAdapter(this));
        listView.setOnItemClickListener(onItemClickListener);
        ActivityManager.getInstance().addActivity(this);
    }
    
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
        {
            switch (position)
            {
                case 0: // 系统设置
                    Tool.setting(MoreActivity.this);
                    break;
                case 1:
                    Tool.clearCacheData(MoreActivity.this);
                    break;
                case 2: // 关于
                    Tool.showAbout(MoreActivity.this);
                    break;
                case 3: // 分享
                    try
                    {
                    	// When the server config has no "apkurl" entry, a resource text is sent in
                    	// its place.
                    	String apkurl = ServerConfigInfoHelper.getConfigInfo(MoreActivity.this, "apkurl"); 
                    	if(apkurl==null) {
                    		apkurl = getResources().getString(R.string.server_no_akp_file);
                    	}
        				// 通过调用短信接口分享
        				Intent intent=new Intent(Intent.ACTION_VIEW);
        				intent.putExtra("sms_body",apkurl);
        				// Opens the messaging composer with the text prefilled; any failure, such
        				// as no app to handle it, is only logged.
        				intent.setType("vnd.android-dir/mms-sms");    
        				MoreActivity.this.startActivity(intent);
					} catch(Exception e) {
						e.printStackTrace();
					}
                    break;
                case 4: // 退出
                    Tool.exit(MoreActivity.this);
                    break;

                // Positions beyond the five actions do nothing.
                default:
                	break;
            }
        }
    };
    
    private class MyAdapter extends BaseAdapter
    {
        private Context mContext = null;
        
        public MyAdapter(Context _context)
        {
            super();
            mContext = _context;
        }
        
        @Override
        public int getCount()
        {
            return m_list.length;
        }
        
        @Override
        public Object getItem(int position)
        {
            return m_list[position];
        }
        
        @Override
        public long getItemId(int position)
        {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A new row view is inflated for every call; convertView is not reused.
            View v = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.list_item_more, parent, false);
            
            ImageView icon = (ImageView) v.findViewById(R.id.more_item_icon);
            TextView label = (TextView) v.findViewById(R.id.more_item_name);
            
            // Label and icon share the position, so row 2 gets the about icon and the third label.
            icon.setImageResource(m_icons[position]);
            label.setText(m_list[position]);
            return v;
        }
    }
}
