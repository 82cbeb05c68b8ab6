/*
 * Wraps a text field and a clear button in one inflated layout and reports each text change to a
 * single listener. The clear button is visible only while the field holds text. Every change goes
 * through the same watcher, whether it is typed, set through setSearchBarText or cleared by the
 * button.
 */
package com.bellenor.tt.transit.android.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bellenor.tt.transit.android.R;

public class SearchBar extends FrameLayout
{
	private final ImageView clearButton;
	private final EditText editText;
	private OnSearchBarTextChangedListener onSearchBarTextChangedListener;
	
	public SearchBar(Context context)
	{
		this(context, null);
	}
	public SearchBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.search_bar, this, true);
		
		clearButton = (ImageView)this.findViewById(R.id.search_bar_clear);
		// The handler reads editText when clicked, after the constructor has assigned it. Clearing
		// fires the watcher, which hides the button and reports an empty string.
		clearButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				editText.setText("");
			}
		});
		
		editText = (EditText)this.findViewById(R.id.search_bar_edit_text);
		editText.addTextChangedListener(new TextWatcher()
		{
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			// Runs after every change, so the button's visibility and the reported text match the
			// final content.
			@Override public void afterTextChanged(Editable s)
			{
				String text = s.toString();
				clearButton.setVisibility(text.length() == 0 ? View.GONE : View.VISIBLE);
				onSearchBarTextChanged(text);
			}
		});
	}
	
	public String getSearchBarText()
	{
		return editText.getText().toString();
	}
	public void setSearchBarText(String value)
	{
		editText.setText(value);
	}
	public void setSearchBarText(int resid)
	{
		editText.setText(resid);
	}
	
	/**
	 * Forwards only when a listener is set.
	 */
	protected void onSearchBarTextChanged(String newText)
	{
		if (onSearchBarTextChangedListener != null)
			onSearchBarTextChangedListener.onSearchBarTextChanged(newText);
	}
	
	public void setOnSearchBarTextChangedListener(
			OnSearchBarTextChangedListener l)
	{
		onSearchBarTextChangedListener = l;
	}

	public interface OnSearchBarTextChangedListener
	{
		void onSearchBarTextChanged(String text);
	}
}
