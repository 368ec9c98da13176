/*
 * Lets the user pick one of three themes, numbered as in the note above modifyBackgroud. initEvent
 * wires the three theme buttons to this activity and highlights the current theme read from
 * InfoApplication. A click previews the chosen theme at once. If it differs from the current
 * theme, a dialog asks to quit, and confirming sets the new id and ends the process.
 */
package com.velvador.minfo.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvador.minfo.InfoApplication;
import com.velvador.minfo.R;
import app.support.AppHelper;
import app.support.DebugLog;

public class SkinManagerActivity extends AbstractActivity implements View.OnClickListener {

	private ImageView previewImageView;

	private ImageButton tranditionalView;

	private ImageButton blueView;

	private ImageButton lamicBlackView;

	private TextView themeName;

	private void initEvent() {
		previewImageView = (ImageView) findViewById(R.id.themePreview);
		tranditionalView = (ImageButton) findViewById(R.id.transThemeBtn);
		blueView = (ImageButton) findViewById(R.id.blueThemeBtn);
		lamicBlackView = (ImageButton) findViewById(R.id.lamicBlackThemeBtn);

		tranditionalView.setOnClickListener(this);
		blueView.setOnClickListener(this);
		lamicBlackView.setOnClickListener(this);
		themeName = (TextView) findViewById(R.id.theme_name);

		// Shows the current theme before any click, so the highlight matches the id held by
		// InfoApplication.
		this.modifyBackgroud(InfoApplication.getThemeId());
	}

	// Theme ids: 0 traditional, 1 blue, 2 black and white.
	private void modifyBackgroud(final int theme) {
		// Highlights the chosen button, greys the other two and swaps the preview image and theme
		// name; an id outside 0 to 2 changes nothing.
		switch (theme) {
		case 1:
			blueView.setBackgroundColor(getResources().getColor(R.color.selected_theme_bg));
			tranditionalView.setBackgroundColor(getResources().getColor(R.color.unselected_theme_bg));
			lamicBlackView.setBackgroundColor(getResources().getColor(R.color.unselected_theme_bg));
			previewImageView.setBackgroundResource(R.drawable.theme_blue);
			themeName.setText(R.string.blue_theme);
			break;
		case 0:
			tranditionalView.setBackgroundColor(getResources().getColor(R.color.selected_theme_bg));
			blueView.setBackgroundColor(getResources().getColor(R.color.unselected_theme_bg));
			lamicBlackView.setBackgroundColor(getResources().getColor(R.color.unselected_theme_bg));
			previewImageView.setBackgroundResource(R.drawable.theme);
			themeName.setText(R.string.traditional);
			break;
		case 2:
			lamicBlackView.setBackgroundColor(getResources().getColor(R.color.selected_theme_bg));
			blueView.setBackgroundColor(getResources().getColor(R.color.unselected_theme_bg));
			tranditionalView.setBackgroundColor(getResources().getColor(R.color.unselected_theme_bg));
			previewImageView.setBackgroundResource(R.drawable.theme_blackwhite);
			themeName.setText(R.string.lamic_blackwhite);
			break;
		}
	}

	@Override
	protected void initContentView() {
		setContentView(R.layout.skinmanager_activity);
		initEvent();
	}

	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		// Any clicked view other than the traditional or black-and-white button counts as blue
		// (1).
		int selectedTheme = 1;
		switch (viewId) {
		case R.id.transThemeBtn:
			selectedTheme = 0;
			break;
		case R.id.lamicBlackThemeBtn:
			selectedTheme = 2;
			break;
		}
		// The preview updates at once, even if the change is cancelled afterwards.
		this.modifyBackgroud(selectedTheme);
		// Picking the current theme again only refreshes the preview, with no dialog.
		if (InfoApplication.getThemeId() != selectedTheme) {
			DebugLog.debug("MainActivity", "theme has changed1");
			InfoApplication.setDebugMode(false);
			// Copied into a final local so the dialog listener can use it.
			final int idSelectedTheme = selectedTheme;
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setTitle(R.string.quit_app)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The id is set first and the process is ended afterwards.
							InfoApplication.setThemeId(idSelectedTheme);
							dialog.dismiss();
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Cancelling keeps the current theme id, while the preview still shows
							// the clicked theme.
							dialog.dismiss();
						}
					}).setMessage(getString(R.string.theme_changed));
			AlertDialog mExitDialog = dialogBuilder.create();
			mExitDialog.show();
			AppHelper.styleDialog(mExitDialog);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
