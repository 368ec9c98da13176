/*
 * Shows a single-choice grid of template apps in an AlertDialog and reports the pick to an
 * AppSelectListener. The constructor builds the dialog and then its grid, and DomainAdapter calls
 * back into updateViewInfo to draw each cell. A tap stores the item in selectAppInfo and redraws
 * the grid so only that cell shows its check mark. Confirm hands selectAppInfo to the listener and
 * clears it, so the listener must be set, by constructor or setter, before Confirm is pressed.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvador.android.utils.StringUtils;
import com.velvador.minfo.R;
import com.velvador.minfo.domain.AppInfo;
import com.velvador.minfo.domain.Domain;
import com.velvador.minfo.main.BitmapCache;

import app.db.InfoDatabase;
import app.support.AppHelper;
import app.ui.domain.DomainAdapter;
import util.BitmapUtils;

/**
 * 应用程序显示区域自定义Dialog，单选
 * 
 */
public class AppPickerDialog implements DomainAdapter.ViewInfoUpdater, CompoundButton.OnCheckedChangeListener {

	/**
	 * 程序窗口弹出对话框回调接口
	 * 
	 */
	public interface AppSelectListener {
		/**
		 * 被选中的App实体数据
		 * 
		 * @param appInfo
		 */
		public void appDialogCallback(Domain appInfo);
	}

	/**
	 * Views of one grid cell, found once when the cell is inflated and kept in its tag so that
	 * reused cells skip the lookups.
	 */
	final class AppHolder {
		ImageView appIcon;
		TextView appName;
		ImageView checkBox;
	}

	private AlertDialog.Builder builder;

	private AlertDialog alertDialog;

	private Context mContext;

	private AppSelectListener outputDialogCallback;

	private LayoutInflater layoutInflater;

	/**
	 * The current pick, compared by identity with each adapter item; null means none, and Confirm
	 * passes it on even when it is null.
	 */
	private Domain selectAppInfo = null;

	private DomainAdapter listAdapter;

	/**
	 * AppPickerDialog构造函数
	 * 
	 * @param context
	 *            上下文
	 */
	public AppPickerDialog(Context context) {
		mContext = context;
		layoutInflater = LayoutInflater.from(mContext);
		// initDialog must run first: initContentView sets its grid on the alertDialog that
		// initDialog creates, and it uses the layoutInflater set just above.
		initDialog();
		initContentView();
	}
	
	public void setOutputDialogCallback(AppSelectListener outputDialogCallback){
		this.outputDialogCallback = outputDialogCallback;
	}

	/**
	 * AppPickerDialog构造函数
	 * 
	 * @param context
	 * @param outputDialogCallback
	 *            窗口回调接口
	 */
	public AppPickerDialog(Context context, AppSelectListener outputDialogCallback) {
		// The dialog is fully built before the listener is stored; the listener is read only when
		// Confirm is clicked.
		this(context);
		this.outputDialogCallback = outputDialogCallback;
	}

	/**
	 * 初始化Dialog信息
	 */
	private void initDialog() {
		builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mContext.getString(R.string.select_template_tip));
		builder.setPositiveButton(mContext.getString(R.string.confirm), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				// Cleared after delivery so that the next showing starts with nothing picked.
				outputDialogCallback.appDialogCallback(selectAppInfo);
				selectAppInfo = null;
			}
		});
		builder.setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog = builder.create();
	}

	/**
	 * 初始化Dialog的View数据
	 */
	private void initContentView() {
		// The template list is read once, when the dialog is constructed.
		listAdapter = new DomainAdapter(InfoDatabase.getInstance().queryTemplateApps());
		listAdapter.setViewUpdater(this);

		GridView gridView = (GridView) layoutInflater.inflate(R.layout.template_grid, null);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter's items are cast to AppInfo here and in updateViewInfo.
				selectAppInfo = (AppInfo) listAdapter.getItem(position);

				// Redraws every cell so the old pick loses its check mark and the new one gains
				// it.
				listAdapter.notifyDataSetChanged();
			}
		});
		gridView.setAdapter(listAdapter);
		alertDialog.setView(gridView);
	}

	/**
	 * 完善listView的Item信息,实现listView Item回调函数
	 * 
	 * @param listItem
	 *            每个Item的数据实体
	 * @param position
	 *            当前Item的位置
	 * @param convertView
	 *            当前Item的数据View
	 * @param parent
	 *            当前Item的父Layout
	 */
	@Override
	public View updateViewInfo(Domain listItem, int position, View convertView, ViewGroup parent) {
		AppInfo appInfo = (AppInfo) listItem;
		if (convertView == null) {
			AppHolder appHolder = new AppHolder();

			convertView = layoutInflater.inflate(R.layout.template_grid_item, null, true);
			appHolder.appIcon = (ImageView) convertView.findViewById(R.id.app_icon);
			appHolder.appName = (TextView) convertView.findViewById(R.id.app_name);
			appHolder.checkBox = (ImageView) convertView.findViewById(R.id.checked);

			convertView.setTag(appHolder);
		}

		AppHolder appHolder = (AppHolder) convertView.getTag();
		// The cell's AppInfo rides on the check view's tag, where onCheckedChanged reads it back.
		appHolder.checkBox.setTag(appInfo);
		// This identity test works because the grid and selectAppInfo hold the same objects from
		// the adapter.
		if (selectAppInfo == appInfo) {
			appHolder.checkBox.setVisibility(View.VISIBLE);
		} else {
			appHolder.checkBox.setVisibility(View.GONE);
		}

		// Icons are cached by icon path. On a miss, the path is taken as the name of a drawable
		// resource in this package, decoded, turned into an icon and cached, and then the decoded
		// resource is recycled. With no cached bitmap and an empty path, nothing is set on the
		// icon view.
		if (BitmapCache.hasBitmap(appInfo.getIconPath())) {
			appHolder.appIcon.setImageBitmap(BitmapCache.getBitmap(appInfo.getIconPath()));
		} else {
			if (StringUtils.hasText(appInfo.getIconPath())) {
				int resId = mContext.getResources().getIdentifier(appInfo.getIconPath(), "drawable", mContext.getPackageName());

				Bitmap drawable = BitmapFactory.decodeResource(mContext.getResources(), resId);
				Bitmap bitmap = BitmapUtils.createIcon(drawable);
				appHolder.appIcon.setImageBitmap(bitmap);
				BitmapCache.putBitmap(appInfo.getIconPath(), bitmap);
				drawable.recycle();
			}
		}

		appHolder.appName.setText(appInfo.getAppName());
		return convertView;
	}

	/**
	 * 列表选中后的回调事件
	 * 
	 * @param buttonView
	 *            复选框
	 * @param isChecked
	 *            是否已选中状态
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Sets or clears the pick from the AppInfo placed on the view's tag in updateViewInfo.
		AppInfo appInfo = (AppInfo) buttonView.getTag();
		if (isChecked) {
			selectAppInfo = appInfo;
		} else {
			selectAppInfo = null;
		}
	}

	/**
	 * 显示Dialog信息
	 */
	public void show() {
		alertDialog.show();
		// Styling follows show(), since an AlertDialog builds its views only when first shown.
		AppHelper.styleDialog(alertDialog);
	}
}
