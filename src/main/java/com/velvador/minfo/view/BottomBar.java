/*
 * Horizontal bar of buttons built from a list of tab items, each with an id, title, visibility and
 * enabled flag. Callers add or change items and set one shared click listener, and these calls
 * only mark the bar dirty. refresh then rebuilds every visible button in the inflated container
 * and hides the whole bar when none are visible.
 */
package com.velvador.minfo.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.velvador.minfo.R;

import java.util.ArrayList;
import java.util.Iterator;

public class BottomBar
  extends LinearLayout
{
  private ArrayList<TabItem> items = new ArrayList();
  private LinearLayout container;
  private View.OnClickListener clickListener = null;
  private LayoutInflater inflater;
  /**
   * Every change to the items or the listener sets this, and refresh does nothing while it is
   * false.
   */
  private boolean dirty = true;
  
  public BottomBar(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  public BottomBar(Context context, AttributeSet attrs, int defStyle)
  {
    // The defStyle argument is not passed on; a fixed style attribute is used instead.
    super(context, attrs, R.attr.other8_1);
    this.inflater = LayoutInflater.from(context);

    LayoutInflater.from(context).inflate(R.layout.bottom_bar, this, true);
    this.container = ((LinearLayout)findViewById(R.id.container));
  }
  
  /**
   * Returns the new item, or null when the id is negative or already present, since TabItem
   * equality compares ids only.
   */
  public TabItem addItem(int id, String title, int badge, int visibility, int drawRight)
  {
    if (id < 0) {
      return null;
    }
    TabItem item = new TabItem(id, title, badge, visibility, drawRight);
    if (this.items.contains(item)) {
      return null;
    }
    if (this.items.add(item))
    {
      this.dirty = true;
      return item;
    }
    return null;
  }

  public void clearItems()
  {
    this.items.clear();
    this.dirty = true;
  }

  public TabItem addButton(int id, String title, int badge, int visibility, int drawRight)
  {
    return addItem(id, title, badge, visibility, drawRight);
  }

  public void clearButtons()
  {
    clearItems();
  }

  public void setOnButtonClickListener(View.OnClickListener onClickListener)
  {
    setClickListener(onClickListener);
  }

  public void setButtonEnabled(int id, boolean enabled)
  {
    setItemEnabled(id, enabled);
  }

  public void refresh()
  {
    if (!this.dirty) {
      return;
    }
    this.container.removeAllViews();
    Resources resources = getContext().getResources();
    int i = 0;
    for (TabItem item : this.items) {
      // Only visible items get a button; the default, View.GONE, gets none.
      if (item.visibility == View.VISIBLE)
      {
        Button button = (Button)this.inflater.inflate(R.layout.bottom_bar_item, this, false);
        button.setId(item.id);
        button.setVisibility(View.VISIBLE);
        button.setText(item.title);
        this.container.addView(button);
        // Every button shares one listener, which can tell tabs apart by the view id set above.
        button.setOnClickListener(this.clickListener);
        button.setEnabled(item.enabled);
        i++;
      }
    }
    // View.GONE removes the bar from layout when no item is visible.
    if (i > 0) {
      setVisibility(View.VISIBLE);
    }
    else {
      setVisibility(View.GONE);
    }
  }
  
  public void setClickListener(View.OnClickListener onClickListener)
  {
    if (this.clickListener != onClickListener)
    {
      this.clickListener = onClickListener;
      this.dirty = true;
    }
  }

  public void setItemEnabled(int id, boolean enabled)
  {
    for (Iterator iterator = this.items.iterator(); iterator.hasNext(); ) {
      TabItem item = (TabItem)iterator.next();
      // Only a real change marks the bar dirty, and the button itself updates on the next refresh.
      if ((item.id == id) && (item.enabled != enabled))
      {
        item.enabled = enabled;
        this.dirty = true;
      }
    }
  }

  protected void onFinishInflate()
  {
    super.onFinishInflate();
  }

  public static class TabItem
  {
    public int id;
    public String title = "";
    public int visibility = View.GONE;
    public boolean enabled = true;

    public TabItem(int id, String title, int badge, int visibility, int drawRight)
    {
      this.id = id;
      this.title = title;
      this.visibility = visibility;
    }

    public boolean equals(Object obj)
    {
      if (this == obj)
        return true;
      if ((obj instanceof TabItem))
      {
        TabItem tabItem = (TabItem)obj;
        if (this.id == tabItem.id) {
          return true;
        }
      }
      return false;
    }

    public int hashCode() {
      return super.hashCode();
    }
  }
}
