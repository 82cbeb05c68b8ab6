/*
 * An autocomplete field that offers suggestions at once instead of waiting for typed characters:
 * any text length is enough to filter, and a click or gaining focus runs filtering with the
 * current text. Filtering is skipped while no adapter is set. While the suggestion popup is open,
 * a pre-IME key hides the soft keyboard first, and size changes are passed on to an optional
 * listener.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

public class InstantAutoComplete extends AppCompatAutoCompleteTextView {
	private OnSizeChangedListener onSizeChangedListener;

	
	public interface OnSizeChangedListener {
    	public void onSizeChanged(int w, int h, int oldw, int oldh);
    }
	
	
	public InstantAutoComplete(Context context) {
		super(context);
		init();
	}

	public InstantAutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public InstantAutoComplete(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Re-filters with the unchanged text, so tapping brings the list back; keyCode 0
				// means no key triggered it.
				performFiltering(getText(), 0);
			}
		});
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (focused) {
			performFiltering(getText(), 0);
		}
	}

	@Override
	public boolean enoughToFilter() {
		// Allows filtering on empty text, so suggestions can appear before anything is typed.
		return true;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (isPopupShowing()) {
			((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).
			hideSoftInputFromWindow(getWindowToken(), 0);
		}
		// The key still reaches the normal handling after the keyboard is hidden.
		return super.onKeyPreIme(keyCode, event);
	}

	@Override
	protected void performFiltering(CharSequence text, int keyCode) {
		// Without an adapter there is nothing to filter, so the call is dropped.
		if (getAdapter() != null)
			super.performFiltering(text, keyCode);
	}
	
	
    public void setOnSizeChangeListener(OnSizeChangedListener listener)
    {
    	this.onSizeChangedListener = listener;
    }    
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        if (onSizeChangedListener != null)
        	onSizeChangedListener.onSizeChanged(w, h, oldw, oldh);        
    }
    
}
