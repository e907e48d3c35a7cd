/*
 * Backs a list view with whatever list setData last gave, leaving each row's view to a subclass's
 * getItemView.
 */
package com.fenletro.sdk.ui.base;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表的基类：子类在 getItemView 中画出每一行
 */
public abstract class BaseListAdapter extends BaseAdapter {

	private List<?> mData = new ArrayList<Object>();

	public void setData(List<?> data) {
		// The list is kept by reference, not copied; data must not be null, since getCount calls
		// size on it, and notifyDataSetChanged makes the view ask again for count and rows.
		mData = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an id names a row only while the list is unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getItemView(position, convertView, parent);
	}

	protected abstract View getItemView(int position, View convertView, ViewGroup parent);
}
