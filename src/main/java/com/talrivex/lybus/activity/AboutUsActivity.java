/*
 * Shows the about screen: it inflates the layout, sets the version label to 当前版本v followed by
 * AppConfig.VersionName exactly as stored, and closes the activity when the back text is tapped.
 */
package com.talrivex.lybus.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talrivex.lybus.R;
import com.talrivex.lybus.config.AppConfig;

/**
 * 关于我们：应用名称、当前版本
 */
public class AboutUsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		TextView tvVersion = (TextView) findViewById(R.id.tvAboutVersion);
		tvVersion.setText("当前版本v" + AppConfig.VersionName);
		findViewById(R.id.tvBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
