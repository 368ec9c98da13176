/*
 * Edits the selection options of a PropertyDomain passed in through the intent under
 * propertyDomain. The options appear as SelectInfo items held in domains, which the adapter
 * displays. The comma-joined selections string on the property domain is updated each time an
 * option is added or deleted. Adding splits the typed text on commas, and deleting rebuilds the
 * string from the items that remain. Leaving with back or the Up button returns the edited domain
 * as RESULT_OK.
 */
package com.velvador.minfo.main;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvador.android.utils.StringUtils;
import com.velvador.minfo.R;
import com.velvador.minfo.domain.Domain;
import com.velvador.minfo.domain.PropertyDomain;
import com.velvador.minfo.domain.SelectInfo;
import com.velvador.minfo.view.BottomBar;
import app.ui.domain.DomainAdapter;
import app.ui.domain.DomainAdapter.ViewInfoUpdater;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SelectionsActivity extends AbstractActivity implements ViewInfoUpdater {

	private DomainAdapter listAdapter;

	/**
	 * Backing list for listAdapter; it is changed in place, and then notifyDataSetChanged
	 * refreshes the view.
	 */
	private List<Domain> domains = new ArrayList<Domain>();

	private PropertyDomain propertyDomain;

	private BottomBar bottomBtn;

	private void initBottomBar() {
		bottomBtn = (BottomBar) findViewById(R.id.m_bottombar);
		bottomBtn.clearButtons();
		bottomBtn.setOnButtonClickListener(null);
		bottomBtn.addButton(R.string.ib_appendSelect, getString(R.string.ib_appendSelect), 0, View.VISIBLE, 1);
		bottomBtn.setOnButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View viewButton) {
				int btnId = viewButton.getId();
				if (btnId == R.string.ib_appendSelect) {
					addSelects();
				}
			}
		});
		bottomBtn.setButtonEnabled(R.string.ib_submit, true);
		bottomBtn.refresh();
	}

	private void initListView() {
		ListView selectView = (ListView) findViewById(R.id.selectsView);
		TextView emptyView = (TextView) findViewById(R.id.emptySelects);
		selectView.setEmptyView(emptyView);
		// A null selection list leaves the list empty, so the empty view shows.
		if (propertyDomain.getSelectionList() != null) {
			for (String name : propertyDomain.getSelectionList()) {
				domains.add(new SelectInfo(name));
			}
		}
		listAdapter = new DomainAdapter(domains);
		listAdapter.setViewUpdater(this);
		selectView.setAdapter(listAdapter);
	}

	public void addSelects() {
		EditText selectName = (EditText) findViewById(R.id.appendName);
		String selects = selectName.getText().toString();
		// The field is cleared before validation, so even rejected input is discarded.
		selectName.setText("");
		if (!StringUtils.hasText(selects)) {
			Toast.makeText(this, R.string.e_selects_empty, 1000).show();
		} else {
			String[] selectGroup = null;
			// ASCII commas are checked first and split on; otherwise the fullwidth comma is used,
			// and text with neither becomes one option. Example: "red，blue" gives the options red
			// and blue.
			if (selects.contains(",")) {
				selectGroup = selects.split(",");
			} else if (selects.contains("，")) {
				selectGroup = selects.split("，");
			} else {
				selectGroup = new String[] { selects };
			}
			// The stored string always uses ASCII commas: "red，blue" appended to "green" becomes
			// "green,red,blue".
			if (StringUtils.hasText(this.propertyDomain.getSelections())) {
				this.propertyDomain.setSelections(this.propertyDomain.getSelections() + ","
						+ selects.replaceAll("，", ","));
			} else {
				this.propertyDomain.setSelections(selects.replaceAll("，", ","));
			}

			for (int i = 0, length = selectGroup.length; i < length; i++) {
				String select = selectGroup[i];
				domains.add(new SelectInfo(select));
			}
			listAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void initContentView() {
		super.initContentView();
		setContentView(R.layout.selects_layout);
		initBottomBar();
		// Read before the title, which shows its property name, and before initListView, which
		// builds the list from it.
		this.propertyDomain = this.getIntent().getParcelableExtra("propertyDomain");
		this.getActionBar().setTitle(getString(R.string.selections_title, propertyDomain.getPropertyName()));
		initListView();
	}

	@Override
	public void onBackPressed() {
		// The result is always RESULT_OK carrying the domain, whether or not anything was changed.
		Intent intent = new Intent();
		intent.putExtra("propertyDomain", this.propertyDomain);
		this.setResult(RESULT_OK, intent);
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Action Bar Up navigation.
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up navigation goes through onBackPressed so it returns the same result.
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public View updateViewInfo(Domain item, int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = getLayoutInflater().inflate(R.layout.item_seleciton_layout, parent, false);
		}
		// Final so the delete listener below removes exactly this row's item.
		final SelectInfo info = (SelectInfo) item;

		((TextView) view.findViewById(R.id.s_item_name)).setText(info.getSelectName());
		ImageButton button = (ImageButton) view.findViewById(R.id.s_item_del);
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// After removal the selections string is rebuilt from the remaining items: a and b
				// give "a,b," and the trailing comma is cut to leave "a,b". With nothing left it
				// becomes null.
				domains.remove(info);
				StringBuilder builder = new StringBuilder();
				Iterator<Domain> iterator = domains.iterator();
				while (iterator.hasNext()) {
					Domain domain = iterator.next();
					SelectInfo info = (SelectInfo) domain;
					builder.append(info.getSelectName() + ",");
				}
				if (builder.length() > 0) {
					propertyDomain.setSelections(builder.toString().substring(0, builder.length() - 1));
				} else {
					propertyDomain.setSelections(null);
				}
				listAdapter.notifyDataSetChanged();
			}
		};
		button.setOnClickListener(listener);
		return view;
	}
}
