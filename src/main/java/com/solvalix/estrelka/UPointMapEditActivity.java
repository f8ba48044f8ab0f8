/*
 * Lets the user edit one UPoint on a map screen (coordinates, direction, type, speed, two option
 * flags and an attached photo) and hands the point back to the caller as an activity result.
 * onCreate builds the point from saved state, the launching intent or defaults, wires the text
 * fields and buttons, and loads a web page into a WebView whose script reports back through
 * MapJsBridge. mapState tracks page progress and gates both the RotaryDialView overlay drawn over
 * the map and the script calls that move the map. syncFieldsToPoint copies the text fields into
 * the point, while refreshFields and updateCoordsFromMap copy the point into the fields. The dial
 * reports angle changes through onAngleChanged.
 */
package com.solvalix.estrelka;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solvalix.util.AppLog;
import com.solvalix.util.UPoint;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.UUID;

/**
 * The activity passes itself to each RotaryDialView it creates, so dragging the dial updates
 * point.dir through onAngleChanged.
 */
@SuppressLint({ "DefaultLocale", "SetJavaScriptEnabled" })
public class UPointMapEditActivity extends Activity implements
		RotaryDialView.AngleListener {

	// The point being edited. Every handler reads and writes it directly, and it is what OK and
	// onSaveInstanceState persist.
	UPoint point;
	// Type lookup taken from the application object in onCreate; the refresh methods check it for
	// null before use.
	RadarTypeRegistry pointTypes;

	WebView mapView;
	RelativeLayout progressLayout;
	ProgressBar progressBar;
	// Created lazily by refreshOverlay once the page reports ready, and added as a child view of
	// mapView.
	RotaryDialView mapOverlay;
	// Starts as null, and every use checks for null before applying it.
	Drawable defaultIcon = null;
	TextView progressText;
	TextView speedButton;
	ImageButton typeButton;
	ImageButton otherButton;
	ImageButton dirButton;
	EditText latEdit;
	EditText lngEdit;
	EditText dirEdit;

	// Page progress: 0 before loading, 1 once loading starts, 2 when the page finishes, 4 after
	// the script calls PageLoaded. Only 4 allows drawing the overlay and calling moveMap.
	int mapState = 0;
	// Read from preferences in onCreate, but onPageFinished sets it to 1 before passing it to
	// init.
	int mapType = 2;
	SharedPreferences prefs;
	// -199 lies outside any valid coordinate, so it marks that no last position was stored and
	// lets onCreate fall through to its fixed defaults.
	double lastLat = -199.0;
	double lastLong = -199.0;

	 // Raises the divisor one step at a time while both divided sides still exceed the request, so
	 // the result is the smallest integer that brings at least one side to the requested size or
	 // below. For a 4000x3000 photo and 1280x1280: 2 gives 2000x1500, both still too big; 3 gives
	 // 1333x1000, so 3 is returned. Images already within bounds get 1.
	 public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	 {
	
		final int photoW = options.outWidth;
		final int photoH = options.outHeight;
		int scaleFactor = 1;
		while ((photoH / (scaleFactor) > reqHeight) && (photoW / (scaleFactor) > reqWidth))
		{
			++scaleFactor;
		}
		return (scaleFactor);
		 
	 
	}
	
	// Runs a script in the page on the WebView's thread via post, so callers on any thread can use
	// it. The try/catch wrapper sends script exceptions to the bridge's onError. loadUrl needs the
	// javascript: prefix; evaluateJavascript, used above KitKat, parses the prefix as a statement
	// label and runs the rest.
	private void evaluateJs(final String script) {

		// script errors are reported back through the Android bridge
		final String js = "javascript:try{" + script
				+ "}catch(error){Android.onError(error.message);}";

		mapView.post(new Runnable() {
			
			@Override
			public void run() {
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {

					mapView.evaluateJavascript(js, null);

				} else {

					mapView.loadUrl(js);
				}

			}
		});
	}

	// Shows the dial over the map once the page is ready, creating it on first use, and sets its
	// icon, angle and direction type from point. It is wrapped in runOnUiThread because it is
	// reached from bridge callbacks, which the WebView delivers on a background thread, as well as
	// from UI handlers.
	private void refreshOverlay() {
	
		runOnUiThread(new Runnable() {
			public void run() {

				if (mapState == 4 && mapView != null) {

					if (mapOverlay == null) {
						mapOverlay = new RotaryDialView(UPointMapEditActivity.this,UPointMapEditActivity.this);
						mapView.addView(mapOverlay);
					}

					if (mapOverlay != null) {

						RadarInfo ptype = null;
						if (pointTypes != null)
							ptype = pointTypes.getType(point.type);
						if (ptype != null ) {
							// Normalizes point.type to the registry's id for the matched entry.
							point.type = ptype.typeId;
							int iconindex = ptype.getIconRes();
							// A type whose icon index is 0 or less falls back to the empty24
							// drawable on the dial.
							if (typeButton != null)
								if (iconindex > 0)
									mapOverlay.setDial(iconindex, point.dir,
											point.dirType);
								else
									mapOverlay
											.setDial(
													R.drawable.empty24,
													point.dir,
													point.dirType);
						}
						// Raises the dial above the WebView content on Lollipop and later, where
						// elevation is available.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
							mapOverlay.setElevation(3.0f);
					}
				}
			}
		});

	}

	// Copies the map center sent by the page into point and into the text fields on the UI thread.
	// Each coordinate is taken only when inside its open range, so a value like the -199 marker is
	// ignored. Locale.FRANCE formatting shows 55.77 as 55,77000.
	private void updateCoordsFromMap(final double latitude,
			final double longitude) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (latEdit != null && latitude > -199.0 && latitude < 199.0) {
					point.lat = latitude;
					latEdit.setText(String.format(Locale.FRANCE, "%.5f",
							latitude));
				}
				if (lngEdit != null && longitude > -198.0 && longitude < 199.0) {
					point.lng = longitude;
					lngEdit.setText(String.format(Locale.FRANCE, "%.5f",
							longitude));
				}
			}
		});
	}

	// Accepts only 0 to 359; other values leave point.dir and the field unchanged. The overlay is
	// redrawn so the dial shows the new angle.
	@Override
	public void onAngleChanged(int angle) {

		if (angle >= 0 && angle < 360) {

			point.dir = angle;

			if (dirEdit != null)
				dirEdit.setText(String.format(Locale.FRANCE, "%d", angle));

			refreshOverlay();

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only this request code with a successful result is handled; the returned URI is read as
		// an image.
		if (requestCode == 3571 && resultCode == Activity.RESULT_OK) {
			if (data==null) return;
			if (data != null && data.getData() != null) {

				try {

					InputStream temp_file = new BufferedInputStream(
							getContentResolver().openInputStream(
									data.getData()));

					// The mark holds however much the bounds pass reads (available() can be 0 for a
					// provider stream), so reset() below can rewind for the real decode.
					temp_file.mark(Integer.MAX_VALUE);

					// The first pass reads only the dimensions, which calculateInSampleSize needs
					// to pick a divisor aimed at about 1280 pixels.
					final BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(temp_file, null, options);

					options.inSampleSize = calculateInSampleSize(options,1280,1280);
					options.inJustDecodeBounds = false;

					// Rewinds to the mark so the second pass decodes the whole stream from the
					// start.
					temp_file.reset();

					Bitmap originalImage = BitmapFactory.decodeStream(temp_file,
							null, options);
					temp_file.close();

					// decodeStream returns null when the data cannot be decoded, and in that case
					// nothing is written.
					if (originalImage != null) {

						try {

							// The JPEG is named after point.uuid, which refreshFields assigns
							// during onCreate, so any earlier photo for the same point is
							// replaced. Quality 50 trades detail for file size.
							File jpgFile = new File(ThisApp.getTempDir(), point.uuid + ".jpg");
							if (jpgFile.exists())
								jpgFile.delete();

							FileOutputStream fOut = new FileOutputStream(jpgFile);
							originalImage.compress(Bitmap.CompressFormat.JPEG,
									50, fOut);
							fOut.flush();
							fOut.close();

						} catch (Exception e) {
							AppLog.logException(e);
						}

						// Frees the bitmap's pixel memory at once instead of waiting for garbage
						// collection.
						originalImage.recycle();
						originalImage = null;
					}
				} catch (Exception e) {
					// A failure while opening or decoding is logged and the result is dropped,
					// leaving the screen as it was.
					AppLog.logException(e);
				}
			}

		}

	}

	// Exposed to the page as window.Android. Its methods run on a WebView background thread, so
	// each one that touches views goes through runOnUiThread. It is registered only from
	// JELLY_BEAN_MR1 onward, and PageLoaded is the only place mapState becomes 4.
	private class MapJsBridge {

		@JavascriptInterface
		public void onLog(final String msg) {

		}

		@JavascriptInterface
		public void onError(final String msg) {

		}
		
		/**
		 * Called by the page when the map moves. Only the center coordinates are used; zoom,
		 * bearing and accuracy are ignored.
		 */
		@JavascriptInterface
		public void MapMoved(final double zoom, final double bearing,final double latitude, final double longitude , final float accuracy) {
			updateCoordsFromMap(latitude, longitude);
		}

		/**
		 * Signals that the page script is ready. Setting mapState to 4 enables the overlay and
		 * moveMap calls.
		 */
		@JavascriptInterface
		public void PageLoaded(final double zoom, final double bearing,final double latitude) {
			
			mapState = 4;
			refreshOverlay();
		}

	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	void applyBackgroundModern(TextView tw,Drawable bkg) {
		tw.setBackground(bkg);
	}

	// setBackground exists only from JELLY_BEAN, and older systems use setBackgroundDrawable. The
	// newer call sits in its own TargetApi method so the API-level lint check covers only that
	// call.
	void applyBackground(TextView tw,Drawable bkg) {
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			tw.setBackgroundDrawable(bkg);
		} else {
			applyBackgroundModern(tw,bkg);
		}
	}

	
	// Hides the spinner and its text while keeping the enclosing layout visible.
	void hideProgress() {

		if (progressBar != null)
			progressBar.setVisibility(View.INVISIBLE);
		if (progressText != null)
			progressText.setVisibility(View.INVISIBLE);
		if (progressLayout != null)
			progressLayout.setVisibility(View.VISIBLE);
	}

	// Parses the three text fields into point, rewrites the fields in canonical form, and
	// recenters the map when it is ready. Commas become dots because the fields are written with
	// Locale.FRANCE while parseDouble expects a dot, so 55,77000 becomes 55.77. An empty field
	// leaves its value as it was, and a field that fails to parse is logged and also left
	// unchanged.
	void syncFieldsToPoint() {

		try {
			String buffer = latEdit.getText().toString().trim()
					.replace(",", ".");
			if (buffer.length() > 0) {
				point.lat = Double.parseDouble(buffer);
			}

		} catch (Exception e1) {
			AppLog.logException(e1);
		}

		try {
			String buffer = lngEdit.getText().toString().trim()
					.replace(",", ".");
			if (buffer.length() > 0) {
				point.lng = Double.parseDouble(buffer);
			}

		} catch (Exception e1) {
			AppLog.logException(e1);
		}
		// dir
		try {
			String buffer = dirEdit.getText().toString().trim()
					.replace(",", ".");
			if (buffer.length() > 0) {
				point.dir = Integer.parseInt(buffer);
			}

		} catch (Exception e1) {
			AppLog.logException(e1);
		}

		// check and validate

		if (lngEdit != null && point.lng > -198.0 && point.lng < 199.0)
			lngEdit.setText(String.format(Locale.FRANCE, "%.5f", point.lng));
		if (latEdit != null && point.lat > -199.0 && point.lat < 199.0)
			latEdit.setText(String.format(Locale.FRANCE, "%.5f", point.lat));
		if (dirEdit != null)
			dirEdit.setText(String.format(Locale.FRANCE, "%d", point.dir));

		// Concatenating a double always uses a dot whatever the locale, so the script receives
		// valid numbers.
		if (mapState == 4) {

			evaluateJs("moveMap(" + point.lat + "," + point.lng+");");

		}

	}

	// Pushes point into the widgets: coordinates and direction into the fields, the type icon into
	// typeButton, and the speed into speedButton. It also normalizes point.type through the
	// registry and gives the point a random UUID if it has none, which the photo file name relies
	// on.
	void refreshFields() {

		if (latEdit != null && point.lat > -199.0 && point.lat < 199.0)
			latEdit.setText(String.format(Locale.FRANCE, "%.5f", point.lat));
		if (lngEdit != null && point.lng > -198.0 && point.lng < 199.0)
			lngEdit.setText(String.format(Locale.FRANCE, "%.5f", point.lng));
		if (dirEdit != null)
			dirEdit.setText(String.format(Locale.FRANCE, "%d", point.dir));

		String msg = "" + point.type;

		if (point.type < 0) {
			msg = -point.type + "b";

		}

		RadarInfo ptype = null;
		if (pointTypes != null)
			ptype = pointTypes.getType(point.type);
		if (ptype != null) {

			int buttonIndex = ptype.getIconRes();
			if (typeButton != null) {

				// Types without an icon use the updefobj drawable.
				if (buttonIndex > 0)
					typeButton.setImageResource(buttonIndex);
				else
					typeButton.setImageResource(R.drawable.updefobj);

			}
			point.type = ptype.typeId;
		}

		if (speedButton != null) {
			// A speed above 0 shows the number on the spbkg background; 0 or less shows an
			// ellipsis.
			if (point.speed > 0) {
				speedButton.setBackgroundResource(R.drawable.spbkg);
				String value = String.valueOf(point.speed);
				speedButton.setText(value);

			} else {
				if (defaultIcon != null)
					applyBackground(speedButton,defaultIcon);
				speedButton.setText("...");
			}
		}

		if (point.uuid == null)
			point.uuid = UUID.randomUUID();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			setTheme(android.R.style.Theme_Material);
		}
		
		setContentView(R.layout.activity_upointmapedit);
		setTitle(getString(R.string.upointedittitle));

		// set icon
		try {
			// getActionBar can return null, and the resulting exception is swallowed, so the
			// screen runs without the icon and the up button.
			getActionBar().setIcon(R.drawable.ups);
			getActionBar().setHomeButtonEnabled(true);
			getActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e2) {
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().getDecorView().setBackgroundColor(Color.BLACK);
			getWindow().setNavigationBarColor(Color.BLACK);
		}

		try {
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
			if (prefs != null) {
				mapType = prefs.getInt("mapType", mapType);
				// Positions are stored as floats, so they come back with float precision. When
				// none is stored, the -199 marker passes through.
				lastLat = prefs.getFloat("lastLat", (float) lastLat);
				lastLong = prefs
						.getFloat("lastLong", (float) lastLong);
			}
		} catch (Exception ex2) {
			AppLog.logException(ex2);
		}

		Intent intent = getIntent();
		// The point comes from saved state after recreation, otherwise from the intent when it
		// carries upointid, otherwise it is a new point with direction type 1.
		if (savedInstanceState != null)
			point = new UPoint(savedInstanceState);
		else {
			if (intent != null && intent.hasExtra("upointid"))
				point = new UPoint(intent);
			else {
				point = new UPoint();
				point.dirType = 1;
			}
		}

		// A coordinate outside -180 to 180 falls back to the last stored position. If that is also
		// out of range, such as the -199 marker, it falls back to the fixed defaults 55.77 and
		// 37.37.
		if (point.lat < -180.0 || point.lat > 180)
			point.lat = lastLat;
		if (point.lat < -180.0 || point.lat > 180)
			point.lat = 55.77;
		if (point.lng < -180.0 || point.lng > 180)
			point.lng = lastLong;
		if (point.lng < -180.0 || point.lng > 180)
			point.lng = 37.37;

		// Casts the application object to ThisApp to reach its type registry.
		pointTypes = ((ThisApp) getApplicationContext()).helper;

		progressLayout = (RelativeLayout) findViewById(R.id.mLayout);
		LinearLayout pview = (LinearLayout) findViewById(R.id.pLayout);
		progressBar = (ProgressBar) findViewById(R.id.pBar);
		progressText = (TextView) findViewById(R.id.twProgress);
		latEdit = (EditText) findViewById(R.id.editLat);
		lngEdit = (EditText) findViewById(R.id.editLng);
		dirEdit = (EditText) findViewById(R.id.editDir);

		// set progress
		hideProgress();

		if (progressLayout != null)
			progressLayout.setVisibility(View.VISIBLE);

		// Set size for progress view
		int screenw = getResources().getDisplayMetrics().widthPixels;
		int screenh = getResources().getDisplayMetrics().heightPixels;
		// The spinner is a square 80% of the shorter screen side; a 1080x1920 screen gives 1080 /
		// 1.25 = 864 pixels.
		int viewMin = screenh < screenw ? screenh : screenw;
		viewMin = (int) (viewMin / 1.25f);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(viewMin,
				viewMin);
		params.gravity = Gravity.CENTER;

		if (progressBar != null) {
			progressBar.setLayoutParams(params);
			progressBar.setVisibility(View.GONE);
		}
		if (progressText != null) {
			progressText.setText(R.string.db_LoadStatusShort);
			progressText.setVisibility(View.GONE);

		}

		if (latEdit != null) {
			// Leaving a field commits its text to point and recenters the map, so edits take
			// effect without pressing OK.
			latEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						syncFieldsToPoint();
					}
				}
			});
		}

		if (lngEdit != null) {
			lngEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						syncFieldsToPoint();
					}
				}
			});
		}
		if (dirEdit != null) {
			dirEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// A direction edit also redraws the dial so it points at the new angle.
					if (!hasFocus) {

						syncFieldsToPoint();

						refreshOverlay();

					}
				}
			});
		}
		
		

		// Without a network the WebView is never looked up and mapView stays null. Every map step
		// below is then skipped, and the fields still work.
		if (ThisApp.isNetworkAvailable(true))
			mapView = (WebView) findViewById(R.id.webmap);

		if (mapView != null) {
			mapState = 0;
			mapView.getSettings().setUseWideViewPort(true);
			// Script is needed for the page's init and moveMap functions and for the bridge
			// callbacks.
			mapView.getSettings().setJavaScriptEnabled(true);
			mapView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				mapView.addJavascriptInterface(new MapJsBridge(), "Android");

			mapView.setInitialScale(1);
			
			mapView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			mapView.getSettings().setSupportZoom(false);

			mapView.setVerticalScrollBarEnabled(false);
			mapView.setHorizontalScrollBarEnabled(false);

			// Reapplies the overlay after size changes. Before mapState reaches 4 the call does
			// nothing.
			mapView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top,
						int right, int bottom, int oldLeft, int oldTop,
						int oldRight, int oldBottom) {
					refreshOverlay();

				}
			});

			mapView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					// State 2 means the HTML has loaded, but the script still has to answer
					// through PageLoaded before the overlay and moveMap are used.
					mapState = 2;
					if (mapView != null) {
						mapType = 1;
						// Gives the page the map type, the point's position and a starting zoom of
						// 16.
						evaluateJs("init('a',"+mapType+","+point.lat+","+point.lng+",16);");
					}
				}

				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					mapState = 1;
				}

				@Override
				public void onReceivedError(WebView view,
						WebResourceRequest request, WebResourceError error) {
					super.onReceivedError(view, request, error);

				}

			});

			// Loading starts only after the client and the bridge are attached, so the first page
			// events reach them.
			mapView.loadUrl("https://maps.example/upeditmap.htm");

		}
		

		typeButton = (ImageButton) findViewById(R.id.buttonType);

		// Offers the registry's types in a dialog. Picking one updates point.type, the button icon
		// and the dial.
		typeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				final ArrayAdapter<RadarInfo> adapter = pointTypes.buildTypeAdapter(UPointMapEditActivity.this,RadarTypeRegistry.modeExtra);

				AlertDialog.Builder builder = new AlertDialog.Builder(
						UPointMapEditActivity.this);
				builder.setTitle(R.string.up_ChooseType);

				builder.setAdapter(adapter, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {

						RadarInfo ptype = adapter.getItem(which);
						if (ptype != null ) {
							point.type = ptype.typeId;
							int buttonIndex = ptype.getIconRes();
							if (buttonIndex > 0)
								typeButton
										.setImageResource(buttonIndex);
							else
								typeButton
										.setImageResource(R.drawable.updefobj);
							refreshOverlay();
							
							// For types below 0 and for types 16 and 68, the speed is cleared
							// together with its label.
							if (point.type < 0 || point.type == 16 || point.type == 68) {
								point.speed = 0;
								if (speedButton != null) {
									if (defaultIcon != null)
										applyBackground(speedButton,defaultIcon);
									speedButton.setText("");
								}
							}
							
						}

					}

				});

				builder.show();

			}
		});

		speedButton = (TextView) findViewById(R.id.buttonSpeed);
		if (speedButton != null && defaultIcon != null)
			applyBackground(speedButton,defaultIcon);

		speedButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The same types get no speed dialog; a tap just clears any speed.
				if (point.type < 0 || point.type == 16 || point.type == 68) {
					point.speed = 0;
					if (defaultIcon != null)
						applyBackground(speedButton,defaultIcon);
					speedButton.setText("");
					return;
				}	

				AlertDialog.Builder builder;
				builder = new AlertDialog.Builder(UPointMapEditActivity.this);
				
				// After 0 the items run in steps of ten from 20 to 130, and the handler below
				// relies on this order to derive the speed from the position.
				String[] speedValues = { "0", "20", "30", "40", "50", "60", "70", "80", "90", "100", "110", "120", "130" };
				
				String[] speedNames = new String[speedValues.length];

				for (int i = 0; i < speedNames.length; i++) {
					speedNames[i] = speedValues[i] + getString(R.string.st_kmh);
				}
				
				builder.setTitle(R.string.up_ChooseSpeed);

				builder.setItems(speedValues,new OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										point.speed = 0;
										if (which > 0) {
											// The position maps back to a speed: which 1 gives 20
											// and which 12 gives 130, while position 0 keeps speed
											// 0.
											point.speed = (which*10)+10;
										}
										if (speedButton != null) {
											if (point.speed > 0) {
												speedButton
														.setBackgroundResource(R.drawable.spbkg);
												speedButton.setText(String
														.valueOf(point.speed));
											} else {
												if (defaultIcon != null)
													applyBackground(speedButton,defaultIcon);
												speedButton.setText("");
											}
										}
									}
								});

				builder.show();
			}
		});

		dirButton = (ImageButton) findViewById(R.id.buttonDir);

		// Icons are found by name, updir1 or updir2. getIdentifier returns 0 when no drawable
		// matches, which leaves the image unchanged.
		int buttonIndex = getResources().getIdentifier(
				"updir" + point.dirType, "drawable", getPackageName());
		if (buttonIndex > 0)
			dirButton.setImageResource(buttonIndex);

		if (dirButton != null)
			dirButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Toggles between direction types 1 and 2; any other value becomes 1.
					if (point.dirType == 1)
						point.dirType = 2;
					else
						point.dirType = 1;

					refreshOverlay();

					int buttonIndex = getResources().getIdentifier(
							"updir" + point.dirType, "drawable",
							getPackageName());
					if (buttonIndex > 0)
						dirButton.setImageResource(buttonIndex);

				}
			});

		otherButton = (ImageButton) findViewById(R.id.buttonOther);

		otherButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				AlertDialog.Builder builder;
				builder = new AlertDialog.Builder(UPointMapEditActivity.this);
				// The dialog is not cancellable, so the user leaves through OK. Each checkbox
				// writes to point as soon as it is toggled, so OK has nothing left to apply.
				builder.setCancelable(false);

				builder.setTitle(R.string.st_Options);

				// Index 0 maps to isBack and index 1 to isComplex, so this order must match the
				// entries in R.array.upOptions.
				boolean[] arChecked = new boolean[2];

				arChecked[0] = point.isBack;
				arChecked[1] = point.isComplex;
				
				builder.setMultiChoiceItems(
						R.array.upOptions,
						arChecked,
						new DialogInterface.OnMultiChoiceClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
								if (which == 0)
									point.isBack = isChecked;
								if (which == 1)
									point.isComplex = isChecked;
								

							}
						});

				builder.setPositiveButton(R.string.st_OK,
						new OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});

				AlertDialog ad = builder.create();
				ad.show();

			}
		});

		// Runs after all buttons are found so the type icon and speed label can be filled in. It
		// also assigns the UUID the photo file needs.
		refreshFields();

		final Button okButton = (Button) findViewById(R.id.buttonOK);
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Commits any text still being edited, since focus may not have left the field,
				// then returns the point only if isValid accepts it. Otherwise a toast reports the
				// error and the screen stays open.
				syncFieldsToPoint();
				if (point.isValid()) {
					Intent dataIntent = new Intent();
					point.saveToIntent(dataIntent);
					setResult(RESULT_OK, dataIntent);
					finish();
				} else ThisApp.showToastText(R.drawable.erricon, getString(R.string.st_Error),getString( R.string.st_DialogError), Toast.LENGTH_LONG);
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.helpmenu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// The action-bar up arrow acts as back and leaves without setting a result, so the caller
		// gets RESULT_CANCELED.
		case android.R.id.home:
			super.onBackPressed();
			return true;
		// Opens a help page in the browser, with its address built from AppLog parts plus a page
		// number.
		case R.id.item1:
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(AppLog.siteUrl + AppLog.channel
					+ "164"+AppLog.pageExtension));
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Syncs first so that text typed but not yet committed by a focus change is saved with the
		// point and restored by onCreate.
		syncFieldsToPoint();
		point.saveToBundle(savedInstanceState);
		super.onSaveInstanceState(savedInstanceState);
	}
	
}
