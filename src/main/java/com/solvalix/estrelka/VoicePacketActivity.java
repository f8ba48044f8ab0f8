/*
 * Lets the user choose a voice packet from a list the server publishes, play each packet's demo
 * sound, and download the packet's files into a local folder before the choice is saved. On each
 * resume, the purchase flag is read from the session config and the list is loaded.
 * VoiceListLoader fetches it, or the copy saved in preferences is used when offline;
 * parseVoiceList fills both the shared packetFiles name list and the adapter. Ticking a row goes
 * through selectVoice, which saves the choice at once, asks whether to download again, or starts
 * PacketDownloader. The downloader stores selectedPacket under voicePacket only when no file
 * failed, and it survives a screen rotation through RetainedState.
 */
package com.solvalix.estrelka;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvalix.util.AppLog;
import com.solvalix.util.SessionConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class VoicePacketActivity extends androidx.fragment.app.FragmentActivity {
	ListView listView;
	VoiceAdapter adapter;
	
	/**
	 * Read in onCreate and used later by the background loaders, so it must be set before any task
	 * starts.
	 */
	SharedPreferences prefs=null;
	/**
	 * Set only in onResume from the session config and false until then; every tick and every call
	 * to selectVoice checks it.
	 */
	boolean purchased=false;
	/**
	 * An empty string means the built-in default packet. It is changed before a download starts
	 * and restored from preferences if the download fails.
	 */
	String selectedPacket="";
	/**
	 * The list text saved under voiceCash, read once in onCreate; it is used only when
	 * loadVoiceList finds no network.
	 */
	String cachedVoiceList="";
	/**
	 * Адрес папки голосовых пакетов на сервере (настройка voice_Server)
	 */
	String voiceUrl;
	
	/**
	 * At most one download is kept here: each new selection cancels the previous task before
	 * starting another.
	 */
	private VoicePacketActivity.PacketDownloader downloader;
	private AsyncTask voiceListLoader;
	
	/**
	 * Имена файлов, из которых состоит голосовой пакет
	 */
	ArrayList<String> packetFiles;
	
	private MediaPlayer player;
	
	/**
	 * One row of the list. fileCount holds how many files the packet folder already has, and
	 * selectVoice compares it with packetFiles to decide whether a download is needed.
	 */
	class VoiceEntry{
		String packetCode;
		String name;
		String summary;
		int fileCount=0;
		VoiceEntry(String aCode,String name,String summary){
			this.packetCode=aCode;
			this.name=name;
			this.summary=summary;
			// The constructor creates the packet folder if it is missing. For the built-in row the
			// code is empty, so the path is the voices folder itself, but selectVoice never
			// compares that count.
			File f=new File(ThisApp.getVoicesDir(),File.separatorChar+aCode);
			if(!f.exists()) f.mkdirs();
			// Counted once, when the list is parsed, so files downloaded afterwards are not
			// reflected until the list is parsed again.
			fileCount=f.listFiles().length; 
		}
	}
	
	/**
	 * Holds the rows in the order parseVoiceList adds them, with the built-in default row first.
	 */
	class VoiceAdapter extends BaseAdapter{
		ArrayList<VoiceEntry> items;
		LayoutInflater inflater;
		Context context;
		
		VoiceAdapter(Context ctx){
			this.context=ctx;
			this.items=new ArrayList<VoicePacketActivity.VoiceEntry>(10);
			inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		/**
		 * Добавление одного голосового пакета
		 * @param aPacketCode
		 * @param aName
		 * @param aSummary
		 */
		public void addItem(String aPacketCode,String aName,String aSummary){
			// Rows without a code or name are dropped silently; a null summary is allowed and
			// simply hides the second line.
			if(items!=null && aPacketCode!=null && aName!=null){
				items.add(new VoiceEntry(aPacketCode, aName,aSummary));
			}
		}
		
		public void clear(){
			if(items!=null) items.clear();
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v=convertView;
			// Recycled rows are reused, so every view state below is set again on each call.
			if(v==null) v=inflater.inflate(R.layout.voiceitem, parent,false);
			VoiceEntry entry=(VoiceEntry) getItem(position);
			
				((TextView)v.findViewById(R.id.voiName)).setText(entry.name);
				TextView summaryText=((TextView)v.findViewById(R.id.voiSummary));
				// A null or empty summary hides the summary line entirely, so the row does not
				// leave a blank gap.
				if(entry.summary!=null && entry.summary.length()>0){
					summaryText.setText(entry.summary);
					summaryText.setVisibility(View.VISIBLE);
				}else
					summaryText.setVisibility(View.GONE);
				
				ImageButton play=(ImageButton)v.findViewById(R.id.voiPlay);
				// The listener reads the packet code back from the tag instead of capturing the
				// entry.
				play.setTag(entry.packetCode);
				play.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String packetCode=(String) v.getTag();
						if(packetCode!=null && packetCode.length()>0){
							// Frees any demo still playing, so at most one demo sound plays at a
							// time.
							releasePlayer();
							
							if(ThisApp.isNetworkAvailable(true)){							
								try{
									player = new MediaPlayer();
									// For a packet code "abc" this streams voiceUrl +
									// "abc/demo.wav"; playback starts only when onPrepared fires.
									String url = voiceUrl+packetCode+"/demo.wav";
									player.setDataSource(url);
									// The demo is fetched off the UI thread and starts once prepared.
									player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
										@Override
										public void onPrepared(MediaPlayer mp) {
											mp.start();
										}
									});
									player.prepareAsync();
								}catch(Exception e){
									AppLog.logException(e);
								}
							}
						}
					}
				});
				// The built-in row has an empty code and no demo on the server, so its play button
				// is hidden.
				if(entry.packetCode==null || entry.packetCode.length()<1) play.setVisibility(View.GONE);
				else play.setVisibility(View.VISIBLE);
				
				CheckBox check=(CheckBox) v.findViewById(R.id.voicheck);
				check.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The entry comes from the tag set further down for this row.
						VoiceEntry te=(VoiceEntry) v.getTag(); 
						//Проверка на покупку Pro-версии:
						if(purchased){
							if(te!=null){
								selectVoice(te);
							}
						}else{
							((CheckBox)v).setChecked(false);
							ThisApp.showProRequiredDialog(VoicePacketActivity.this, 23);
							
						}
					}
				});
				check.setTag(entry);
				// Only the row whose code equals selectedPacket is ticked; with an empty
				// selection, that is the built-in row.
				check.setChecked(selectedPacket.equals(entry.packetCode));
			
			return v;
		}
		
	}
	
	/**
	 * Called before each new demo and from onDestroy.
	 */
	private void releasePlayer(){
		if(player!=null){
			try{
				player.release();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Обработка запроса на выбор голосового модуля
	 * Если число закачанных файлов пакета не совпадает со списком файлов,
	 * пакет закачивается, иначе у пользователя спрашивается о перезакачке
	 * @param aEntry
	 */
	protected void selectVoice(final VoiceEntry aEntry){
		//Проверка на покупку Pro-версии:
		if(!purchased){
			ThisApp.showProRequiredDialog(this, 23);
			
			return;
		}
		// Set before any download, because downloadVoice builds both the URL and the target folder
		// from selectedPacket.
		selectedPacket=aEntry.packetCode;
		// The built-in packet has nothing to download, so it is saved at once.
		if(selectedPacket!=null && selectedPacket.length()<1){
			//Выбрали список голосов по умолчанию:
			prefs.edit().putString("voicePacket", selectedPacket).apply();
			if(adapter!=null) adapter.notifyDataSetChanged();
			return;
		}
		// Example: the list names 40 files but the folder holds 12, so the download starts without
		// asking. With 40 and 40, the dialog below asks instead.
		if(aEntry.fileCount!=packetFiles.size()){
			//Надо загружать пакет с сервера:
			if(this.downloader!=null) downloader.cancel(true);//Если идет закачка - прерываем!
			downloader=null;
			// Without a network nothing starts; selectedPacket then differs from the saved choice
			// only in memory.
			if(ThisApp.isNetworkAvailable(true)){
				downloader=new PacketDownloader();
				downloader.showProgress(this);
				downloader.execute();
			}
			return;
		}
		
		// The files are all present: OK downloads them again, while Cancel keeps the files and
		// saves the choice.
		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.st_Info);
		builder.setMessage(R.string.settings_VoiceDialogText);
		builder.setIcon(R.drawable.voi0);
		
		builder.setPositiveButton(R.string.st_OK, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		               // Кнопка ОК была нажата
		        	   if(downloader!=null) downloader.cancel(true);//Если идет закачка - прерываем!
		        	   downloader=null;
		        	   if(ThisApp.isNetworkAvailable(true)){
		        		   downloader=new PacketDownloader();
		        		   downloader.showProgress(VoicePacketActivity.this);
		        		   downloader.execute();
		        	   }
		           }
		       });
		builder.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   //Выбираем пакет без перезакачки:
	        	   if(prefs!=null) prefs.edit().putString("voicePacket", selectedPacket).apply();
				   if(adapter!=null) adapter.notifyDataSetChanged();
	        	   
	        	   dialog.cancel();
	           }
	       });
		builder.create().show();
		
	}

	
	/**
	 * Downloads voices.txt in the background and returns its text, or null if the request failed
	 * or the body was empty.
	 */
	private class VoiceListLoader extends AsyncTask<Void,Void,String>{
		
		
		@Override
		protected String doInBackground(Void... params) {
			HttpURLConnection connection=null;
			BufferedReader input=null;
			String list=null;
			try {
				URL url=new URL(voiceUrl+"voices.txt");
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				// Read timeout of 5000 ms; a stalled read throws, and the exception is logged and
				// ends the fetch.
				connection.setReadTimeout(5000);//5 секунд
				connection.connect();
				
				input=new BufferedReader(new InputStreamReader(connection.getInputStream()));
				String s="";
				StringBuilder sb=new StringBuilder();
			    // Each line is re-terminated with \n, so parseVoiceList can split the text on that
			    // character.
			    while(s!=null){
			    	s=input.readLine();
			    	if(s!=null)
			    		sb.append(s+"\n");
			    }	
		   	    if(sb.length()>0){
		   	    	//Строки списка разделены \n; разбирается в onPostExecute, в потоке экрана
		   	    	list=sb.toString();
		   	    	
		   	    	//Запоминаем загруженный список
		   	    	//для работы без интернета:
		   	    	if(prefs!=null)
		   	    		prefs.edit().putString("voiceCash", sb.toString()).apply();
			    }
			   			   				    
			} catch (Exception e) {
				AppLog.logException(e);
			}finally{
				try{
					if(input!=null) input.close();
				}catch(Exception e){
					AppLog.logException(e);
				}	
			}
		// Null here leaves the current list untouched in onPostExecute.
		return list;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set up a progress indicator
	        VoicePacketActivity.this.setProgressBarIndeterminateVisibility(true);
						
		}


		@Override
		protected void onPostExecute(String result) {
			VoicePacketActivity.this.setProgressBarIndeterminateVisibility(false);
			
			//Выводим собранный список на экран
			if(result!=null) parseVoiceList(result);
			if(adapter!=null) adapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * Called on every resume; a loader still running from an earlier resume is cancelled first.
	 */
	protected void loadVoiceList(){
		if(this.voiceListLoader!=null) voiceListLoader.cancel(true);
		if(ThisApp.isNetworkAvailable(false)){
			voiceListLoader=new VoiceListLoader().execute();
		}else{
			//Показываем список из кеша, если нет интернета:
			if(cachedVoiceList!=null && cachedVoiceList.length()>0)
				parseVoiceList(cachedVoiceList);
			else
				ThisApp.showToastText(R.drawable.erricon, getString(R.string.st_Error), getString(R.string.st_NoConnectionError), Toast.LENGTH_LONG);
		}
	}
	
	/**
	 * Разбор списка голосовых пакетов.
	 * В первой строке - имена файлов пакета, в остальных - сами пакеты
	 */
	private void parseVoiceList(String aVoiceList){
		// Text of 100 characters or fewer is ignored, leaving the current list as it is.
		if(aVoiceList!=null && aVoiceList.length()>100){
			String[] entries=aVoiceList.split("\n");
			int entryCount=0;
			for(String entry:entries){
				
				// The limit -1 keeps trailing empty fields, so the field count reflects every
				// separator.
				String[] parts=entry.split(";",-1);
				// entryCount grows only past the continue below, so a header with 70 or fewer
				// fields is skipped and the next line is tried as the header.
				if(entryCount==0){//В первой строке
					if(parts.length<=70) continue;
					if(packetFiles!=null) packetFiles.clear();
					int count=0;
					for(String p:parts){
						// Fields 0 to 9 are skipped. A header of 80 fields yields at most 70 file
						// names.
						if(count>9 && packetFiles!=null){
							//начиная с 10 индекса берем названия файлов:
							if(p!=null) p=p.trim();
							// Only letters, digits and dots stay: " a-b.wav " becomes "ab.wav",
							// and a name left empty is dropped.
							if(p!=null) p=p.replaceAll("[^A-Za-z0-9.]", "");//Пробелы и знаки тоже выкидываем
							if(p!=null && p.length()>0)
								packetFiles.add(p);
						}
						count++;
					}
					// The adapter is cleared only once a header is accepted, so a bad header never
					// empties the visible list.
					if(adapter!=null){
						adapter.clear();
						adapter.addItem("", getString(R.string.settings_Default),"");//Основной пакет, встроенный в дистрибутив программы
					}
				}else{//Все остальные строки - голосовые пакеты
					// A packet row needs code;name;summary, and any further fields are ignored.
					if(parts.length<=2) continue;
					
					//packetCode - id папки, в которой лежат файлы пакета
					if(adapter!=null){
						adapter.addItem(parts[0],parts[1],parts[2]);
					}
				}
				entryCount++;
			}
		}
	}
	
	/**
	 * Загрузчик файлов голосового пакета с сервера
	 */
	private class PacketDownloader extends AsyncTask<Void,Void,Void>{
		
	    /**
	     * Set by showProgress and cleared by dismissProgress; while it is null, the callbacks
	     * leave the dialog alone.
	     */
	    private androidx.fragment.app.FragmentActivity activity;
	    private ProgressDialog progressDialog;
	    /**
	     * Percent of files processed so far, read by onProgressUpdate.
	     */
	    private int progress;
	    /**
	     * Set by any single file error and never reset, so one failed file keeps the whole packet
	     * from being saved.
	     */
	    private boolean failed=false;
	    
	    /**
	     * Закачка одного файла пакета
	     * @param aFileName
	     */
	    private void downloadVoice(String aFileName){
			InputStream input=null;
			FileOutputStream out=null;
			try{
				HttpURLConnection connection = null;
				// For packet "abc" and file "x.wav", this fetches voiceUrl + "abc/x.wav" and
				// writes it to the voices folder under abc/x.wav.
				String url=voiceUrl+selectedPacket+"/"+aFileName;
				URL topicURL=new URL(url);
				connection=(HttpURLConnection) topicURL.openConnection();
				connection.setRequestMethod("GET");
				connection.setReadTimeout(5000);//5 секунд
				connection.connect();
				input=connection.getInputStream();
				
				File file=new File(ThisApp.getVoicesDir()+File.separator+selectedPacket+File.separatorChar+aFileName);
			    // The old file is deleted first, so the new content replaces it instead of adding
			    // to it.
			    if(file.exists()) file.delete();
				file.createNewFile();
				out=new FileOutputStream(file);
				byte[] buff=new byte[1024];
				int bytesRead;
				// Copies in 1 KB chunks until read returns -1 at the end of the stream.
				while((bytesRead=input.read(buff))!=-1){
					out.write(buff,0,bytesRead);
				}
			}catch(Exception e){
				//Ошибка закачки файла: пакет не выбирается
				AppLog.logException(e);
				failed=true;
			}finally{
				if(out!=null) try{out.close();}catch(Exception e){};
				if(input!=null) try{input.close();}catch(Exception e){};
			}
	    	
	    }
	    /**
	     * Binds the task to a screen and shows its dialog. It runs at start and again from
	     * onCreate after a rotation, with the new activity.
	     */
	    public void showProgress(androidx.fragment.app.FragmentActivity aActivity) {
	        this.activity = aActivity;
	        if(this.activity==null) return;
	        
	        this.progressDialog =new ProgressDialog(this.activity);
	       
	        if(this.progressDialog==null) return;
	        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        this.progressDialog.setTitle(R.string.maintitle);
	        this.progressDialog.setIcon(R.drawable.db);
	        // Both the stop button and a cancel of the dialog cancel the task;
	        // setCancelable(false) keeps the back key from dismissing it.
	        this.progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE,activity.getString(R.string.db_StopLoading), new DialogInterface.OnClickListener() {
	            @Override
				public void onClick(DialogInterface dialog, int which) {
	            	PacketDownloader.this.cancel(true);
	            }
	        });
	        this.progressDialog.setMessage(VoicePacketActivity.this.getString(R.string.st_Loading));
	        this.progressDialog.setCancelable(false);
	        this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            @Override
				public void onCancel(DialogInterface dialog) {
	                PacketDownloader.this.cancel(true);
	            }
	        });
	        this.progressDialog.show();
	    }
	    /**
	     * Detaches the task from its activity before that activity goes away, so later callbacks
	     * do not touch a dialog that belongs to a dead window.
	     */
	    void dismissProgress() {
			if (this.progressDialog != null)
				progressDialog.dismiss();

			this.progressDialog = null;
			this.activity = null;
	    }
		@Override
		protected Void doInBackground(Void... params) {
			if(packetFiles!=null){
				// A copy: the list is filled again when the screen resumes during the download.
				ArrayList<String> names=new ArrayList<String>(packetFiles);
				int i=0;
				for(String fname:names){
					// Cancellation is checked between files only; a file already downloading
					// finishes first.
					if(isCancelled()) break;
					downloadVoice(fname);
					i++;
					// Example: after 3 of 40 files, 3*100/40 gives 7 in integer math. The loop
					// body runs only when the list has names, so the division never sees zero.
					progress=i*100/names.size();
					publishProgress();
				}
			}
			return null;
		}
	    @Override
		protected void onCancelled() {
	    	if(this.activity!=null){
		        if (this.progressDialog != null)
		        	this.progressDialog.dismiss();
	    	}
		}
		@Override
		protected void onPostExecute(Void result) {
			if(this.activity!=null){
		        if (this.progressDialog != null)
		        	this.progressDialog.dismiss();
	    	}
			VoicePacketActivity.this.setProgressBarIndeterminateVisibility(false);
		    if(failed){
		    	//Пакет загружен не полностью: остаётся прежний выбор
		    	selectedPacket=prefs.getString("voicePacket", "");
		    	ThisApp.showErrorMessage(getString(R.string.st_Loading)+": "+getString(R.string.settings_Voices));
		    }else{
		    	//Выбираем этот пакет:
		    	prefs.edit().putString("voicePacket", selectedPacket).apply();
		    }
			if(adapter!=null) adapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			VoicePacketActivity.this.setProgressBarIndeterminateVisibility(true);
			progress=0;
		}
		@Override
		protected void onProgressUpdate(Void... values) {
			// The dialog is updated only while the task is attached, and it is shown again if it
			// is not currently visible.
			if(this.activity!=null && this.progressDialog!=null){
		        if(!this.progressDialog.isShowing()){
		        	this.progressDialog.show();	        	
		        }
		        this.progressDialog.setTitle(R.string.st_Process);
		        this.progressDialog.setMessage(getString(R.string.st_Loading)+": "+progress+"%");
			}
			super.onProgressUpdate();
		}
		
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, which is why this comes first.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		if (Build.VERSION.SDK_INT >= 21) setTheme(android.R.style.Theme_Material);

		setContentView(R.layout.activity_voices);

		setTitle(getString(R.string.settings_Voices));
		if (Build.VERSION.SDK_INT > 14) {
			try{
				getActionBar().setIcon(R.drawable.setvoi);

				getActionBar().setHomeButtonEnabled(true);
				getActionBar().setDisplayHomeAsUpEnabled(true);
			}catch(Exception e){
			}
		}
		if (Build.VERSION.SDK_INT >= 21){
			getWindow().getDecorView().setBackgroundColor(0xFF000000);
			getWindow().setNavigationBarColor(0xFF000000);
		}
		setProgressBarIndeterminateVisibility(false);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		selectedPacket=prefs.getString("voicePacket", "");
		cachedVoiceList=prefs.getString("voiceCash", "");
		// Every request URL is built by appending to this value, so it relies on the trailing
		// slash.
		voiceUrl=prefs.getString("voice_Server", "https://www.voicepacks.example/")+"files/voices/";
		listView=(ListView)findViewById(R.id.list);
		// Created before any list is parsed; parseVoiceList and the downloader both use this one
		// instance.
		packetFiles=new ArrayList<String>(80);
		adapter=new VoiceAdapter(this);
		listView.setAdapter(adapter);
		// After a rotation, the running download is handed over from the old activity and
		// reattached to a dialog on this screen.
		RetainedState retainedState=(RetainedState)this.getLastCustomNonConfigurationInstance();
		//Производим восстановление закачки, если это восстановление происходит:
		if(retainedState!=null && retainedState.task!=null){
			this.downloader=retainedState.task;
			this.downloader.showProgress(this);
		}
		
	}
	/**
	 * Хранит загрузчик пакета при пересоздании Активити
	 */
	private class RetainedState {
		PacketDownloader task;
		
		RetainedState(PacketDownloader task){
			this.task=task;
		}
		
	}
	/**
	 * Вызывается при аппаратном пересоздании Активити ( поворот, и т.п.)
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		//Используем механизм, позволяющий из Активити в старой обстановке
		//передать задание в обновлeнную Активити.
		if(downloader!=null) downloader.dismissProgress();
		// The old activity's dialog is dismissed first, since it belongs to that window. A null
		// downloader is still wrapped, and onCreate checks the task for null.
		return new RetainedState(downloader);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.helpmenu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.item1:
			// Opens the help page in a browser, with the address built from the parts AppLog
			// provides.
			Intent helpactivity = new Intent(Intent.ACTION_VIEW,
					Uri.parse(AppLog.siteUrl + AppLog.channel + "169" + AppLog.pageExtension));
			startActivity(helpactivity);
			return true;

		case android.R.id.home:
			// The home icon behaves like the back key.
			super.onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onDestroy() {
		// Only the dialog is dismissed here; the download task itself is not cancelled.
		if(downloader!=null)
			downloader.dismissProgress();
		
		releasePlayer();
		
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The session fields are read with ThisApp.keyBytes. purchased changes only when field 2
		// matches the package name and field 27 is present; otherwise it keeps its previous value.
		SessionConfig config=new SessionConfig(this, ThisApp.keyBytes);
		String[] fields=config.loadFields();
		if(fields!=null && fields[2]!=null && fields[27]!=null && fields[2].equals(this.getPackageName())){//Раскодировали флаги:
			int pflags=0;
			try{
				// An unparsable value leaves pflags at 0, which clears purchased.
				pflags=Integer.parseInt(fields[27]);
			}catch(Exception e){};
			purchased=(pflags & 4)>0;
		}
		// The list is reloaded on every resume, so changes on the server show up after the user
		// returns to the screen.
		loadVoiceList();
	}
	
	
}
