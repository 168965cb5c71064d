package com.calbedor.cssn.czb;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calbedor.cssn.manage.ServerConfigInfoHelper;
import com.calbedor.util.AppConstants;
import com.calbedor.util.StringHelper;

/**
 * 关于页面：显示版本号，以及服务器配置(cs.xml)中的公司信息和版权信息，没有配置时显示应用自己的名称
 */
public class AboutActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_layout);
		findViewById(R.id.return_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView versionView = (TextView) findViewById(R.id.current_version_tv);
		try {
			// If the package lookup fails, the version view keeps the text from the layout.
			versionView.setText(getString(R.string.current_version)
					+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String sAbout = "";
		try {
			String sCompInfo = ServerConfigInfoHelper.getConfigInfo(this, AppConstants.COMPANY_INFO);
			String sCopyright = ServerConfigInfoHelper.getConfigInfo(this, AppConstants.COPY_RIGTH);
			sAbout = StringHelper.isEmpty(sCompInfo) ? "" : sCompInfo;
			if (!StringHelper.isEmpty(sCopyright)) {
				sAbout = sAbout + "\n" + sCopyright;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.textview)).setText(StringHelper.isEmpty(sAbout.trim())
				? getString(R.string.app_name) : sAbout.trim());
	}
}
