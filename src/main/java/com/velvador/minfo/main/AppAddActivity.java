/*
 * Screen for defining a new user table. The user names the table, adds typed properties one at a
 * time to a list backed by DomainAdapter, and may pick an icon or copy an existing app's
 * definition before creating the table through InfoDatabase. The activity renders the adapter's
 * rows through updateViewInfo. It also listens for clicks on buttons and bottom-bar items, and
 * receives the app picker's callback. These paths share the property list, the icon file path, and
 * a description carried over from a copied app. That description is cleared whenever the list
 * becomes empty, the form is reset, or a table is created with it.
 */
package com.velvador.minfo.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.velvador.android.utils.StringUtils;
import com.velvador.minfo.InfoApplication;
import com.velvador.minfo.R;
import com.velvador.minfo.common.InfoConstants;
import com.velvador.minfo.domain.AppInfo;
import com.velvador.minfo.domain.DataTypeEnum;
import com.velvador.minfo.domain.Domain;
import com.velvador.minfo.domain.PropertyDomain;
import com.velvador.minfo.view.BottomBar;

import app.ui.domain.DomainAdapter;
import app.db.InfoDatabase;
import app.dialog.AppPickerDialog;
import util.BitmapUtils;
import app.support.AppHelper;

/**
 * Bottom-bar items use string resource ids as their ids, so a single onClick switch handles both
 * view ids and bar items.
 */
public class AppAddActivity extends AbstractPhotoActivity implements View.OnClickListener, DomainAdapter.ViewInfoUpdater, AppPickerDialog.AppSelectListener {

    private EditText appName;
    private RadioGroup radioGroup;
    private Button appIconBtn;
    private CheckBox accessCheck;
    private DomainAdapter listAdapter;
    /**
     * Holds a row's views so a recycled row view does not look them up again.
     */
    final class ViewHolder {
        TextView nameText;
        TextView dataTypeText;
        ImageButton deleteButton;
    }
    /** the file path of app's icon */
    private String filePath;
    private InfoDatabase infoDatabase;
    /**
     * Description taken from an app chosen in the picker. It is attached to the next created table
     * only if non-empty, and is reset once used.
     */
    private String appTempDescription;
    @Override
    protected void picCallback(Bitmap picBitmap) {
        // Calls that arrive before initComponents has found the button are ignored.
        if (appIconBtn == null)
            return;
        Bitmap bitmap = BitmapUtils.createIcon(picBitmap);
        picBitmap.recycle();
        Drawable appIcon = new BitmapDrawable(bitmap);
        // The scaled bitmap is cached under the current filePath, which appDialogCallback sets
        // before calling here.
        BitmapCache.putBitmap(filePath, bitmap);
        int width = appIconBtn.getWidth();
        // Uses the smaller of width and height, so the icon is square. For example, a 120x80
        // button gives 80x80 bounds. Bounds are needed because setCompoundDrawables draws using
        // the drawable's own bounds.
        width = appIconBtn.getWidth() > appIconBtn.getHeight() ? appIconBtn.getHeight() : width;
        appIcon.setBounds(0, 0, width, width);
        appIconBtn.setCompoundDrawables(null, appIcon, null, null);
    }

    @Override
    public View updateViewInfo(Domain domain, final int position, View convertView, ViewGroup parent) {
        final PropertyDomain proDomain = (PropertyDomain) domain;
        ViewHolder holder = null;
        // A row view and holder are created only when there is none to recycle. The delete
        // listener is attached once and reads the position from the button's tag, which is
        // refreshed on every bind below.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = getLayoutInflater().inflate(R.layout.add_list_item, null, true);
            holder.deleteButton = convertView.findViewById(R.id.delete_button);
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The tag holds the position set at bind time, so a recycled row deletes its
                    // current item, not the one it was first created for.
                    int position = Integer.parseInt(v.getTag().toString());
                    listAdapter.removeDomain(position);
                    // Emptying the list drops any copied description so it is not attached to an
                    // unrelated table.
                    if (listAdapter.getCount() == 0) {
                        appTempDescription = "";
                    }
                }
            });
            holder.nameText = convertView.findViewById(R.id.item_property_name);

            holder.dataTypeText = convertView.findViewById(R.id.dataType);

            convertView.setTag(holder);
        }
        holder = (ViewHolder) convertView.getTag();
        holder.deleteButton.setTag(position);
        holder.nameText.setText(getString(R.string.add_list_peroperty_name, proDomain.getPropertyName()));
        holder.dataTypeText.setText(getString(R.string.add_list_peroperty_type, getString(R.string.datatype), proDomain.getDataType().getName()));

        return convertView;
    }

    @Override
    protected void initContentView() {
        setContentView(R.layout.register);
        // The database handle is set here, before the create action can be used.
        infoDatabase = InfoDatabase.getInstance();
        initComponents();
        initBottomBar();
    }

    /**
     * initialize all the components on the layout
     */
    private void initComponents() {
        appName = (EditText) findViewById(R.id.app_name);
        radioGroup = (RadioGroup) findViewById(R.id.data_type_input_check_radiogroup1);
        ListView listView = (ListView) findViewById(R.id.propertyList);
        listAdapter = new DomainAdapter();
        listAdapter.setViewUpdater(this);
        listView.setAdapter(listAdapter);
        ((Button) findViewById(R.id.add_button)).setOnClickListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PropertyDomain proDomain = (PropertyDomain) parent.getAdapter().getItem(position);
                EditText editText = findViewById(R.id.propertyName);
                editText.setText(proDomain.getPropertyName());
            }
        });
        appIconBtn = (Button) findViewById(R.id.app_icon_btn);
        appIconBtn.setOnClickListener(this);

        Button selectButton = (Button) findViewById(R.id.chooseBtn);
        selectButton.setOnClickListener(this);
        accessCheck = findViewById(R.id.is_access);
        // When isIs3rd is true, the access option is forced off and hidden, so tables created from
        // this login always store false for access checking.
        if (InfoApplication.getLoginDomain().isIs3rd()) {
            accessCheck.setChecked(false);
            accessCheck.setVisibility(View.GONE);
        }
    }

    /**
     * initialize the bottom tool bar
     */
    private void initBottomBar() {
        String[] tabNames = { getString(R.string.reset), getString(R.string.create_table) };
        // Each item's id is its string resource id, which is the value onClick switches on.
        int[] tabIds = { R.string.reset, R.string.create_table };
        BottomBar bottomBar = (BottomBar) findViewById(R.id.bottomBar);
        bottomBar.clearItems();
        bottomBar.setClickListener(null);
        bottomBar.addItem(tabIds[0], tabNames[0], 0, View.VISIBLE, 2);
        bottomBar.addItem(tabIds[1], tabNames[1], 0, View.VISIBLE, 1);
        bottomBar.setClickListener(this);
        bottomBar.refresh();
    }

    /**
     * clear all the data in the view
     */
    private void clearAccount() {
        radioGroup.check(R.id.radioButton1);
        appName.setText("");
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.app_icon_btn:
                showPickDialog(R.string.choose_icon);
                break;
            case R.id.add_button:
                addProperty();
                break;
            case R.id.chooseBtn:
                showSelectDialog();
                break;
            // Reset clears the name, type choice, copied description and property list, but keeps
            // filePath.
            case R.string.reset:
                appName.setText("");
                radioGroup.check(R.id.radioButton1);
                appTempDescription = "";
                listAdapter.clear();
                break;
            case R.string.create_table:
                // Creation needs a name and at least one property; only then is the name's format
                // checked.
                if (!StringUtils.hasText(appName.getText().toString()) || listAdapter.getCount() <= 0) {
                    dialogWithOutEvent(getString(R.string.info_dialog), getString(R.string.error_uncomplete_message), false);
                    return;
                }
                if (!StringUtils.isValidTableNameOrColumnName(appName.getText().toString())) {
                    Toast.makeText(v.getContext(), R.string.errors_appname_not_allow_input, 2000).show();
                    return;
                }
                try {
                    // A template's icon name is kept; otherwise getFilePath generates a path when
                    // none is set, so a table without a chosen icon still gets an icon path.
                    AppInfo appInfo = new AppInfo(appName.getText().toString(), listAdapter.getDomains(), StringUtils.hasText(filePath) ? filePath : getFilePath());
                    if (StringUtils.hasText(appTempDescription)) {
                        appInfo.setAppDes(appTempDescription);
                    }
                    appInfo.setAccessChecked(accessCheck.isChecked());
                    // If the insert throws a constraint exception, the form is left unchanged and
                    // the failure dialog shows the entered name.
                    infoDatabase.insertAppInfo(appInfo);

                    appTempDescription = "";
                    appName.setText("");
                    radioGroup.check(R.id.radioButton1);
                    listAdapter.clear();
                    // Passing true makes the dialog's OK button finish the activity after a
                    // success.
                    dialogWithOutEvent(getString(R.string.info_dialog), getString(R.string.create_table_success), true);
                    // Records a create_table usage event with a count of 1.
                    StatService.onEvent(v.getContext(), "create_table", "create_table", 1);
                } catch (SQLiteConstraintException e) {
                    dialogWithOutEvent(getString(R.string.info_dialog), getString(R.string.create_table_failed, appName.getText().toString()), false);
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * add property to list
     */
    private void addProperty() {
        EditText editText = (EditText) findViewById(R.id.propertyName);
        String propertyName = editText.getText().toString();
        // Checks run in order: empty name, duplicate in the list, then name format. Each failure
        // keeps the typed text so it can be corrected.
        if (!StringUtils.hasText(propertyName)) {
            Toast.makeText(this, R.string.error_property_name_empty, 2000).show();
            return;
        }
        if (isListContain(propertyName)) {
            dialogWithOutEvent(getString(R.string.info_dialog), getString(R.string.errors_id_exists), false);
            return;
        }
        if (!StringUtils.isValidTableNameOrColumnName(propertyName)) {
            dialogWithOutEvent(getString(R.string.info_dialog), getString(R.string.errors_propertyname_not_allow_input), false);
            return;
        }
        RadioButton radioBtn = (RadioButton) findViewById(radioGroup.getCheckedRadioButtonId());
        // The data type is looked up by the checked button's visible label, so the labels must
        // match names that DataTypeEnum recognises.
        DataTypeEnum dataType = DataTypeEnum.getDataTypeByName(radioBtn.getText().toString());
        listAdapter.addDomain(new PropertyDomain(propertyName, dataType));
        editText.setText("");
        // After a property is added, the input clears and the type selection returns to the first
        // radio button.
        radioGroup.check(R.id.radioButton1);
    }

    /**
     * check if the list adapter already contains a property with this name
     */
    private boolean isListContain(String property) {
        // Linear scan with exact, case-sensitive equals, so "Age" and "age" count as different
        // properties.
        for (int i = 0; i < listAdapter.getCount(); i++) {
            PropertyDomain domain = (PropertyDomain) listAdapter.getItem(i);
            if (domain.getPropertyName().equals(property))
                return true;
        }
        return false;
    }

    /**
     * show dialog to pick an existing app
     */
    private void showSelectDialog() {
        AppPickerDialog dialog = new AppPickerDialog(this, this);
        dialog.show();
    }

    /**
     * dialog with an OK button that optionally finishes the activity
     */
    protected void dialogWithOutEvent(String title, String message, final boolean finish) {
        // The activity finishes after dismissal only when finish is true, so error dialogs leave
        // the form open for correction.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (finish) {
                    finish();
                }
            }
        }).setMessage(message);
        AlertDialog dialog = builder.create();
        // Touching outside cannot close the dialog; the OK button or Back must be used.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // 创建弹框界面样式
        AppHelper.styleDialog(dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.app_add, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_help) {
            Intent helpIntent = new Intent(this, HelpActivity.class);
            // The help screen receives its page id (1001) and title as extras.
            helpIntent.putExtra("activity_id", 1001);
            helpIntent.putExtra("title", getString(R.string.app_add_help_title));
            startActivity(helpIntent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void appDialogCallback(Domain appDomain) {
        if (appDomain == null)
            return;
        AppInfo appInfo = (AppInfo) appDomain;
        appTempDescription = appInfo.getAppDes();
        // The property list has to be parsed from its JSON string before getPropertyDomainList is
        // read.
        appInfo.jsonString2List();
        listAdapter.setDomains(appInfo.getPropertyDomainList());
        appName.setText(appInfo.getAppName());
        // The picked app's icon path is treated as a drawable resource name in this package;
        // getIdentifier returns 0 when nothing matches.
        int appIconId = getResources().getIdentifier(appInfo.getIconPath(), "drawable", this.getPackageName());
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), appIconId);
        // filePath is set before picCallback so the bitmap is cached under the picked app's icon
        // name.
        filePath = appInfo.getIconPath();
        picCallback(bmp);
    }

    @Override
    protected String getFilePath() {
        // A path is generated when none is set or it holds no "/" (a template's drawable name),
        // and is then reused. For example, a clock value of 1000 ms gives SD_ROOT_PATH +
        // "/.mInfos/icon/1000.mmm".
        if (!StringUtils.hasText(filePath) || !filePath.contains("/")) {
            filePath = InfoConstants.SD_ROOT_PATH + "/.mInfos/icon/"
                    + System.currentTimeMillis() + ".mmm";
        }
        return filePath;
    }

}
