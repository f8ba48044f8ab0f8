/*
 * Sends a user's feedback to the developers in stages. The form stays hidden until the terms
 * checkbox is ticked, and the send button checks the comment and email and shows a confirmation
 * dialog whose confirmation runs sendFeedback. That method snapshots preferences to a private
 * file, starts a TelemetryCollector, arms a 15-second timeout and remembers the email. The
 * collector's result arrives in onResult, which starts an UpdateTask carrying that text plus the
 * comment, and the task's progress and messages come back through onProgress and onMessage, which
 * hop to the UI thread. currentTask, request and timeoutHandler are shared by these stages and by
 * the stop paths cancelSending, timeoutRunnable and onDestroy.
 */
package com.solvalix.estrelka;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvalix.util.AppLog;
import com.solvalix.util.Dialogs;
import com.solvalix.util.ProgressListener;
import com.solvalix.util.UpdateTask;

import java.io.ObjectOutputStream;
import java.util.Map;

/**
 * Форма отправки сообщения разработчикам из приложения. Содержит дополнительную проверку - необходимо согласиться с условиями.
 */
public class DeveloperActivity extends Activity implements ProgressListener, ResultCallback, Dialogs.ConfirmAction {

	TextView link1,link2;

	CheckBox iReadCheckBox,plusTracksCheckBox;
	EditText emailField, commentField;
	Button sendButton;

	ProgressBar progressBar;
	TextView statusText;
	LinearLayout formLayout;

	/**
	 * Telemetry stage; it is non-null only while it runs, and it is stopped before the request
	 * stage begins.
	 */
	TelemetryCollector currentTask = null;
	/**
	 * Upload stage; startRequest creates one only while this is null, so a second result cannot
	 * start a second upload.
	 */
	UpdateTask request = null;
	
	Handler timeoutHandler=null;
	/**
	 * Filtered comment from sendFeedback, appended to the request body later.
	 */
	String commentText="";
	
	private void sendFeedback() {
		try {

			boolean emailValid=false;
			String email = emailField.getText().toString();
			if (email!=null) {
				// Keeps only letters A-Z, digits and . @ _ - before validating, so spaces inside
				// the field are dropped rather than rejected.
				email = email.trim().replaceAll("[^A-Za-z0-9.@_-]","");
				emailValid=Patterns.EMAIL_ADDRESS.matcher(email).matches();
				
			}
			commentText = commentField.getText().toString();

			if (commentText!=null) {
				// Letters of any script, digits, . , ! ? @, space, underscore and line breaks
				// survive; e.g. 'Hi <there>!' becomes 'Hi there!'.
				commentText = commentText.trim().replaceAll("[^A-Za-z0-9.,!?@ _\n\r\\p{L}]","");
			}
			if (!emailValid) {
				ThisApp.showErrorToast(R.string.db_mustSetEmail); return;
			}
			
			// The length is checked after filtering, so stripped symbols do not count and at least
			// 41 characters must remain.
			if ((commentText==null) || (commentText.length()<=40)) {
				ThisApp.showErrorToast(R.string.msgToDevErrShortMsg); return;
			}
			
			View view = this.getCurrentFocus();
			if (view != null) {  
			    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
			showLoading(); //запустить анимацию
			saveStateSnapshot();
			
			try {
				currentTask = new TelemetryCollector(this,this);
				currentTask.start();
			} catch (Exception ier) {
				// If the collector cannot start, the upload proceeds at once with no telemetry
				// text.
				AppLog.logException(ier);
				startRequest("");
			}

			timeoutHandler = new Handler();
			// Fires timeoutRunnable after 15 s unless cancelSending or onDestroy removes it first.
			timeoutHandler.postDelayed(timeoutRunnable, 15 * 1000);
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			if (prefs!=null) {
				// Stored so that onCreate can prefill the email field next time.
				prefs.edit().putString("eml", email).apply();
				
			}

		} catch (Exception er)
		{
			
		}
	}
	/**
	 * Serializes every default SharedPreferences entry except key rc as one Map into a private app
	 * file, replacing its previous content. Failures are only logged. oos is nulled after a
	 * successful close, so the finally block closes the stream only when an exception skipped that
	 * step.
	 */
	private void saveStateSnapshot () {
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(ThisApp.getAppContext().openFileOutput("s.aradar", MODE_PRIVATE));
		    SharedPreferences shared=PreferenceManager.getDefaultSharedPreferences(this);
		    Map<String,?> m = shared.getAll();
		    m.remove("rc");
		    oos.writeObject(m);
		    oos.flush();
		    oos.close(); oos = null;
		    
		} catch (Exception enm)
		{
		    AppLog.logException(enm);
		}
		finally
		{
		try {if (oos!=null) oos.close();} catch(Exception een){}
		}
		
	}
	/**
	 * предварительное условие выполнено.
	 */
	@Override
	public void onConfirm () {
		sendFeedback();
	}
	/**
	 * A progress state of 6 from onProgress cancels every stage and closes the activity. Other
	 * states and maxVal are ignored.
	 */
	void onProgressState (int state,int maxVal)
	{
		if (state==6) {
			request=null;
			cancelSending();
			try {
				finish();
			} catch (Exception er) {}
		}
	}

	/**
	 * Stops every stage and the timeout, then swaps the spinner and status back for the form so
	 * the user can retry.
	 */
	void cancelSending ()
	{
		if (timeoutHandler!=null) {
			timeoutHandler.removeCallbacks(timeoutRunnable);
		}
		timeoutHandler=null;
		if (null!=currentTask) currentTask.stop();
		currentTask=null;
		
		if (request!=null) request.setCancelled(true);
		request=null;
		
		if (null!=progressBar) progressBar.setVisibility(View.INVISIBLE);
		if (null!=statusText) statusText.setVisibility(View.INVISIBLE);
		
		if (null!=formLayout) formLayout.setVisibility(View.VISIBLE);
	}
	/**
	 * Hides the form behind the spinner and a short loading status; both sendFeedback and
	 * startRequest use it.
	 */
	public void showLoading () {
		if (null!=progressBar) progressBar.setVisibility(View.VISIBLE);
		if (null!=statusText) {
			statusText.setText(R.string.db_LoadStatusShort);
			statusText.setVisibility(View.VISIBLE);
		}
		if (null!=formLayout) formLayout.setVisibility(View.GONE);
	}
	@Override
	public void onProgress(final int state, final int maxVal) {
		// Reposted to the UI thread because onProgressState touches views and finishes the
		// activity.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onProgressState(state,maxVal);
			}
		});
	}

	@Override
	public void onResult(final String str) {
	    // The collector is stopped and dropped before its text is forwarded, so the timeout and
	    // onDestroy no longer touch it.
	    if (null!=currentTask) currentTask.stop();
		currentTask=null;
		startRequest(str);
	}
	public void startRequest(final String messageText)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (request == null) {
					
					String s = "";
					
					if (null!=messageText)
							s+=messageText;
					
					// The body is the collector text followed by &&md= and the comment; e.g. text
					// a=1 and comment Hello give a=1&&md=Hello.
					if (commentText!=null) s+="&&md="+commentText;
					
					int cmdId=4;
					// Command 401 is sent instead of 4 when the extra-tracks box is ticked.
					if ((plusTracksCheckBox!=null)&&(plusTracksCheckBox.isChecked())) cmdId=401;

					request = new UpdateTask(DeveloperActivity.this, DeveloperActivity.this,cmdId,  s);
					showLoading(); //запустить анимацию
					request.execute();
				}
			}
		});
	}
	@Override
	public void onMessage(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ThisApp.showInfoMessage(message);
			}
		});
	}
	/**
	 * On timeout both stages are abandoned and the status line shows the timeout error; unlike
	 * cancelSending, it leaves the form hidden.
	 */
	private Runnable timeoutRunnable = new Runnable () {
		@Override
		public void run() {
			if (null!=currentTask) currentTask.stop();
			currentTask=null;
			
			if (request!=null) request.setCancelled(true);
			request=null;
			
			if (progressBar!=null) progressBar.setVisibility(View.INVISIBLE);
			if (statusText!=null) 
			{
				statusText.setText(R.string.st_timeoutError);
				statusText.setVisibility(View.VISIBLE);
			}
			
			
		}
		
	};
	@Override	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP) 
			setTheme(android.R.style.Theme_Material);
		
		setContentView(R.layout.activity_developer);
		
		if (android.os.Build.VERSION.SDK_INT>android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
		try {
			getActionBar().setIcon(R.drawable.email);
			getActionBar().setHomeButtonEnabled(true);
			getActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception er) {}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			 getWindow().getDecorView().setBackgroundColor(Color.BLACK);  
			 getWindow().setNavigationBarColor(Color.BLACK);
			}
		setTitle(R.string.mailToDeveloper_Title);
		link1 = (TextView)findViewById(R.id.twLink1);
		link2 = (TextView)findViewById(R.id.twLink2);
		
		iReadCheckBox=(CheckBox)findViewById(R.id.cbIread);
		plusTracksCheckBox=(CheckBox)findViewById(R.id.cbPlusTreks);
		
		
		TextView twAgree=(TextView)findViewById(R.id.twSummary);
		TextView twComment=(TextView)findViewById(R.id.twComment);
		
		emailField=(EditText)findViewById(R.id.etEmail);
		commentField=(EditText)findViewById(R.id.etComment);
		sendButton=(Button)findViewById(R.id.btnSend);
		
		formLayout = (LinearLayout)findViewById(R.id.mLayout);
		progressBar=(ProgressBar)findViewById(R.id.pBar);
		statusText=(TextView)findViewById(R.id.twStatus);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String email = "";
		try {
			email = prefs.getString("eml", "");
		} catch (Exception er) {}
		
	
		final int w=getResources().getDisplayMetrics().widthPixels;
		final int h=getResources().getDisplayMetrics().heightPixels;
		// The spinner is a centred square whose side is the shorter screen side divided by 1.5;
		// e.g. 1080x1920 gives 720 px.
		int ww=(int)((h<w ? h :w )/1.5f);
		
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ww,ww);
		lp.gravity=Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		if (null!=progressBar) {
			progressBar.setLayoutParams(lp);
			progressBar.setVisibility(View.GONE);
		}
		
		if (null!=link1) {
			link1.setText(Html.fromHtml("<a href='https://app-site.example/mainfaq.htm'>"+getString(R.string.msgToDevLink1)+"</a> <b>→</b>"));
			link1.setMovementMethod(LinkMovementMethod.getInstance());
		}
		
		if (null!=link2) {
			// The second link is filled in but kept hidden.
			link2.setVisibility(View.GONE);
			link2.setText(Html.fromHtml("<a href='https://app-site.example/a162.htm'>"+getString(R.string.msgToDevLink2)+"</a> <b>→</b>"));
			link2.setMovementMethod(LinkMovementMethod.getInstance());
			
		}
		
		
		// The form starts hidden, and each click on the terms checkbox shows or hides it according
		// to the box's state.
		if (null!=formLayout) formLayout.setVisibility(View.GONE);
		
		if (null!=iReadCheckBox) iReadCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null!=formLayout) formLayout.setVisibility(iReadCheckBox.isChecked() ? View.VISIBLE : View.GONE);
			}
		});
		if (null!=emailField) {
			emailField.setBackgroundColor(Color.parseColor("#303030"));
			emailField.setText(email);
		}
		if (null!=commentField) commentField.setBackgroundColor(Color.parseColor("#303030"));
		sendButton.setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View v) {
				try {
					// This pre-check uses the raw, unfiltered comment and needs 45 characters,
					// while sendFeedback later checks the filtered text.
					String commentText = commentField.getText().toString();
				
					if (commentText==null || (commentText.length()<45)) {
						ThisApp.showErrorToast(R.string.msgToDevErrShortMsg);
						return;
					}
					
					boolean emailValid=false;
					String email = emailField.getText().toString();
					if (email!=null) {
						email = email.trim().replaceAll("[^A-Za-z0-9.@_-]","");
						emailValid=Patterns.EMAIL_ADDRESS.matcher(email).matches();
						
					}
					if (!emailValid) {
						ThisApp.showErrorToast(R.string.db_mustSetEmail);
						return;
					}
					
					String html = getString(R.string.msgToDevEmlDialog1);
					// On API 24 and above the email is shown bold and coloured between HTML
					// breaks; older versions get plain newlines around it.
					if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) 
						html+="<br><br>";
					else
						html+="\n\n";
					 
					if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) 
						html+="<b><font color="+"#FFFF20"+">";
					html+=email;
					if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) 
						html+="</font></b>";
				
					if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
						html+="<br><br>";
					else
						html+="\n\n";
						
					html+=getString(R.string.msgToDevEmlDialog2);
					
					
					// Confirming the dialog calls onConfirm on this activity, which runs
					// sendFeedback.
					Dialogs.showHtmlDialog(DeveloperActivity.this, R.string.msgToDevEml, R.drawable.info, html, DeveloperActivity.this);
				} catch (Exception er) {}
			  }
			});

		
		
		
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
	      getMenuInflater().inflate(R.menu.helpmenu, menu);
	
	      return super.onCreateOptionsMenu(menu);
	}
	@Override
	public void onDestroy() 
	{
		// The collector, request and timeout are stopped so none reports back into a destroyed activity.
		if (null!=currentTask) currentTask.stop();
		currentTask=null;
		
		if (request!=null) request.setCancelled(true);
		request=null;
		if (timeoutHandler!=null) timeoutHandler.removeCallbacks(timeoutRunnable);
		
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.item1:
			// The help item opens the help page in a browser, and Up acts as back.
			startActivity( new Intent ( Intent.ACTION_VIEW, Uri.parse("https://help-site.example/mainfaq.htm") ) );
			return true;
		case android.R.id.home:
			super.onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
