package com.dranovan.appoi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The gallery of the daily view's day items, inflated from XML.
 */
public class BaseGallery extends Gallery {

	public BaseGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
