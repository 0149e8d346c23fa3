package com.prinotra.darwinmini;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TextView that turns each #word (such as #m.Motion) and each http:// address of its text into a
 * link; a tap on one calls the TextLinkClickListener with the link's text.
 */
public class LinkEnabledTextView extends TextView {

	static final Pattern LINKS = Pattern.compile("#\\w+(\\.\\w+)*|http://[\\w.-]*\\w(/\\S*)?");

	private TextLinkClickListener mListener;

	public LinkEnabledTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTextLinkClickListener(TextLinkClickListener listener) {
		mListener = listener;
	}

	public void gatherLinksForText(String text) {
		SpannableString spannable = new SpannableString(text);
		Matcher matcher = LINKS.matcher(text);
		while (matcher.find()) {
			final String link = matcher.group();
			spannable.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					if (mListener != null) mListener.onTextLinkClick(widget, link);
				}
			}, matcher.start(), matcher.end(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		setText(spannable);
	}
}
