package com.solvalix.estrelka;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * The shop for the PRO product: its name, description and price as ShopLauncher reads them from the
 * store, and a buy button. When no store answers, the error line says that no purchase can be made.
 */
public class ShopActivity extends Activity {

	/** Product description from the store, or the text of the last store error. */
	String lastError = "";
	/** Price in currency units; 0 while the store has not answered. */
	float price = 0;
	/** Product title from the store. */
	String basketLabel = "";
	/** 1 while the store is being asked, 0 when the product is to be asked for again. */
	int loadMode = 0;

	ShopLauncher launcher;
	TextView titleText, descrText, priceText, statusText;
	Button buyButton;
	ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			setTheme(android.R.style.Theme_Material);
		}
		setContentView(R.layout.activity_shop);
		setTitle(getString(R.string.shop_Title));
		try {
			getActionBar().setIcon(R.drawable.shop);
			getActionBar().setHomeButtonEnabled(true);
			getActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception ignored) {
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().getDecorView().setBackgroundColor(Color.BLACK);
		}
		titleText = findViewById(R.id.shopTitle);
		descrText = findViewById(R.id.shopDescr);
		priceText = findViewById(R.id.shopPrice);
		statusText = findViewById(R.id.shopStatus);
		progressBar = findViewById(R.id.shopProgress);
		buyButton = findViewById(R.id.shopBuy);
		buyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launcher.launchPurchaseFlow();
			}
		});

		launcher = new ShopLauncher();
		launcher.attach(this);
		retry();
	}

	/** Asks the store for the product again. */
	void retry() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadMode = 1;
				resetViews();
				statusText.setText(R.string.shop_Connecting);
				progressBar.setVisibility(View.VISIBLE);
				launcher.connect();
			}
		});
	}

	/** Shows the product as the store last described it. */
	void resetViews() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				titleText.setText(basketLabel.length() > 0 ? basketLabel : getString(R.string.shop_ProductName));
				descrText.setText(lastError);
				priceText.setText(price > 0 ? String.format(Locale.US, "%.2f", price) : getString(R.string.shop_PriceUnknown));
				statusText.setText("");
				progressBar.setVisibility(View.GONE);
				buyButton.setEnabled(true);
			}
		});
	}

	void showAcknowledging() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				statusText.setText(R.string.shop_Acknoledging);
				progressBar.setVisibility(View.VISIBLE);
				buyButton.setEnabled(false);
			}
		});
	}

	/** A store error: nothing can be bought until the store answers on a later visit (Buy then says so). */
	void showError(final int code, final String label) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadMode = 0;
				progressBar.setVisibility(View.GONE);
				statusText.setText(getString(R.string.shop_StoreError, code, label == null ? "" : label));
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		launcher.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			super.onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		launcher.release();
		super.onDestroy();
	}
}
