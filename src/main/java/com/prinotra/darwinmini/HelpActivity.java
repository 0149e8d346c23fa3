/*
 * Shows the help screen as HTML read from a raw resource chosen by the device language, with
 * images resolved from drawables by name. onCreate reads the whole file into a byte buffer,
 * decodes it, strips tabs and passes it to Html.fromHtml together with ImageGetter.
 */
package com.prinotra.darwinmini;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class HelpActivity extends Activity {

	/**
	 * Turns an img source into the drawable resource of the same name in this package, with bounds
	 * 6 pixels wider than the image to leave space after it. An unknown name gives id 0, and
	 * getDrawable then throws.
	 */
	class ImageGetter implements Html.ImageGetter
	{
		@Override
		public Drawable getDrawable(String source)
		{
			int nID = getResources().getIdentifier(source, "drawable", getPackageName());
			Drawable d = getResources().getDrawable(nID);
			d.setBounds(0, 0, d.getIntrinsicWidth() + 6, d.getIntrinsicHeight());	
			return d;
		}
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		CustomTitleBar titleBar = new CustomTitleBar(this ,R.layout.empty);
		titleBar.setTitle(R.string.help);

		// Stays empty if reading fails, because it is only set after the whole file has been
		// decoded.
		String helpContext = "";
		
		StringBuffer sb = new StringBuffer();
		InputStream in = null;
		try{		
			byte[] buff = new byte[1024];
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();

			// The raw help file follows the locale language. Korean is decoded as EUC-KR, Japanese
			// and Chinese as UTF-8, and anything else with the platform default charset. The whole
			// file is decoded at once, so no character is cut between two reads. Tabs are removed.
			String language = getResources().getConfiguration().locale.getLanguage().toLowerCase();
			if("ko".equalsIgnoreCase(language)){
				in = getResources().openRawResource(R.raw.help_ko);
				int read;
				while ((read = in.read(buff)) > 0) {
					bytes.write(buff, 0, read);
				}
				sb.append(new String(bytes.toByteArray(), "euc-kr").replace("\t", ""));
			}else if("ja".equalsIgnoreCase(language)){
				in = getResources().openRawResource(R.raw.help_ja);
				int read;
				while ((read = in.read(buff)) > 0) {
					bytes.write(buff, 0, read);
				}
				sb.append(new String(bytes.toByteArray(), "utf-8").replace("\t", ""));
			}else if("zh".equalsIgnoreCase(language)){
				in = getResources().openRawResource(R.raw.help_zh);
				int read;
				while ((read = in.read(buff)) > 0) {
					bytes.write(buff, 0, read);
				}
				sb.append(new String(bytes.toByteArray(), "utf-8").replace("\t", ""));
			}else{
				in = getResources().openRawResource(R.raw.help_en);
				int read;
				while ((read = in.read(buff)) > 0) {
					bytes.write(buff, 0, read);
				}
				sb.append(new String(bytes.toByteArray()).replace("\t", ""));
			}
		
			helpContext = sb.toString();
			
		}catch ( IOException e ){
		}finally{
			// Errors from close are ignored, including those from an in that is still null.
			try{
				in.close();
			}catch( Exception ee){
			}
		}

		TextView textViewHelp = (TextView) findViewById(R.id.textView);
		textViewHelp.setText(Html.fromHtml(helpContext, new ImageGetter(), null));
	}

}
