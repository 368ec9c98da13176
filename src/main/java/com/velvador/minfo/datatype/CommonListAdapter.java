package com.velvador.minfo.datatype;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.velvador.android.utils.StringUtils;
import com.velvador.minfo.domain.Domain;

import java.util.ArrayList;
import java.util.List;

public class CommonListAdapter extends BaseAdapter {
	List<Domain> listItems;
	private ListViewCallBacks listViewCallBacks;

	public CommonListAdapter(List<Domain> listItems) {
		if (StringUtils.isObjNotNull(listItems)) {
			this.listItems = listItems;
		} else {
			this.listItems = new ArrayList<Domain>();
		}
	}

	public CommonListAdapter() {
		listItems = new ArrayList<Domain>();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return listViewCallBacks.updateViewInfo(getItem(position), position,
				convertView, parent);
	}

	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Domain getItem(int position) {
		return listItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	public void removeItem(int postion) {
		listItems.remove(postion);
		notifyDataSetChanged();
	}
	@Override
	public boolean hasStableIds() {
		return true;
	}

	public List<Domain> getItems() {
		return listItems;
	}

	public void setListViewCallBacks(ListViewCallBacks listViewCallBacks) {
		this.listViewCallBacks = listViewCallBacks;
	}

	/**
	 * Replaces the list items with the given list and calls
	 * notifyDataSetChanged(). The listViewCallBacks must be set to render rows.
	 * 
	 * @param listItems the new items of the list
	 */
	public void setItems(List<Domain> listItems) {
		this.listItems = listItems;
		notifyDataSetChanged();
	}

	public void clearItems() {
		listItems.clear();
		notifyDataSetChanged();
	}

	public void addItem(Domain listItem) {
		listItems.add(listItem);
		notifyDataSetChanged();
	}

	/**
	 * this callBack is like other Adapter's default implement getView method, but it
	 * combined with the interface data. And so for some common List row 
	 * style , can define a our interface , implments it. else can use the getView.
	 */
	public interface ListViewCallBacks {
		/**
		 * update list item style and return the new view.
		 */
		View updateViewInfo(Domain domainItem, int position, View convertView,
				ViewGroup parent);
	}
}
