/*
 * Shows a help screen with a banner ad, an action bar title built from the "title" extra, and the
 * one help section chosen by the "activity_id" extra.
 */
package com.velvador.minfo.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velvador.minfo.R;

/**
 * 帮助文档
 */
public class HelpActivity extends AbstractAdActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_minfo_help);

		loadMtgBannerAd(R.id.ad_content);

		String title = getIntent().getStringExtra("title");
		getActionBar().setTitle(getString(R.string.title_minfo_help, title));

		initLayout();
	}

	/**
	 * 方法描述：初始化信息：不同模块，展示不同信息
	 */
	private void initLayout() {
		Intent intent = getIntent();
		int layoutId = 0;
		// The ids 1001 to 1004 each reveal one section; a missing extra reads as 0, and 0 or any
		// unlisted id leaves layoutId at 0, so no section is made visible.
		int aid = intent.getIntExtra("activity_id", 0);
		switch (aid) {
		case 1001:
			layoutId = R.id.ll_help_phone;
			break;
		case 1002:
			layoutId = R.id.ll_help_loc;
			break;
		case 1003:
			layoutId = R.id.ll_help_city;
			break;
		case 1004:
			layoutId = R.id.ll_help_corcus;
			break;
		default:
			break;
		}

		if (layoutId != 0) {
			findViewById(layoutId).setVisibility(View.VISIBLE);
		}
	}
}
