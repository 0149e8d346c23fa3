/*
 * Callback for a click on linked text, passing the view and the clicked text.
 */
package com.prinotra.darwinmini;

import android.view.View;

public interface TextLinkClickListener 
{
	void onTextLinkClick(View textView, String clickedText);
}
