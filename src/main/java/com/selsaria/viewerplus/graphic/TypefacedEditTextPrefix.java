/*
 * Edit text that keeps a fixed prefix, read from XML, at the start of any text the user types and
 * caps the length of the part after it. A text watcher rewrites the field on each change: it adds
 * the prefix to a first typed character, clears the field when only the prefix is left, puts the
 * prefix back if it was damaged, and trims overflow. mText holds the text after the prefix; the
 * setText override records the full text first, and the change event that setText triggers brings
 * mText back to the part after the prefix.
 */
package com.selsaria.viewerplus.graphic;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.TextView;

import com.selsaria.viewerplus.R;

public class TypefacedEditTextPrefix extends TypefacedEditText {
	
	private String mPrefix;
	/**
	 * Cached length of mPrefix; 0 turns the watcher into a no-op.
	 */
	private int mPrefixLength;
	private String mText;
	/**
	 * Limit on the whole text including the prefix once init has added the prefix length;
	 * Integer.MAX_VALUE means no limit.
	 */
	private int mMaxLength;
	
	
	public TypefacedEditTextPrefix(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
		
	public TypefacedEditTextPrefix(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public TypefacedEditTextPrefix(Context context) {
		super(context);
	}

	@Override
	protected void init(Context context, AttributeSet attrs) {
		super.init(context, attrs);
		
		mPrefix = null;
		mMaxLength = Integer.MAX_VALUE;
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TypefacedEditTextPrefix);
		if (a != null) {
			final int N = a.getIndexCount();
			for (int i = 0; i < N; i++) {
				int attr = a.getIndex(i);
				if (attr == R.styleable.TypefacedEditTextPrefix_prefix) {
					mPrefix = a.getString(R.styleable.TypefacedEditTextPrefix_prefix);
				}
				else if (attr == R.styleable.TypefacedEditTextPrefix_maxLength) {
					mMaxLength = a.getInteger(R.styleable.TypefacedEditTextPrefix_maxLength, Integer.MAX_VALUE);
				}
			}
			a.recycle();
		}
		
		if (mPrefix == null) {
			mPrefix = "";
		}
		
		mPrefixLength = mPrefix.length();
		// The XML limit counts only characters after the prefix. Example: prefix "+34" and
		// maxLength 9 give a total limit of 12; an unset limit stays at MAX_VALUE so adding cannot
		// overflow.
		if (mMaxLength != Integer.MAX_VALUE) {
			mMaxLength += mPrefixLength;
		}
		
		addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				if ((s != null) && (mPrefixLength > 0)) {
					// First character typed into an empty field. Example: prefix "+34" and input
					// "5" become "+345" with the cursor moved to the end.
					if ((s.length() == 1) && (count > 0 || !mPrefix.equals(s.toString()))) {
						mText = s.toString();
						setText(mPrefix + mText);
						setSelection(getText().length());
					}
					else if ((s.length() == mPrefixLength) && (mPrefix.equals(s.toString()))) {
						mText = "";
						setText(mText);
						setSelection(getText().length());
					}
					else if ((s.length() > 0) && ((s.length() < mPrefixLength) || !mPrefix.equals(s.subSequence(0, mPrefixLength).toString()))) {
						setText(mPrefix + mText);
						setSelection(getText().length());
					}
					else if (s.length() > mMaxLength) {
						mText = s.subSequence(mPrefixLength, mMaxLength).toString();
						setText(mPrefix + mText);
						setSelection(getText().length());
					}
					else if (s.length() > mPrefixLength) {
						// Normal edit: records everything after the prefix as the current tail.
						mText = s.subSequence(mPrefixLength, getText().length()).toString();
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		
		});
		
	}
	
	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		// Stores the full text, prefix included; the onTextChanged that super.setText fires then
		// trims mText to the part after the prefix.
		mText = (text == null)? "" : text.toString();
		
		super.setText(text, type);
	}
	
	public String getPrefix() {
		return mPrefix;
	}
	
	/**
	 * Returns the whole field with the prefix, or only the part typed after it.
	 */
	public String getText(boolean includePrefix) {
		return (includePrefix)? getText().toString() : mText;
	}

}
