/*
 * Spinner adapter whose collapsed view always shows one title string, while subclasses supply how
 * each dropdown row is filled. The first time a dropdown row is built inside a ListView, the
 * list's item-click listener is saved and replaced by a wrapper. The wrapper first calls the
 * listener given to setOnItemClickListener, then the saved one, and then drops the saved reference
 * so the next dropdown build wraps again.
 */
package com.allalix.moves.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

public abstract class TitleSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
	
	private LayoutInflater mInflater;
	
	private String mTitle;

	public TitleSpinnerAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}
	
	OnItemClickListener mOnItemClickListener;
	/**
	 * Holds the ListView's own listener while the wrapper is installed; null means no wrapper is
	 * pending.
	 */
	OnItemClickListener mWrappedClickListener;
	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		mOnItemClickListener = onItemClickListener;
	}
	
	public void setTitle(String title) {
		mTitle = title;
		// Refreshes attached views so getView rebinds with the new title.
		notifyDataSetChanged();
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null)
			convertView = createDropDownView(position, parent);
		
		bindDropDownView(position, convertView);
		
		// We momentarily take control of the AdapterView's onItemClickListener
		// and pass control back to the system once the user clicks a dropdown item.
		if (mWrappedClickListener == null && parent instanceof ListView) {
			/* Obtain and wrap the click listener */
			mWrappedClickListener = ((ListView)parent).getOnItemClickListener();
			
			((ListView)parent).setOnItemClickListener(
			new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Null is allowed here; then only the saved listener runs.
					if (mOnItemClickListener != null)
						mOnItemClickListener.onItemClick(parent, view, position, id);
					
					/* Pass control to the system's implementation once we're
					 * done overriding it, then wipe the wrapper */
					mWrappedClickListener.onItemClick(parent, view, position, id);
					// Clearing this lets a later getDropDownView call capture and wrap the
					// listener again.
					mWrappedClickListener = null;
				}
				
			});
		}
		
		return convertView;
	}
	
	protected View createDropDownView(int position, ViewGroup parent) {
		return mInflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
	}
	
	/**
	 * Called for every dropdown row, both new and reused, so it must reset all row content.
	 */
	protected abstract void bindDropDownView(int position, View dropdownView);

	protected View createView(int position, ViewGroup parent) {
		return mInflater.inflate(android.R.layout.simple_spinner_item, parent, false);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null)
			convertView = createView(position, parent);
		
		bindView(position, convertView);
		
		return convertView;
	}
	
	/**
	 * Every position shows the same title; the cast means an overridden createView must return a
	 * TextView unless this method is overridden too.
	 */
	protected void bindView(int position, View view) {
		((TextView)view).setText(mTitle);
	}

}
