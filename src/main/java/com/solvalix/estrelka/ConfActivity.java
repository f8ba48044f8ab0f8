/*
 * Shows a fixed HTML privacy notice, listing the phone-state and location permissions the app
 * requests and how that data is used. It sits inside a black Material-themed screen whose action
 * bar offers an Up arrow and a help menu.
 */
package com.solvalix.estrelka;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

public class ConfActivity extends FragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set before setContentView so the inflated layout uses it on API 21 and
		// above.
		if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP) setTheme(android.R.style.Theme_Material);
		setContentView(R.layout.activity_conf);
		
		// Action bar failures, such as getActionBar returning null, are swallowed so the notice
		// still shows.
		if (android.os.Build.VERSION.SDK_INT>android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
		try {
			getActionBar().setIcon(R.drawable.other1);
			getActionBar().setHomeButtonEnabled(true);
			getActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception er) {
			
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			 getWindow().getDecorView().setBackgroundColor(Color.BLACK);
			 getWindow().setNavigationBarColor(Color.BLACK);
			}
		
		TextView tw1=(TextView)findViewById(R.id.textView1);
		// The view is optional in the layout; without it the text is skipped.
		if (tw1!=null)
			tw1.setText(Html.fromHtml("<h4>Политика конфиденциальности</h4><p>В приложении eStrelka применяются следующие разрешения:<br>1. android.permission.READ_PHONE_STATE - Необходимо для работы функции ''звук отключен при телефонном разговоре''.<br>2. android.permission.ACCESS_FINE_LOCATIONS - Необходимо для определения положения смартфона относительно объектов(камер).<br><br>Настоящим документом разработчики гарантируют, что данная информация используется только для основного функционала приложения и ни при каких обстоятельствах не публикуется, не разглашается и не передается третьим лицам.</p>"));
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
	      getMenuInflater().inflate(R.menu.helpmenu, menu);
	
	      return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.item1:
			// Opens the help page in whatever app handles a view intent for that URL.
			startActivity( new Intent ( Intent.ACTION_VIEW, Uri.parse("https://help-site.example/a173.htm") ) );
			return true;
		case android.R.id.home:
			
			// Up behaves like the back key and closes this screen.
			super.onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
}
