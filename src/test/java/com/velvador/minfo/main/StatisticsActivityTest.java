/*
 * Tests that StatisticsActivity charts the Count column of Things against its Day column. It keeps
 * only records whose Day falls in the default range of the last month, and orders the points by
 * date. The texts the chart draws are read back and filtered to the values and dates expected.
 */
package com.velvador.minfo.main;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.velvador.minfo.AppTestSupport;
import com.velvador.minfo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import util.DateUtils;

@RunWith(RobolectricTestRunner.class)
public class StatisticsActivityTest {

	/**
	 * Formats now minus days * 86400000 ms, the same "yyyy-MM-dd HH:mm" form the Day values take.
	 * The L suffix keeps the product in long; daysAgo(3), for example, is 259200000 ms back.
	 */
	private static String daysAgo(int days) {
		return DateUtils.format(new Date(System.currentTimeMillis() - days * 86400000L), "yyyy-MM-dd HH:mm");
	}

	@Test
	public void chartsTheChosenNumberColumnOverTheDateColumnInTheRange() throws Exception {
		RecordsFixture.homeWithTable();
		// the default range is the last month up to today
		String[] days = {daysAgo(3), daysAgo(20), daysAgo(60), daysAgo(0)};
		// The first argument is the record time stamp, which is not the axis chosen here.
		RecordsFixture.addRecord(1L, "a", "42", days[0], "red", "");
		RecordsFixture.addRecord(2L, "b", "15", days[1], "red", "");
		RecordsFixture.addRecord(3L, "c", "99", days[2], "red", "");
		RecordsFixture.addRecord(4L, "d", "27", days[3], "red", "");
		StatisticsActivity statistics = Robolectric.buildActivity(StatisticsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), StatisticsActivity.class)).setup().get();
		AppTestSupport.idle();

		Spinner tables = statistics.findViewById(R.id.gd_view_s_table);
		for (int i = 0; i < tables.getCount(); i++) {
			if (RecordsFixture.TABLE.equals(tables.getItemAtPosition(i))) {
				tables.setSelection(i);
			}
		}
		AppTestSupport.idle();
		Spinner times = statistics.findViewById(R.id.gd_view_s_date_axis);
		// Position 0 is the record time stamp; Day, the table's only date column, comes next.
		assertEquals(Arrays.asList("Record time", "Day"), Arrays.asList(times.getItemAtPosition(0), times.getItemAtPosition(1)));
		times.setSelection(1);
		AppTestSupport.idle();
		// Count, the table's only number column, is chosen without a tap.
		assertEquals("Count", ((Spinner) statistics.findViewById(R.id.gd_view_s_data_axis)).getSelectedItem());
		statistics.findViewById(R.id.gd_view_s_generate).performClick();
		AppTestSupport.idle();

		List<String> drawn = ChartCanvas.drawnBy(((ViewGroup) statistics.findViewById(R.id.gd_view_s_chart)).getChildAt(0));
		List<String> values = new ArrayList<String>(drawn);
		// retainAll keeps the drawn order. The values 15, 42 and 27 belong to the records 20, 3
		// and 0 days ago, so the points run oldest first.
		values.retainAll(Arrays.asList("42", "15", "99", "27"));
		assertEquals(Arrays.asList("15", "42", "27"), values);
		List<String> xLabels = new ArrayList<String>(drawn);
		xLabels.retainAll(Arrays.asList(days));
		// The x labels run in the same date order, and the date 60 days ago is absent.
		assertEquals(Arrays.asList(days[1], days[0], days[3]), xLabels);
	}
}
