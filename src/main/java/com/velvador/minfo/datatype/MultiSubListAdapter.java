/*
 * Shows titled subjects in one ListView, where each subject gives a title row followed by its
 * items, so a subject with n items takes n + 1 positions in a row. getCount adds the cached item
 * total listSize to the number of subjects. getView walks the running sizes of the subjects to
 * decide whether a position is a title, built here as a TextView, or an item, whose view comes
 * from the registered ListViewCallBacks. getItemAtIndex maps an item position back to its Domain.
 * The callbacks must be set before any item row is shown, and listSize must change whenever the
 * subjects list does.
 */
package com.velvador.minfo.datatype;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvador.android.utils.StringUtils;
import com.velvador.minfo.R;
import com.velvador.minfo.domain.Domain;

import java.util.ArrayList;
import java.util.List;

public class MultiSubListAdapter extends BaseAdapter {
    private Context context;
    private  ListView listView;
    /**
     * Starts empty so subjects can be added without the constructor's list; the constructor keeps
     * the caller's list itself, so later adds also change that list.
     */
    private List<Subject> subjects = new ArrayList<Subject>();
    private ListViewCallBacks listViewCallBacks;
    
    /**
     * Sum of item counts over all subjects, not counting title rows; it only changes when subjects
     * are added or cleared here, so items put into a subject's list later are not counted by
     * getCount.
     */
    private int listSize;
    /**
     * Index of the subject that the last getView call resolved; reset on every call and used for
     * the title text and the log lines.
     */
    private int groupNumber = 1;
    
    private final String TAG = "Minfo.Log";

    /**
     * Sums the item counts of the given subjects into listSize; a null list keeps the empty
     * default and a count of zero.
     */
    public MultiSubListAdapter(Context context, List<Subject> subjects) {
        Log.i(TAG, "subjects total :: "+(subjects == null ? 0 : subjects.size()));
        this.context = context;
        if (subjects != null) {
            this.subjects = subjects;
            
            for (int i = 0; i < subjects.size(); i++) {
                listSize += subjects.get(i).getCommonListItems().size();
            }
        }
    }

    // the caller must call notifyDataSetChanged afterwards
    public void addSubject(String title, final List<Domain> commonListItems) {
        final Subject subject = new Subject(title, commonListItems);
        subjects.add(subject);
        listSize += commonListItems.size();
    }
    /**
     * Same as addSubject, but tells the view at once, for subjects added while the list is already
     * shown.
     */
    public void addSubjectDynamic(String title, final List<Domain> commonListItems) {
        final Subject subject = new Subject(title, commonListItems);
        subjects.add(subject);
        listSize += commonListItems.size();
        notifyDataSetChanged();
    }
    
    public void clearSuject() {
        subjects.clear();
        listSize = 0;
        notifyDataSetChanged();
    }

    /**
     * Two subjects with 2 and 3 items give 5 + 2 = 7 rows.
     */
    public int getListSize() {
        return listSize + subjects.size(); // one title row per subject
    }

    @Override
    public int getCount() {
        return getListSize();
    }

    @Override
    public Object getItem(int position) {
        return getItemAtIndex(position);
    }

    /**
     * Works only for item rows: each pass subtracts a whole subject block (items plus title) until
     * index falls inside the current subject, where 1 to n name its items. With subjects of 2 and
     * 3 items, position 4 becomes 4 - 3 = 1 in subject 1 and returns its first item; a title
     * position such as 3 would reach index 0, which is why getView returns titles before calling
     * this.
     */
    public Object getItemAtIndex(int position) {
        int index = position;
        int group = 0;
        for (Subject subject : subjects) {
            if (index <= subject.getCommonListItems().size()) {
                break;
            }
            index -= subject.getListSize();
            group++;
        }

        return subjects.get(group).getCommonListItems().get(index - 1);  // -1 skips the subject's title row
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Position 0 is the first subject's title. For any other position, tmpItemCount grows by each
     * subject's block size; landing exactly on the sum means the position is the first row of the
     * next subject, its title, and being past it means the position lies further on. With blocks
     * of 3 and 4 rows, position 3 equals the first sum and shows subject 1's title, while position
     * 4 passes 3, stops below 7 and becomes an item row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Log.i(TAG, "getView..........");
        // default group number; the loop below moves it to the group of the position
        groupNumber = 0;
        int tmpItemCount = 0; // the cumulate all the item.
        if (position != 0) {
            for (int i = 0; i < subjects.size(); i++) {
                tmpItemCount += subjects.get(i).getListSize();

                if (position == tmpItemCount) { // equal the header.
                    Log.i(TAG,
                            "subject Name:::: "
                                    + subjects.get(groupNumber + 1).getTitle()
                                    + "   position:: " + position
                                    + "groupNumber :: " + groupNumber);
                    
                    // Here groupNumber equals i, set by the previous pass or still 0 on the first,
                    // so the result i + 1 is the subject whose block starts at tmpItemCount.
                    groupNumber = groupNumber > 0 ? (groupNumber + 1) : (groupNumber + 1);

                    return getTextView(groupNumber);
                }
                if (position > tmpItemCount) { // the position lies in a later group
                    groupNumber = i + 1;
                    Log.i(TAG, "groupNumber :: "+ groupNumber);
                    continue;
                }
                // when the position < tmpItemCount, then the groupNum == i ,
                // those default value already set.
                break; 
            }
            // A position past every block leaves groupNumber at subjects.size(); this pulls it
            // back to the last subject.
            if (groupNumber > subjects.size() - 1) { // keep the group index inside the subjects
                groupNumber = subjects.size() - 1;
            }
            Log.i(TAG, "groupNumber :: "+ groupNumber+ " position :: "+ position + " size:: "+getCount());
            // Item rows need setListViewCallBacks to have been called; convertView is passed on so
            // the callback may reuse it.
            return listViewCallBacks.updateViewInfo((Domain) getItem(position), position,
                    convertView);
        }

        Log.i(TAG, "subject Name:::: " + subjects.get(0).getTitle()
                + "   position:: " + position + "groupNumber :: " + groupNumber);
        
        return getTextView(0);
        
    }

    /**
     * Builds a new title row on every call instead of reusing convertView; the height of 35 is in
     * pixels, and the color string from the resource is parsed by Color.parseColor. A subject
     * without title text still takes its title position, but the row is hidden and its height set
     * to 1.
     */
    private TextView getTextView(int subPlace) {
        TextView textView = new TextView(context);
        textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 35)); 
        textView.setPadding(5, 0, 0, 0); 
        textView.setGravity(Gravity.CENTER_VERTICAL); 
        textView.setBackgroundColor(Color.parseColor(context.getString(R.color.bg_listview_multi_title)));  
        textView.setText(subjects.get(subPlace).getTitle()); 
        textView.setTextColor(Color.WHITE); 
        textView.setTextSize(14); 
        if (!StringUtils.hasText(subjects.get(subPlace).getTitle())) {
             textView.setVisibility(View.INVISIBLE);
             textView.setHeight(1);
        }
        return textView;
    }

    public ListView getListView() {
        return listView;
    }

    public void setListView(final ListView listView) {
        this.listView = listView;
    }

    public interface ListViewCallBacks {
        View updateViewInfo(Domain domainItem, int position, View convertView);
    }

    public void setListViewCallBacks(final ListViewCallBacks listViewCallBacks) {
        this.listViewCallBacks = listViewCallBacks;
    }

    /**
     * One titled group; getListSize counts the title row, so a subject with n items takes n + 1
     * positions.
     */
    public static class Subject {
        private String title = null;
        private List<Domain> commonListItems = null;

        /**
         * Starts the subject with a one-item list created here.
         */
        public Subject(String title, final Domain commonListItem) {
            this.title = title;
            if (commonListItems == null) {
                commonListItems = new ArrayList<Domain>();
            }
            commonListItems.add(commonListItem);
        }

        /**
         * Keeps the given list itself, so later changes to it show through getCommonListItems.
         */
        public Subject(String title, final List<Domain> commonListItems) {
            this.title = title;
            this.commonListItems = commonListItems;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public List<Domain> getCommonListItems() {
            return commonListItems;
        }

        public void setCommonListItems(List<Domain> commonListItems) {
            this.commonListItems = commonListItems;
        }

        public int getListSize() {
            return commonListItems.size() + 1;
        }
    }

}
