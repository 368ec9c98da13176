/*
 * Backs a list view with a list of Domain items and delegates building each row to a pluggable
 * ViewInfoUpdater. The mutating methods change the list and call notifyDataSetChanged so the
 * attached view refreshes. setViewUpdater must be called before the list is drawn, because getView
 * calls the updater directly.
 */
package app.ui.domain;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.velvador.android.utils.StringUtils;
import com.velvador.minfo.domain.Domain;

import java.util.ArrayList;
import java.util.List;

public class DomainAdapter extends BaseAdapter {

    /**
     * The list passed to the constructor or setDomains is held directly, so outside changes to it
     * show up here and calls on this adapter change the caller's list.
     */
    List<Domain> domains;

    private ViewInfoUpdater viewUpdater;

    public DomainAdapter() {
        domains = new ArrayList<>();
    }

    public DomainAdapter(List<Domain> domainList) {
        // A null list is replaced by an empty one so getCount can return zero.
        if (StringUtils.isObjNotNull(domainList)) {
            domains = domainList;
        } else {
            domains = new ArrayList<>();
        }
    }

    public void addDomain(Domain domain) {
        domains.add(domain);
        notifyDataSetChanged();
    }

    public void clear() {
        domains.clear();
        notifyDataSetChanged();
    }

    @Override
    public Domain getItem(int position) {
        return domains.get(position);
    }

    public List<Domain> getDomains() {
        return domains;
    }

    public void removeDomain(int index) {
        domains.remove(index);
        notifyDataSetChanged();
    }

    public void setDomains(List<Domain> domainList) {
        domains = domainList;
        notifyDataSetChanged();
    }

    public void setViewUpdater(ViewInfoUpdater viewUpdater) {
        this.viewUpdater = viewUpdater;
    }

    @Override
    public int getCount() {
        return domains.size();
    }

    /**
     * Uses the row position as its id, which is why hasStableIds returns false: ids shift whenever
     * items are added or removed.
     */
    @Override
    public long getItemId(int id) {
        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return viewUpdater.updateViewInfo(getItem(position), position, convertView, parent);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Receives the recycled convertView, which may be null, and returns the row view to display.
     */
    public interface ViewInfoUpdater {
        View updateViewInfo(Domain domain, int position, View convertView, ViewGroup parent);
    }
}
