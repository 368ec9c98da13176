/*
 * Draws a line chart of one numeric column from a chosen table over a date range, using
 * AChartEngine. onCreate reloads the app list into InfoApplication, and initComponent builds the
 * table spinner plus the time and data spinners from the first table's column types. Each spinner
 * reports to onItemSelected, which uses the spinner's integer tag to update the current table,
 * time column or data column. The generate button reads those fields and the two dates and calls
 * initLineChart, which queries InfoDatabase, filters and sorts the points, and swaps in a new
 * chart view. Picked dates come back through timeCallback.
 */
package com.velvador.minfo.main;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.velvador.android.utils.StringUtils;
import com.velvador.minfo.InfoApplication;
import com.velvador.minfo.R;
import com.velvador.minfo.domain.AppInfo;
import com.velvador.minfo.domain.Domain;
import com.velvador.minfo.domain.InfoDTO;
import com.velvador.minfo.domain.PropertyDomain;
import com.velvador.minfo.timeselector.RemindPeriod;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import util.DateUtils;

import app.db.InfoDatabase;
import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class StatisticsActivity extends TimeAbstractActivity implements AdapterView.OnItemSelectedListener {
    private static final String TAG = "Minfo.Log";
    private GraphicalView mChartView;
    /**
     * 数据列表
     */
    private List<String> timeAxixList = new ArrayList<String>();
    /**
     * Both axis lists are the backing lists of their spinner adapters; a table change clears them
     * in place and refills them.
     */
    private List<String> dataAxixList = new ArrayList<String>();
    /**
     * The three current* fields stay null until their spinner reports a selection.
     */
    private String currentTableName;
    private String currentDataColum;
    private String currentTimeColum;
    private Spinner tableSpinner, timeSpinner, dataSpinner;
    private EditText startTimeEditText, endTimeEditText;
    private LinearLayout chartLayout;

    private void initComponent() {
        tableSpinner = (Spinner) findViewById(R.id.gd_view_s_table);
        // Tags 0, 1 and 2 tell onItemSelected which spinner fired; it casts the tag to Integer.
        tableSpinner.setTag(0);
        timeSpinner = (Spinner) findViewById(R.id.gd_view_s_date_axis);
        timeSpinner.setTag(1);
        dataSpinner = (Spinner) findViewById(R.id.gd_view_s_data_axis);
        dataSpinner.setTag(2);
        List<Domain> domains = InfoApplication.getDomains();
        // With no tables, no adapters are set, so the generate button only shows the empty-data
        // toast.
        if (StringUtils.hasChildren(domains)) {// 初始化列表和数据轴
            List<String> containSpinners = new ArrayList<String>();
            for (Domain d : domains) {
                containSpinners.add(((AppInfo) d).getAppName());
            }
            initSpinner(containSpinners, tableSpinner);
            // Fills the axis spinners from the first table before the user chooses one.
            initTime8DataAxis(((AppInfo) domains.get(0)));
        }

        startTimeEditText = (EditText) findViewById(R.id.gd_view_s_start_time);
        // TYPE_NULL keeps the soft keyboard closed; dates are entered only through selectTime,
        // started on both focus and click because the first tap may only move focus.
        startTimeEditText.setInputType(InputType.TYPE_NULL);
        startTimeEditText.setFocusable(true);
        startTimeEditText.requestFocus();
        startTimeEditText.setFocusableInTouchMode(true);
        startTimeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    selectTime(v, startTimeEditText.getText().toString());
                }
            }
        });
        startTimeEditText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTime(v, startTimeEditText.getText().toString());
            }
        });
        endTimeEditText = (EditText) findViewById(R.id.gd_view_s_end_time);
        endTimeEditText.setInputType(InputType.TYPE_NULL);
        endTimeEditText.setFocusable(true);
        endTimeEditText.requestFocus();
        endTimeEditText.setFocusableInTouchMode(true);
        endTimeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    selectTime(v, endTimeEditText.getText().toString());
                }
            }
        });
        endTimeEditText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTime(v, endTimeEditText.getText().toString());
            }
        });
        endTimeEditText.setText(DateUtils.formatDate(new Date()));
        Calendar lastDate = Calendar.getInstance();
        // Calendar is lenient, so in January the month becomes -1 and rolls back to December of
        // the previous year.
        lastDate.set(Calendar.MONTH, lastDate.get(Calendar.MONTH) - 1);
        startTimeEditText.setText(DateUtils.formatDate(new Date(lastDate.getTimeInMillis()))); //一个月前的时间

        tableSpinner.setOnItemSelectedListener(this);
        timeSpinner.setOnItemSelectedListener(this);
        dataSpinner.setOnItemSelectedListener(this);

        findViewById(R.id.gd_view_s_generate).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // No data column means no adapter or an empty one, so there is nothing to plot.
                if (dataSpinner.getAdapter() == null || dataSpinner.getAdapter().getCount() <= 0) {//没有数据表列无法生成折线图
                    Toast.makeText(StatisticsActivity.this, R.string.is_null_alert_statistics,
                            1000).show();
                } else {
                    String startTime = startTimeEditText.getText().toString();
                    String endTime = endTimeEditText.getText().toString();
                    Log.i(TAG, "startTime=" + startTime + " endTime=" + endTime
                            + " currentTimeColum=" + currentTimeColum);
                    // The placeholder item or "timestanp" selects charting by record timestamp.
                    // The dates become milliseconds, and the end is moved to the last millisecond
                    // of its day: a day starting at T ends at T + 86 399 999. The field keeps
                    // "timestanp" until another time item is selected.
                    if (getString(R.string.please_select).equals(currentTimeColum) ||
                            "timestanp".equals(currentTimeColum)) {
                        currentTimeColum = "timestanp";
                        startTime = DateUtils.parseDate(startTime) + "";
                        endTime = (DateUtils.parseDate(endTime) + 24 * 60 * 60 * 1000 - 1) + ""; // to the end day's last ms
                        Log.i(TAG, "startTime=" + startTime + " endTime=" + endTime);
                    }
                    initLineChart(currentTableName, currentDataColum, currentTimeColum,
                            startTime, endTime);
                }
            }
        });
        chartLayout = (LinearLayout) findViewById(R.id.gd_view_s_chart);
        chartLayout.setBackgroundColor(Color.WHITE);
    }

    /**
     * 初始化折线图
     */
    private void initLineChart(String tableName, String dataColum,
                               String timeColum, String startTime, String endTime) {
        Log.i(TAG, "tableName=" + tableName + " dataColumn=" + dataColum + " timeColumn=" + timeColum
                + " startTime=" + startTime + " endTime=" + endTime);
        // Only timestamp mode narrows the rows in the database query; for a date column every row
        // is loaded and the range is applied in the loop below.
        boolean byRecordTime = "timestanp".equals(timeColum);
        // values of a date column are stored encrypted, so its range is checked here on the plain dates
        List<Domain> domainList = byRecordTime ? InfoDatabase.getInstance()
                .queryInfosBetween(tableName, timeColum, startTime, endTime)
                : InfoDatabase.getInstance().queryAllInfos(tableName);
        Log.i(TAG, "domainList=" + domainList.size());
        List<String[]> points = new ArrayList<String[]>();
        for (Domain domain : domainList) {
            InfoDTO dto = (InfoDTO) domain;
            // In timestamp mode the label is the record time as "yyyy-MM-dd HH:mm"; otherwise it
            // is the raw column text.
            String time = byRecordTime ? DateUtils.format(new Date(dto.getTimeStanp()), "yyyy-MM-dd HH:mm")
                    : dto.getJsonInfo().optString(timeColum);
            String value = dto.getJsonInfo().optString(dataColum);
            // Values must be an optional minus, digits and an optional fraction: "12" and "-3.5"
            // pass, while "+4", ".5", "1e3" and "" are dropped. For a date column, the first 10
            // characters are compared as strings with the range, which orders correctly only for
            // zero-padded year-month-day text. Shorter values are dropped.
            if (value.matches("-?\\d+(\\.\\d+)?") && (byRecordTime || time.length() >= 10
                    && time.substring(0, 10).compareTo(startTime) >= 0 && time.substring(0, 10).compareTo(endTime) <= 0)) {
                points.add(new String[]{time, value});
            }
        }
        // Sorting by label text gives time order for the fixed-width label formats above.
        Collections.sort(points, new Comparator<String[]>() {
            @Override
            public int compare(String[] a, String[] b) {
                return a[0].compareTo(b[0]);
            }
        });
        double[] data = new double[points.size()];
        // Both limits start at 0, so the y axis always includes 0. For values 5 to 20 the axis
        // runs from 0 to 20 + (20 - 0) / 10 = 22.
        double yMin = 0, yMax = 0;
        XYMultipleSeriesRenderer renderer = buildBarRenderer(new int[]{Color.RED});
        for (int i = 0; i < data.length; i++) {
            data[i] = Double.parseDouble(points.get(i)[1]);
            yMin = Math.min(yMin, data[i]);
            yMax = Math.max(yMax, data[i]);
            // Point i is labelled at x = i + 1, and the x range runs from 0 to n + 1, which leaves
            // an empty slot on each side.
            renderer.addXTextLabel(i + 1, points.get(i)[0]);
        }
        // The table name becomes the chart title and the two column names become the axis titles.
        setChartSettings(renderer, tableName, timeColum, dataColum,
                0, data.length + 1, yMin, yMax + (yMax - yMin) / 10, Color.GRAY, Color.DKGRAY);
        renderer.getSeriesRendererAt(0).setDisplayChartValues(true);
        renderer.setLabelsTextSize(12);
        renderer.setYLabelsTextSize(10);
        renderer.setXLabelsAlign(Paint.Align.LEFT);
        renderer.setYLabelsAlign(Paint.Align.LEFT);
        renderer.setPanEnabled(true, false);
        renderer.setShowLegend(true);// 显示图例
        renderer.setShowAxes(true);// 显示坐标轴
        // Drops the previous chart so that only the new one is shown.
        chartLayout.removeAllViews();
        renderer.setBarSpacing(1.1f);
        renderer.setXAxisStep(0.5);
        renderer.setGridColor(getColor(R.color.transparent_gray));
        // a new view each time: the chart shows the data and titles it is made with
        mChartView = ChartFactory.getLineChartView(getApplicationContext(), buildBarDataset(new String[]{dataColum},
                Collections.singletonList(data)), renderer);
        renderer.setClickEnabled(true);
        LayoutParams layoutParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        chartLayout.addView(mChartView, layoutParams);
    }

    private void initSpinner(List<String> items, final Spinner spinner) {
        final TypedArray typedArray = obtainStyledAttributes(new int[]{
                R.attr.colorBackProgress, R.attr.colorBackNormal});
        final int selectedColor = typedArray.getColor(0, R.color.selected_gray);
        final int normalColor = typedArray.getColor(1, R.color.base_white);
        typedArray.recycle();
        spinner.setAdapter(new ArrayAdapter<String>(this,
                R.layout.spinner_item, items) {
            @Override
            public View getDropDownView(final int position, View convertView, ViewGroup parent) {
                // Inflates a new row on each call and highlights the row at the spinner's current
                // selection.
                View view = StatisticsActivity.this.getLayoutInflater().inflate(R.layout.spinner_item_dropdown, null, false);
                TextView textView = (TextView) view.findViewById(R.id.sp_dropdown);
                textView.setText(items.get(position));
                int selectedItemPosition = spinner.getSelectedItemPosition();
                view.setBackgroundColor(selectedItemPosition == position ?
                        selectedColor : normalColor);
                return view;
            }
        });
    }

    /**
     * 初始化时间轴以及数据轴
     */
    private void initTime8DataAxis(AppInfo appInfo) {
        // Column names come from the table named after the app.
        String[] names = InfoDatabase.getInstance().queryColumnNames(appInfo.getAppName());
        if (names != null) {
            for (int i = 2; i < names.length; i++) { //跳过前两列
                PropertyDomain propertyDomain = appInfo.getPropertyDomain8Name(names[i]);
                // DATE and DATE_EN columns go to the time axis, DATA and DATA_EN columns go to the
                // data axis, and columns of any other type or without a type go to neither.
                if (propertyDomain.getDataType() != null) {
                    switch (propertyDomain.getDataType()) {
                        case DATE:
                        case DATE_EN:
                            timeAxixList.add(names[i]);
                            break;
                        case DATA:
                        case DATA_EN:
                            dataAxixList.add(names[i]);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // The placeholder is added after the columns so it is always first; choosing it makes the
        // generate button chart by record timestamp.
        timeAxixList.add(0, getString(R.string.please_select));
        initSpinner(timeAxixList, timeSpinner);
        initSpinner(dataAxixList, dataSpinner);
    }

    /**
     * Builds one series per title, taking values in the same order, so values needs at least as
     * many arrays as titles. Each CategorySeries becomes an XY series with x starting at 1, which
     * matches the i + 1 labels in initLineChart.
     */
    protected XYMultipleSeriesDataset buildBarDataset(String[] titles,
                                           List<double[]> values) {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        int length = titles.length;
        for (int i = 0; i < length; i++) {
            CategorySeries series = new CategorySeries(
                    titles[i]);
            double[] v = values.get(i);
            int seriesLength = v.length;
            for (int k = 0; k < seriesLength; k++) {
                series.add(v[k]);
            }
            dataset.addSeries(series.toXYSeries());
        }
        return dataset;
    }

    /**
     * Adds one series renderer per colour; initLineChart passes one colour for its single series
     * and later reads it back as index 0.
     */
    protected XYMultipleSeriesRenderer buildBarRenderer(int[] colors) {
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        renderer.setChartTitleTextSize(16);
        renderer.setLegendTextSize(20);
        renderer.setMarginsTop(15);
        renderer.setMarginsBottom(15);
        int length = colors.length;
        for (int i = 0; i < length; i++) {
            SimpleSeriesRenderer r = new XYSeriesRenderer();
            r.setColor(colors[i]);
            renderer.addSeriesRenderer(r);
        }
        return renderer;
    }

    /**
     * 设置图表的基本信息
     *
     * @param renderer   renderer
     * @param title      标题
     * @param xTitle     x轴标题
     * @param yTitle     y轴标题
     * @param xMin       xMin
     * @param xMax       xMax
     * @param yMin       yMin
     * @param yMax       yMax
     * @param axesColor  axesColor
     * @param labelsColor labelsColor
     */
    protected void setChartSettings(XYMultipleSeriesRenderer renderer, String title, String xTitle,
                                    String yTitle, double xMin, double xMax, double yMin, double yMax, int axesColor,
                                    int labelsColor) {
        renderer.setTitle(title);
        renderer.setXTitle(xTitle);
        renderer.setYTitle(yTitle);
        renderer.setXAxisMin(xMin);
        renderer.setXAxisMax(xMax);
        renderer.setYAxisMin(yMin);
        renderer.setYAxisMax(yMax);
        renderer.setAxesColor(axesColor);
        renderer.setLabelsColor(labelsColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Domains are reloaded on every create, before initComponent reads them through
        // getDomains.
        InfoApplication.setDomains(InfoDatabase.getInstance().queryAppInfos());
        setContentView(R.layout.grid_data_view_statistics);
        initComponent();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
        Object tag = adapterView.getTag();
        switch ((Integer) tag) {
            // The lists must be cleared first, because initTime8DataAxis only appends; without the
            // clear, columns from earlier tables would pile up.
            case 0:
                timeAxixList.clear();
                dataAxixList.clear();
                currentTableName = (String) adapterView.getAdapter().getItem(i);
                AppInfo appInfo = (AppInfo) InfoApplication.findDomainByAppName(currentTableName);
                initTime8DataAxis(appInfo);
                break;
            case 1:
                // This can be the placeholder text, which the generate button turns into
                // "timestanp".
                currentTimeColum = (String) adapterView.getAdapter().getItem(i);
                break;
            case 2:
                currentDataColum = (String) adapterView.getAdapter().getItem(i);
                break;
            default:
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    protected void timeCallback(String time, View view, RemindPeriod remindPeriod, boolean lunar) {
        EditText editText = (EditText) view;
        // Keeps only the text before the first space, so a picked value with a time part fills the
        // field with its date alone.
        editText.setText(time.split(" ")[0]);
    }
}
