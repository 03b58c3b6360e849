/*
 * Plays and records audio on Android for a native host, taking JSON commands and answering with
 * JSON events sent through Native.SendDeviceEvent. execute checks permissions, then
 * executeAudioHandler dispatches on the "method" string to load, play, pause, seek, repeat,
 * volume, pan and record handlers. Everything shares one MediaPlayer and one MediaRecorder,
 * created in init, which must run before any command. It also shares the position, section and
 * state fields. Loading fills readFile and m_lTotalTime, startPlay uses them, and the stop paths
 * clear the state. Timer threads read and update the same fields to report progress and loop
 * repeat sections.
 */
package com.talrifen.deviceAPI;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.talrifen.Native;
import com.talrifen.permission.TalrifenPermissionListener;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.FileUtils;
import com.talrifen.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioHandler extends TalrifenPlugin implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, TalrifenPermissionListener
{
	private static final String LOG_TAG = "AudioHandler";

	/**
	 * Reason codes for the "reason" field of events. The recording codes reuse 1, 3, 4 and 5 from
	 * the playback set, so only the event name and the url (save file or read file) tell a
	 * recording event from a playback one.
	 */
	private static int REASON_LOAD = 0;
	private static int REASON_PLAY_START = 1;
	private static int REASON_RESUME = 2;
	private static int REASON_PLAYING = 3;
	private static int REASON_PLAY_END = 4;
	private static int REASON_STOP = 5;
	private static int REASON_PAUSE = 6;
	private static int REASON_MOVEPOS = 7;
	private static int REASON_RECORDING_START = 1;
	private static int REASON_RECORDING = 3;
	private static int REASON_RECORDING_END = 4;
	private static int REASON_RECORD_STOP = 5;

	
	/**
	 * The single player and recorder used by every command. They are reset and reused rather than
	 * recreated between uses.
	 */
	private MediaRecorder mRecorder = null;
	private MediaPlayer mPlayer = null;
	private boolean isRecording = false;
	/**
	 * True from a successful start in startPlay until pause or a stop. Both timers do their work
	 * only while it is set.
	 */
	private boolean isPlaying = false;
	private boolean isRepeat = false;
	/**
	 * When true, the periodic timers send _onplaying or _onrecording events. It is set only when
	 * the caller's intervaltimestate is "0".
	 */
	private boolean m_bTimeState = false;
	/**
	 * Set when a recording starts and cleared when stopRecording finishes or its stop fails. While
	 * true, SendMsg and errorSend report m_strEventSaveFile instead of m_strEventReadFile as the
	 * url.
	 */
	private boolean m_bRecordState = false;
	/**
	 * Set by pause and cleared by resume and the stop paths. While set, startPlay and loadFilename
	 * refuse to run.
	 */
	private boolean m_pauseState = false;
	/**
	 * Storage selector from the caller. "1" and "2" get the %USERAPP% and %SD_CARD% url prefixes
	 * in events, and "2" also requires mounted external storage. serverPlayAudio sets "3", which
	 * gets no prefix.
	 */
	private String m_strEnvironmentPath = "";
	/**
	 * RecorderSetting swaps the extension and loadRecord may add the environment prefix, so this
	 * ends as the full path handed to the recorder.
	 */
	private String saveFile = ""; 										/// REC save file
	private String readFile = "";										/// PLAY load file
	private String m_strEventSaveFile = "";								/// REC save Return file
	private String m_strEventReadFile = "";								/// PLAY load return file
	/**
	 * 0 is full left, 1 full right and 0.5 centre. startPlay reapplies it after every start.
	 */
	private float m_fPan = 0.5f;										/// pan value
	private int m_nVolume = 10;
	/**
	 * Repeat section bounds in player milliseconds, as used by seekTo and getCurrentPosition.
	 */
	private int m_nRepeat_Start = 0;
	private int m_nRepeat_End = 0;
	/**
	 * Requested number of passes; 0 means no limit. m_nReplay_Count counts the passes already
	 * finished and is reset at each startPlay.
	 */
	private int m_nPlay_Count = 0;
	private int m_nReplay_Count = 0;
	/**
	 * A seek requested while not playing, applied after the next start. 0 means none is pending.
	 */
	private int m_nMovePos = 0;
	/**
	 * Duration in milliseconds of the loaded source, sent as "playtime". During recording,
	 * stopRecording sets it to the timer's estimate.
	 */
	private long m_lTotalTime = 0;

	/**
	 * Last known position in milliseconds. During recording it is instead the sum of timer
	 * intervals since the start.
	 */
	private long m_lCurTime = 0;
	
	/**
	 * playtimer checks the repeat section every 100 ms. timer sends progress for playback or
	 * recording. networkTimer polls connectivity each second for an HTTP source.
	 */
	private Timer playtimer = null;
	private Timer timer = null;
	private Timer networkTimer = null;
	
	public AudioHandler(String objectId)
	{
		super(objectId);
	}

	@Override
	public void init(JSONObject paramObject)
	{
		// Registers this object for the player's prepared, completion and error callbacks. Every
		// command path calls these objects directly, so they must exist first.
		mPlayer = new MediaPlayer();
		mRecorder = new MediaRecorder();
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnErrorListener(this);
		mPlayer.reset();
		mRecorder.reset();
	}

	@Override
	public void release(JSONObject paramObject)
	{
		// Stops playback and recording before freeing the native resources. Stopping sends a
		// _onstop STOP event. The fields are not cleared, so no command should follow release.
		if (this.mPlayer != null)
		{
			stopPlaying(false);
			this.mPlayer.release();
		}

		if (this.mRecorder != null)
		{
			stopRecording();
			this.mRecorder.release();
		}
	}

	@Override
	public void execute(String method, JSONObject paramObject)
	{
		// The method argument is not used; the command name comes from the "method" key and is
		// read in executeAudioHandler.
		Log.w(LOG_TAG, "execute paramObject:" + paramObject.toString());
 
		TalrifenPermissionManager permissionManager = TalrifenPermissionManager.getInstance();
		permissionManager.setClazz(this.getClass());
		 
		// Without permissions, the request is launched on the UI thread and nothing runs now.
		// onPermissionGranted later runs executeAudioHandler with the JSON object it is given.
		if (!permissionManager.hasPermissions())
		{
			permissionManager.permissionrunUiThread();
		}
		else
		{
			executeAudioHandler(paramObject);
		}
	}
	
	@Override
	public void onPermissionGranted(JSONObject paramObject) 
	{	 
		Log.d(LOG_TAG, "onPermissionGranted()");
		executeAudioHandler(paramObject);
	}
	
	/**
	 * Unknown names do nothing, and recpause and recresume only log. A missing key ends the
	 * command in the JSONException handler with no event sent. A non-numeric desttime or pan
	 * throws NumberFormatException out of this method.
	 */
	private void executeAudioHandler(JSONObject paramObject)
	{
		try
		{
			String method = paramObject.getString("method");
			if(method.equals("shotplay"))
			{
				String uri = "";
				String environmentPath = "";
				boolean loaded = false;
				JSONObject params = paramObject.getJSONObject("params");
				uri = params.getString("filePath");
				environmentPath = params.getString("EnvironmentPath");
				if(uri.startsWith("http://"))
				{
					loaded = serverPlayAudio(uri);
					if(loaded)
					{
						Log.d(LOG_TAG, "http");
						// One pass over the whole file: start and end "-1" keep or derive the
						// bounds, count is "1", and time "0" creates no progress timer. A
						// timestate of "1" turns off progress events.
						startPlay("-1", "-1", "1", "0", "1");
					} 
				}
				else
				{
					Log.d(LOG_TAG, "loadFilename start uri : " + uri + " environmentPath : " + environmentPath); 
					loadFilename(uri, environmentPath);
					// For a local path this runs even if loadFilename sent an error; startPlay
					// then works with whatever readFile holds.
					startPlay("-1", "-1", "1", "0", "1");
				}
			}
			else if(method.equals("shotstop"))
			{
				stopPlaying(false);
			}
			else if(method.equals("recordingStart"))
			{
				String audiofile = "";
				String samplerate = "";
				String channelconfig = "";
				String audioFormat = "";
				String environmentpath = ""; 
				String timestate = "";
				String time = "";
				JSONObject params = paramObject.getJSONObject("params");
				audiofile = params.getString("audiofile");
				samplerate = params.getString("samplerate");
				channelconfig = params.getString("channelconfig");
				audioFormat = params.getString("audioFormat");
				environmentpath = params.getString("EnvironmentPath");
				timestate = params.getString("intervaltimestate");
				time =params.getString("playingeventtime");
				// Records from the microphone. The file's extension is decided by the requested
				// format, not by the name given.
				startRecording(audiofile, samplerate, channelconfig, audioFormat, environmentpath, timestate, time);
			}
			else if(method.equals("recpause"))
			{
				Log.e(LOG_TAG, "Sound Record Pause!!!");
			}
			else if(method.equals("recresume"))
			{
				Log.e(LOG_TAG, "Sound Record Pause!!!");
			}
			else if(method.equals("recordingStop"))
			{
				Log.e(LOG_TAG, "Sound Record Stop!!!");
				stopRecording();
			}
			else if(method.equals("load")) 
			{
				Log.w(LOG_TAG, "load call");
				String uri = "";
				String environmentPath = "";
				JSONObject params = paramObject.getJSONObject("params");
				uri = params.getString("target");
				environmentPath = params.getString("EnvironmentPath");
				if(uri.startsWith("http://"))
				{ 
					serverPlayAudio(uri);
				}
				else
				{  
					Log.w(LOG_TAG, "http not");
					loadFilename(uri, environmentPath);
				}
			}
			else if(method.equals("play"))
			{ 
				String count = "";
				String start = "";
				String end = "";
				String time = "";
				String timestate = "";
				 
				Log.w(LOG_TAG, "play call ");
				JSONObject params = paramObject.getJSONObject("params");
				count = params.getString("repeatcount");
				start = params.getString("repeatstartpos");
				end = params.getString("repeatstoppos");
				time = params.getString("playingeventtime");
				timestate = params.getString("intervaltimestate");         
				Log.w(LOG_TAG, "count : " + count + " start : " + start + " end : " + end + " time : "+time + " timestate : " + timestate);
				// All values stay strings until startPlay. There a "-1" count or start keeps the
				// stored value and a "-1" end means the whole duration.
				startPlay(start, end, count, time, timestate);
			}
			else if(method.equals("pause"))	 
			{				
				pause();
			}
			else if(method.equals("resume"))  
			{
				Log.w(LOG_TAG, "(method.equals : resume");
				resume();
			}
			else if(method.equals("stop"))	  
			{ 
				stopPlaying(false);
			}
			else if(method.equals("movePos"))  
			{
				String time = "";
				JSONObject params = paramObject.getJSONObject("params");
				time = params.getString("desttime");
				// desttime must be a whole number of milliseconds. "1500.5" throws
				// NumberFormatException, which the handler below does not catch.
				seekTo(Integer.valueOf(time));
			} 
			else if(method.equals("repeatplay"))
			{
				String count = "";
				String start = "";
				String end = ""; 
				String time = "";             
				String timestate = "";  
                 
				JSONObject params = paramObject.getJSONObject("params");
				count = params.getString("repeatcount");
				start = params.getString("repeatstartpos");
				end = params.getString("repeatstoppos");
				time = params.getString("playingeventtime");
				timestate = params.getString("intervaltimestate");
				// Goes through Repeat, which sets isRepeat so the 100 ms check loops the section.
				Repeat(start, end, count, time, timestate); 
			}
			else if(method.equals("setvolum"))
			{
				String volumn = "";
				JSONObject params = paramObject.getJSONObject("params");
				volumn = params.getString("volume");
				setVolume(volumn);
			}
			else if(method.equals("setpan"))
			{
				JSONObject params = paramObject.getJSONObject("params");
				String strPan = params.getString("pan");
				float pan = Float.parseFloat(strPan);
				// Values are clamped to 0–1 in setPan, except -1, which means centred.
				setPan(pan);
			}
		}
		catch(JSONException e)
		{
			Log.i(LOG_TAG, "param parsing error ["+e.toString()+"]");
		}
	}
	

	private void play()
	{
		play_native();
	}

	/**
	 * Sends a bare _onplay event with an empty JSON object and does not touch the player.
	 */
	private void play_native()
	{
		Native.SendDeviceEvent(getObjectId(), "_onplay", "{}");
	}

	/**
	 * Builds the final recording path and rejects ".." segments and existing files. Returns false
	 * after sending the matching error; otherwise it loosens the file's permissions and returns
	 * true.
	 */
	private boolean loadRecord(String filepath)
	{
		String path = this.getEnvironmentPath(this.m_strEnvironmentPath);
		// This name already carries the extension chosen by RecorderSetting, so events report for
		// example "rec.ogg" rather than the requested name.
		m_strEventSaveFile = filepath;
		
		if(m_strEnvironmentPath.equals("2") && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			errorSend("1002","IO Exception sdcard is not mounted");
			return false;
		}
		else{
			if(!path.equals("")){
				// "a/../b" splits into "a", "..", "b" and is rejected. "a..b" is a single segment
				// and passes.
				if(hasParentReference(filepath))
				{
					errorSend("00001", "parameter error");
					return false;
				}
				// The prefix and file name are joined with no separator added between them.
				path += filepath;
				this.saveFile = path;
				Log.e(LOG_TAG, "path -> " + path);
			}
			else
				path = filepath;

			File audioFile = new File(path);
			// An existing file is rejected with 1306, so a recording never overwrites one.
			if(audioFile.exists() && audioFile.isFile())
			{
				errorSend("1306","Exist file");
				return false;
			}

			// On API 9 and later the File setters grant access to everyone. Older versions start a
			// "chmod 777" process that is not waited on.
			if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.GINGERBREAD) {
				audioFile.setReadable(true, false);
				audioFile.setWritable(true, false);
				audioFile.setExecutable(true, false);
			} else {
				Runtime runtime = Runtime.getRuntime();
				try {		
					String cmd = "chmod 777 " + path;
					Process process = runtime.exec(cmd);
					Log.e(LOG_TAG, "process -> " + process);

				} catch (Exception e) {
					e.fillInStackTrace();
				}
			}
		}

		return true;
	}
	
	private void startRecording(String audiofile, String samplerate, String channelconfig, String audioFormat, String environmentpath, String timestate, String time)
	{	
		boolean state = false;

		// Only "0" turns progress events on; any other value turns them off.
		if(timestate.equals("0"))
			m_bTimeState = true;
		else
			m_bTimeState = false;
		// Set before setup, so setup errors report the requested file as url until loadRecord
		// replaces it.
		m_strEventSaveFile = audiofile;
		m_bRecordState = true;
		if (this.isRecording == false)
		{
			try
			{
				this.saveFile = audiofile;
				
				// The audio source must be set before RecorderSetting sets the output format, as
				// MediaRecorder's required call order demands.
				mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

				// Must be assigned before RecorderSetting, because loadRecord reads it to build
				// the path.
				m_strEnvironmentPath = environmentpath;
				state = RecorderSetting(samplerate, channelconfig, audioFormat, this.saveFile);

				if(state == false){
					mRecorder.reset();
					return;
				}
								
				// By now saveFile holds the final path with the new extension and any environment
				// prefix.
				mRecorder.setOutputFile(this.saveFile);	
				mRecorder.prepare();
				mRecorder.start();
				this.isRecording = true;
			}
			catch(IllegalStateException e)
			{
				e.printStackTrace();
				errorSend("1003", "Not Supported Audio Format");
				return;
			}
			catch(IOException e)
			{
				e.printStackTrace();
				errorSend("1003", "Not Supported Audio Format");
				return;
			}			
			catch(RuntimeException e)
			{
				e.printStackTrace();
				errorSend("1003", "Not Supported Audio Format");
				return;
			}
			// The start event carries 0 as the current time.
			SendMsg("_onrecording", REASON_RECORDING_START, 0);

			// A time of "150" gives interval 150 and period 200. The first run comes after 150 ms,
			// then one every 200 ms, and each run adds 150 to m_lCurTime.
			int interval = Math.round(Float.valueOf(time));
			final int periodTime = interval < 200 ? 200 : interval;
			// Event Call Timer
			timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {  
    				RecordgetTime(interval);
                }
            }, interval, periodTime);
		}
	}
	
	/**
	 * Advances the estimated elapsed time by the requested interval on each run. An event goes out
	 * only when intervaltimestate was "0".
	 */
	private void RecordgetTime(int time)
	{
		m_lCurTime = m_lCurTime + time;

		if(m_bTimeState)
		{
			SendMsg("_onrecording", REASON_RECORDING, m_lCurTime);
		}
	}

	private boolean RecorderSetting(String samplerate, String channelconfig, String audioFormat, String filepath)
	{	
		// A non-numeric value throws NumberFormatException, which startRecording's
		// RuntimeException handler reports as 1003.
		int nSamplerate = Integer.valueOf(samplerate);
		int nChannelconfig = Integer.valueOf(channelconfig);	
		boolean state = false;
		String baseName = "";
		if (!filepath.equals(""))
		{
			// The base name is the text before the first dot: "voice.v1.amr" gives "voice", and a
			// name without a dot is kept whole.
			StringTokenizer stringtokenizer = new StringTokenizer(filepath, ".");
			baseName = stringtokenizer.nextToken();
		}
		else
		{
			errorSend("00001", "parameter error");
			return false;
		}

		/// stereo 2
		/// mono 1
		/// norecord 0
		if(nChannelconfig == 0 || nChannelconfig > 2)
		{
			errorSend("1304", "Recording Setting Error");
			return false;
		}
		else
			mRecorder.setAudioChannels(nChannelconfig);
		try{
			/// audio format
			if(audioFormat.equals("OGG") || audioFormat.equals("ogg"))
			{
				if(nSamplerate == 8000 || nSamplerate == 11025 || nSamplerate == 16000 || nSamplerate ==22050 || nSamplerate == 32000
					|| nSamplerate == 44100)
				{
					mRecorder.setAudioSamplingRate(nSamplerate);
					mRecorder.setAudioEncodingBitRate(50000);
				}					
				else
				{
					errorSend("1304", "Recording Setting Error");
					return false;
				}

				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);			
				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			
				saveFile = baseName + ".ogg";
			}

			else if(audioFormat.equals("AMR_NB") || audioFormat.equals("amr_nb"))
			{
				if(nSamplerate == 8000)
				{
					mRecorder.setAudioSamplingRate(nSamplerate);
				}				
				else
				{
					errorSend("1304", "Recording Setting Error");
					return false;
				}
				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);			
				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				
				saveFile = baseName + ".mp3";
			}

			else if(audioFormat.equals("AMR_WB") || audioFormat.equals("amr_wb"))
			{
				if(nSamplerate == 16000)
				{
					mRecorder.setAudioSamplingRate(nSamplerate);
				}
				else
				{
					errorSend("1304", "Recording Setting Error");
					return false;
				}

				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);			
				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);

				saveFile = baseName + ".mp3";
			}

			else if(audioFormat.equals("MP3") || audioFormat.equals("mp3"))
			{
				if(nSamplerate == 8000 || nSamplerate == 11025 || nSamplerate == 16000 || nSamplerate ==22050)
				{
					mRecorder.setAudioSamplingRate(nSamplerate);
					mRecorder.setAudioEncodingBitRate(32000);
				}
				else
				{
					errorSend("1304", "Recording Setting Error");	
					return false;
				}

				   mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4); 			
				   mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);      

				saveFile = baseName + ".mp3";
			}
			else
			{
				errorSend("1003", "Not Supported Audio Format");
				return false;
			}
		}
		catch(RuntimeException e)
		{
			errorSend("1003", "Not Supported Audio Format");
			return false;
		}

	    // Adds the environment prefix and rejects existing files or ".." segments. Its false
	    // result makes startRecording reset the recorder.
	    state = this.loadRecord(saveFile);

		if(state == false)
			return false;

		return true;
	}

	/**
	 * Renames saveFile to the given path. The boolean result of renameTo is not checked.
	 */
	private void moveFile(String file)
	{
		File f = new File(saveFile);
        f.renameTo(new File(file));
   }

	/**
	 * Cancels timers, stops the recorder, then opens the saved file in mPlayer only to read its
	 * length for the end events. This resets mPlayer, so any loaded playback source is dropped.
	 * A recorder whose stop fails is reset and reported with 1003. Any other exception, including
	 * a missing file, ends the method without sending events.
	 */
	private void stopRecording()
	{
        try 
        {
        	// The playback section timer is cancelled here too, so stopping a recording also ends
        	// any section looping.
        	if(this.playtimer != null) {
        		this.playtimer.cancel();
        		this.playtimer = null;
        	}

			if (this.timer != null)
			{
				this.timer.cancel();
				this.timer = null;
			}

			if (mRecorder != null && this.isRecording)
			{
				// Cleared before stop, so a stop that throws still leaves the handler ready for a
				// new recording.
				this.isRecording = false;
				try
				{
					this.mRecorder.stop();
				}
				catch(RuntimeException e)
				{
					// Android's stop throws when nothing was recorded (a stop right after start); the
					// recorder is reset for the next recording and the error is reported.
					this.mRecorder.reset();
					errorSend("1003", "Not Supported Audio Format");
					m_bRecordState = false;
					m_lCurTime = 0;
					return;
				}
				this.mRecorder.reset();
				
				// The timer's estimate becomes the "playtime" of the end events.
				m_lTotalTime = m_lCurTime;
			}
			
            Log.d(LOG_TAG, "saveFile : "+saveFile);
            FileInputStream fs = new FileInputStream(new File(saveFile));
            FileDescriptor fd = fs.getFD();

            this.mPlayer.reset();

            this.mPlayer.setDataSource(fd);
            this.mPlayer.prepare();
            
            long duration = this.mPlayer.getDuration();

			// Both events carry the measured file duration as curtime, while playtime is the timer
			// estimate from m_lTotalTime.
			SendMsg("_onrecording",REASON_RECORDING_END, duration);
			SendMsg("_onstop", REASON_RECORD_STOP, duration);

			// Cleared only after the events, so their url is still the save file.
			m_bRecordState = false;
			moveFile(this.saveFile);
			
			m_lTotalTime = 0;			
			m_lCurTime = 0;
        } catch (Exception e)  
        {
        	e.printStackTrace();
        }
	}
	
	/**
	 * Resolves a local file, records its path in readFile and its duration in m_lTotalTime, then
	 * sends _onload. It refuses with 1008 while the player is playing or paused.
	 */
	private void loadFilename(String file, String environmentPath)
	{
		Log.w(LOG_TAG, "loadFilename call");
		
		// Assigned before the busy check, so even a refused load changes the url prefix of later
		// events.
		this.m_strEnvironmentPath = environmentPath; /// SD/AppName/my.file
		
		if( (this.mPlayer != null && this.mPlayer.isPlaying()) || m_pauseState)
		{
			JSONObject paramsObj = new JSONObject();
			try 
			{
				// Sent directly rather than through errorSend, so this error has no url or
				// curtime.
				paramsObj.put("errorcode", "1008");
				paramsObj.put("errormsg", "Already playing");
				Native.SendDeviceEvent(this.getObjectId(), "_onerror", paramsObj.toString());
			} catch (JSONException e) 
			{
				e.printStackTrace();
			}
			
			return;
		}
		
		// Cleared first, so a failed load leaves no file for startPlay.
		this.readFile = "";

		Log.w(LOG_TAG, "file :" + file);
		
		m_strEventReadFile = file;

		String path = this.getEnvironmentPath(this.m_strEnvironmentPath);

		if(this.m_strEnvironmentPath.equals("2") && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
		{
			Log.w(LOG_TAG, "m_strEnvironmentPath.equals(2)  :");
			errorSend("1002","IO Exception sdcard is not mounted");
			return;
		}		
		else
		{
			if(!path.equals(""))
			{
				Log.w(LOG_TAG, "getPath ok!!!");
				if(hasParentReference(file))
				{
					errorSend("00001", "parameter error");
					return;
				}
				path += file;

				Log.w(LOG_TAG, "path += file :" + path);

				File targetFile = new File(path);	  
				Log.w(LOG_TAG, "getAbsolutePath() :" + targetFile.getAbsolutePath());

				FileUtils.chmod(targetFile.getAbsolutePath());
			}
			else
				path = file;
		}


		File audioFile = new File(path);
		if(audioFile.exists() && audioFile.isFile())
		{
			Log.w(LOG_TAG, "파일 있음");
			this.readFile = path;					
			
			// When not playing, getDuration measures with a separate player, so mPlayer is
			// untouched. A failed read gives -3 as the total time.
			m_lTotalTime = getDuration(this.readFile);
			SendMsg("_onload", REASON_LOAD, 0);
		}
		else
		{ 
			errorSend("1001","IO Exception File does not exist");
		}
	}
	
	/**
	 * Probes an HTTP source and prepares mPlayer once to read its duration, then resets it.
	 * Returns true only when connectivity, the connection test and preparation all succeed.
	 */
	private boolean serverPlayAudio(String url)
	{
		boolean isWifiConn = false;
		boolean isMobileConn = false;
		boolean connectedCheck = true;
		
		ConnectivityManager cm =
		        (ConnectivityManager) getManager().getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		isWifiConn = ni != null && ni.isConnected();
		ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		isMobileConn = ni != null && ni.isConnected();
		 
		// Runs each second until it sees no connection, or until startPlay or a stop cancels it.
		// On loss it sends 1004, clears readFile and cancels itself.
		networkTimer = new Timer();
		networkTimer.schedule(new TimerTask()
        {
            @Override
            public void run() {
    			ConnectivityManager cm =
    			        (ConnectivityManager) getManager().getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

    			NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    			boolean isWifiConn = ni != null && ni.isConnected();
    			ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    			boolean isMobileConn = ni != null && ni.isConnected();
    			 
                if( !(isWifiConn || isMobileConn) ){
                    errorSend("1004", "Network is not available");
                    readFile="";
                    networkTimer.cancel();
                }
            }
        }, 0, 1000);		
		
		// "3" gives no url prefix in events.
		m_strEnvironmentPath = "3";  				/// HTTP Type
		
		if( !(isWifiConn || isMobileConn) )
		{
			errorSend("1004", "Network is not available");
			connectedCheck = false;
		}
		else 
		{
			m_strEventReadFile = url;
			readFile = url;
			connectedCheck = true;           
		}	    
	    
		// Connects with a 5 s timeout only to test reachability. An unknown host or a timeout is
		// reported as 1005.
		if (connectedCheck) {
			HttpURLConnection conn = null;
			try {
				URL fileUri = new URL(this.readFile);
				conn = (HttpURLConnection) fileUri.openConnection();
				conn.setConnectTimeout(5000);
				conn.connect();
			} catch (IOException e) {
				errorSend("1005", "Not reachable");
				connectedCheck = false;
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	    
	    if(connectedCheck)
		{
			try 
			{
				// A 404 passes connect() above but makes openStream throw, which is reported as
				// 1003 below.
				InputStream inputStream = new URL(url).openStream();
				inputStream.close();
				Log.d(LOG_TAG, "getduration start for =>" + url);
				// Prepared synchronously on the calling thread only to read the duration, then
				// reset. startPlay sets the source again before playing.
				mPlayer.reset();
				mPlayer.setDataSource(url);
				mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mPlayer.prepare();
				m_lTotalTime = mPlayer.getDuration();
				mPlayer.stop();
				mPlayer.reset();
				Log.d(LOG_TAG, "getduration end=>" + m_lTotalTime);
				SendMsg("_onload", REASON_LOAD, 0);
			}
			catch (IOException e)
			{
				errorSend("1003", "Not Supported Audio Format");
				connectedCheck = false;
			}
		}
		return connectedCheck;
	}
	
	/**
	 * Sends an event with url, reason, playtime (m_lTotalTime) and curtime. With environment "2"
	 * and read file "music/a.mp3", the url is "%SD_CARD%music/a.mp3".
	 */
	private void SendMsg(String Eventid, int reason, long currentpos)
	{
		JSONObject paramsObj = new JSONObject();
		try 
		{
			String url = "";
			if(m_strEnvironmentPath.equals("1")) // AppName is my.file
				url = "%USERAPP%";
			else if(m_strEnvironmentPath.equals("2"))
				url = "%SD_CARD%"; 	
			if(m_bRecordState)
			{
				url += m_strEventSaveFile;
				paramsObj.putOpt("url", url);
			}
			else
			{
				url += m_strEventReadFile;
				paramsObj.putOpt("url", url);
			}
			paramsObj.put("reason", reason);
			paramsObj.put("playtime", m_lTotalTime);
			paramsObj.put("curtime", currentpos);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		Native.SendDeviceEvent(getObjectId(), Eventid, paramsObj.toString());
	}

	/**
	 * Always sends _onerror with the same url rules as SendMsg, the stored m_lCurTime as curtime,
	 * and the code and message given.
	 */
	private void errorSend(String errcode, String msg)
	{
		JSONObject paramsObj = new JSONObject();
		try{
			String url = "";
			if(m_strEnvironmentPath.equals("1")) // AppName is my.file
				url = "%USERAPP%";
			else if(m_strEnvironmentPath.equals("2"))
				url = "%SD_CARD%";

			if(m_bRecordState)
			{
				url = url + m_strEventSaveFile;
				paramsObj.putOpt("url", url);
			}
			else
			{
				url = url + m_strEventReadFile;
				paramsObj.putOpt("url", url);
			}
			paramsObj.putOpt("curtime", m_lCurTime);
			paramsObj.putOpt("errorcode", errcode);
			paramsObj.putOpt("errormsg", msg);
		}catch(JSONException e)
		{
			e.printStackTrace();
		}

		Native.SendDeviceEvent(getObjectId(), "_onerror",paramsObj.toString());
	}
	
	/**
	 * Checks the source and sets the section and count, then starts mPlayer and the timers. If
	 * already playing, the call only updates the stored section values.
	 */
	private void startPlay(String start, String end, String count, String time, String timestate)
	{
		boolean formatCk = true;
		m_nReplay_Count = 0;
		
		Log.d(LOG_TAG, "start=>" + start + " end=>" + end + " count=>" + count+ " time=>" + time + " timestate=>" + timestate); 
		
		// While paused, play is ignored; resume is the way to continue.
		if (m_pauseState)
			return;
		formatCk = playAudioCk(this.readFile);
	    if(formatCk)
		{
			Log.w(LOG_TAG, "formatCk : " + formatCk);

			if(timestate.equals("0"))
				m_bTimeState = true;
			else
				m_bTimeState = false;

			if(!count.equals("-1"))
			{
				Log.d(LOG_TAG, "count : "+count);
				// A count of "2.6" rounds to 3. "-1" keeps the count from an earlier call.
				m_nPlay_Count 	= Math.round(Float.valueOf(count));
			}

			if(!start.equals("-1"))
			{
				Log.d(LOG_TAG, "start : "+start);
				m_nRepeat_Start = Math.round(Float.valueOf(start));
			}

			// "-1" means the whole source. A duration of 0 becomes 1 so the end stays above the
			// default start.
			if(end.equals("-1"))
			{
				m_nRepeat_End	= (int)m_lTotalTime;
				if(m_nRepeat_End == 0)
					m_nRepeat_End = 1;
			}

			else
				m_nRepeat_End	= Math.round(Float.valueOf(end));

			// Checked only when both count and end are given: start 5000 with end 3000 gives 1006.
			if(!count.equals("-1") && !end.equals("-1"))
			{
				if(m_nRepeat_Start >= m_nRepeat_End)
				{
					errorSend("1006", "Play Section Error!");
					return;
				}
			}
			if (this.isPlaying == false)
			{			
				try
				{
					mPlayer.reset();

					mPlayer.setVolume(1.0f, 1.0f);
					// Set before the source is prepared, so the failure paths below clear it
					// through stopPlaying.
					isPlaying = true;
					if (this.isStreaming(this.readFile))
					{
						// Streaming has begun, so the connectivity watchdog is cancelled.
						if (this.networkTimer != null) {
							this.networkTimer.cancel();
						}
						mPlayer.setDataSource(this.readFile);
						mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC); 
						mPlayer.prepare();
					} 
					else 
					{
						mPlayer.setDataSource(this.readFile);
						mPlayer.prepare();
					}
					mPlayer.start();
					// The volume reset above makes this reapply the stored pan to the new
					// playback.
					setPan(m_fPan);
					
					if (isRepeat)
					{
						mPlayer.seekTo(m_nRepeat_Start);
						SendMsg("_onplay", REASON_PLAY_START, m_nRepeat_Start);
					}
					else
					{
						SendMsg("_onplay", REASON_PLAY_START, 0);	
					}
					
					// A seek stored by seekTo while stopped is applied after start, overriding the
					// repeat seek above.
					if(m_nMovePos != 0)
					{
						mPlayer.seekTo(m_nMovePos);
						m_lCurTime = m_nMovePos;
						m_nMovePos = 0;
					}

					Log.d(LOG_TAG, "m_pauseState=>"+m_pauseState+":isPlaying=>"+isPlaying+":isRepeat=>:m_nRepeat_Start=>"+m_nRepeat_Start+":m_nRepeat_End=>"+m_nRepeat_End);
					Log.d(LOG_TAG, ":m_nReplay_Count11=>" + m_nReplay_Count + ":m_nMovePos=>"+m_nMovePos);
					
					/// Event Call Timer
					this.playtimer = new Timer();
	                this.playtimer.schedule(new TimerTask() {
	                    @Override
	                    public void run() {  
	                    	getTimeEndCheck();
	                    }
	                }, 100, 100);				
	
					// "0" or a negative time creates no progress timer. A non-integer such as
					// "500.0" throws, and the catch below stops playback.
					if(Integer.valueOf(time) > 0)
					{ 	
						/// Event Call Timer
						this.timer = new Timer();
		                this.timer.schedule(new TimerTask() {
		                    @Override
		                    public void run() {  
		                    	getTime();
		                    }
		                }, Integer.valueOf(time), Integer.valueOf(time));
					}
				} 
				catch(IOException e) 
				{
					// Failures end through stopPlaying(false), which sends _onstop with STOP
					// rather than an error event.
					stopPlaying(false);
				}
				catch(Exception e)  
				{
					stopPlaying(false);
					Log.d(LOG_TAG, "Exception!! : "+e.toString());
				}
			}
		}
		else
		{	
			Log.d(LOG_TAG, "Not Supported Audio Format");
			errorSend("1003", "Not Supported Audio Format"); 
		} 
	}
	
	/**
	 * Same reset as stopPlaying(false) but without the _onstop event.
	 */
	private boolean stopPlayingWillDestroy()
	{
		Log.d(LOG_TAG, "stopPlayingWillDestroy::m_nReplay_Count=>"+m_nReplay_Count);
		m_lCurTime = 0;
		m_pauseState = false;
		isPlaying = false;
		isRepeat  = false;
		m_nRepeat_Start = 0;
		m_nRepeat_End = 0;
		m_nReplay_Count = 0;	
		m_nMovePos = 0;
		if(this.networkTimer != null) 
		{
			this.networkTimer.cancel();
			this.networkTimer = null;
		}
		
        if(this.playtimer != null) 
        {
            this.playtimer.cancel();
            this.playtimer = null;
        }
		if(this.timer != null) 
		{
			this.timer.cancel();
			this.timer = null;
		}
		if (mPlayer != null)
		{
			mPlayer.stop();
		}
		return true;
	}
	
	private boolean getIsPlaying()
	{
		return isPlaying;
	}
	
	/**
	 * stoped is true only from onCompletion. It then reports PLAY_END and leaves the finished
	 * player as it is; false reports STOP and stops the player. The event is sent before the reset
	 * so it carries the last position.
	 */
	private boolean stopPlaying(boolean stoped)
	{
		Log.d(LOG_TAG, "stopPlaying::m_nReplay_Count=>"+m_nReplay_Count);
		if(stoped)
			SendMsg("_onstop", REASON_PLAY_END, m_lCurTime);
		else
			SendMsg("_onstop", REASON_STOP, m_lCurTime);
		m_lCurTime = 0;
		
		// Play count and total duration survive the reset, so a later play with count "-1" reuses
		// them.
		m_pauseState = false;
		isPlaying = false;
		isRepeat  = false;
		m_nRepeat_Start = 0;
		m_nRepeat_End = 0;
		m_nReplay_Count = 0;	
		m_nMovePos = 0;
		if(this.networkTimer != null) 
		{
			this.networkTimer.cancel();
			this.networkTimer = null;
		}
		
        if(this.playtimer != null) 
        {
            this.playtimer.cancel();
            this.playtimer = null;
        }
		if(this.timer != null) 
		{
			this.timer.cancel();
			this.timer = null;
		}
		if(!stoped){
			mPlayer.stop();
		}
		return true;
	}
	
	/**
	 * Runs every 100 ms on the timer thread. With count 3 and section 1000–4000, passing 4000
	 * seeks back twice and stops on the third pass; count 0 loops without end.
	 */
	private void getTimeEndCheck()
	{
		if (this.isPlaying)
		{
			m_lCurTime = this.getCurrentPosition();

			if(isRepeat)
			{	
				if(m_lCurTime > m_nRepeat_End)
				{
					if(m_nPlay_Count != 0 && m_nReplay_Count >= m_nPlay_Count - 1)
					{
						stopPlaying(false);
					}
					else
					{
						mPlayer.seekTo(m_nRepeat_Start);
					}
					m_nReplay_Count++;
				}
			} 				
		}
	}

	private void getTime()
	{
		if (this.isPlaying)
		{
			m_lCurTime = this.getCurrentPosition();

			if(m_bTimeState)
			{
				SendMsg("_onplaying",REASON_PLAYING, m_lCurTime);
			}
		}
	}
	
    /**
     * Runs at the end of the file. Count 1 stops at the first completion. Count 2 restarts once,
     * since start() after completion plays from the beginning, then stops. Count 0 restarts each
     * time.
     */
    public void onCompletion(MediaPlayer player)
    {
        if ((m_nPlay_Count >= 0) && (m_nReplay_Count == m_nPlay_Count - 1))
        {
			this.isPlaying = false;
			Log.d(LOG_TAG, "stopPlaying();");
			stopPlaying(true);		
        }
		else
		{
			if (m_nPlay_Count == 0)
			{
				mPlayer.start();
			}			
			else
			{
				if (m_nPlay_Count - 1 != m_nReplay_Count)
				{
					mPlayer.start();
				}
			}
			m_nReplay_Count++;
		}
    }

    /**
     * -1 when not playing. The timers call it only while playing.
     */
    protected long getCurrentPosition()
    {
        if (this.isPlaying)
        {
        	return this.mPlayer.getCurrentPosition();
        }
        else
        {
  			return -1;
        }
    }

	/**
	 * Splits on both "/" and "\" so either separator style is checked.
	 */
	private static boolean hasParentReference(String file)
	{
		for (String part : file.split("[/\\\\]"))
		{
			if (part.equals(".."))
			{
				return true;
			}
		}
		return false;
	}

	private boolean isStreaming(String file)
	{
		if(file.contains("http://")) 
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Returns milliseconds. The starting value -2 is returned when no branch sets one, -3 marks a
	 * failed local read and -4 a failed query while streaming. The temporary player is always
	 * released.
	 */
	protected long getDuration(String file)
    {
        long duration = -2;
        if (!this.isPlaying)
        {
            MediaPlayer tempPlayer = new MediaPlayer();
            try
            {
				if(isStreaming(file) == true)
				{
					if (this.isStreaming(file))
					{
						duration = tempPlayer.getDuration();
						tempPlayer.reset();                 

						return duration;
					}
					
					return duration;
				}

				else
				{
					try
					{
						FileInputStream fs = new FileInputStream(new File(file));
						FileDescriptor fd = fs.getFD();

						tempPlayer.reset();                 
						tempPlayer.setDataSource(fd);
						tempPlayer.prepare();
						duration = tempPlayer.getDuration();
						tempPlayer.reset();

						return duration;
					}
					catch (Exception e) 
					{
						e.printStackTrace();
						return -3;
					}
				}

            } finally {
            	tempPlayer.release();
			}
        }
        else
        {
        	if (this.isPlaying)
        	{
				if(this.isStreaming(file) == false)
					duration = this.mPlayer.getDuration();

				else
				{
					if (this.isStreaming(file))
					{
						try
						{
							duration = this.mPlayer.getDuration();
						}
						catch(Exception e) 
						{
							e.printStackTrace();
							return -4;
						}
					}
				}
            }
        }
        return duration;
    }

	/**
	 * No work needed: mPlayer is always prepared with the synchronous prepare(), so the code
	 * continues right after that call.
	 */
	@Override
	public void onPrepared(MediaPlayer mPlayer) 
	{
		
	}
	
	/**
	 * The player's error numbers are sent as errorcode and errormsg with no url. Returning false
	 * makes MediaPlayer call onCompletion next, which may restart or stop.
	 */
	@Override
	public boolean onError(MediaPlayer player, int what, int extra) 
	{
		JSONObject parmeObj = new JSONObject();
		try 
		{
			parmeObj.put("errorcode", what);
			parmeObj.put("errormsg", extra);
			Native.SendDeviceEvent(getObjectId(), "_onerror", parmeObj.toString());
		}
		catch (JSONException e) 
		{
			e.printStackTrace();		
		} 
		return false;
	}

	/**
	 * Reports the last position the 100 ms timer saw. The timers keep running but skip their work
	 * while isPlaying is false.
	 */
	private boolean pause()
	{
		if ( this.isPlaying)
		{			
			mPlayer.pause();

			this.isPlaying = false;

			m_pauseState = true;
			
			SendMsg("_onstop", REASON_PAUSE, m_lCurTime);

		}
		return this.isPlaying;
	}
	
	/**
	 * Starts a paused player again; after stop, or with nothing prepared, it does nothing.
	 */
	private boolean resume()
	{
		if ( m_pauseState && !mPlayer.isPlaying())
		{
			mPlayer.start();
			this.isPlaying = true;
			m_pauseState = false;

			SendMsg("_onplay", REASON_RESUME, m_lCurTime);
		}
		return this.isPlaying;
	}
	
	/**
	 * While playing, the seek happens at once; otherwise it is stored for the next startPlay. The
	 * event is sent either way with the requested position.
	 */
	private void seekTo(int pos)
	{		
		if (this.isPlaying && mPlayer != null) 
        {
			this.mPlayer.seekTo(pos);	
        }
		else 
        {
			m_nMovePos = pos;
			m_lCurTime = pos;
        }
		
		SendMsg("_onmovepos", REASON_MOVEPOS, pos);
	}

	/**
	 * Values are parsed here and again in startPlay, so a "-1" count or start is stored as -1
	 * instead of keeping the earlier value.
	 */
	private void Repeat(String start, String end, String count, String time, String timeState)
	{
		m_nRepeat_Start = Math.round(Float.valueOf(start));
		m_nRepeat_End	= Math.round(Float.valueOf(end));
		m_nPlay_Count 	= Math.round(Float.valueOf(count));

		isRepeat = true;
		startPlay(start, end, count, time, timeState);
	}
	
	/**
	 * Sets the device's music stream volume and shows the system volume UI. "-1" leaves it
	 * unchanged.
	 */
	private void setVolume(String strVolum)
	{
		if(!strVolum.equals("-1"))
		{
			AudioManager audiMgr = (AudioManager) getManager().getActivity().getSystemService(Context.AUDIO_SERVICE);

			m_nVolume = setVolumeChange(strVolum);
			
			audiMgr.setStreamVolume(AudioManager.STREAM_MUSIC, m_nVolume, AudioManager.FLAG_SHOW_UI);
		}
		else
			return;
	}

	/**
	 * Scales a 0–1 fraction to a 0–15 index: "0.5" gives 7.5, rounded to 8, and "1" gives 15.
	 * Values outside 0–1 are not clamped here.
	 */
	public int setVolumeChange(String strVol)
	{
		int volume = 0;
		float fVolume = Float.valueOf(strVol);
		fVolume = fVolume*(15.0f);
		volume = Math.round(fVolume);
		return volume;
	}

	private void setPan(float pan)
	{
		Log.e(LOG_TAG, "pan -> " + pan);
		// -1 is exempt from the lower clamp and later means centred.
		if(pan != -1 && pan < 0.0f)
		{
			pan = 0.0f;
		}

		if(pan > 1.0f)
		{
			pan = 1.0f;
		}
				
		m_fPan = pan;

		// Applied only while playing; otherwise it is stored for the next startPlay. A pan of 0.8
		// gives left 0.2 and right 0.8, while 0.5 and -1 give both channels 1.0.
		if (this.isPlaying)
		{
			this.mPlayer.setVolume(1.0f, 1.0f);
			if (m_fPan != -1 && m_fPan != 0.5f)
			{
				float right = m_fPan;
				float left = 1.0f-right;
				this.mPlayer.setVolume(left, right);
			}
			else
			{
				this.mPlayer.setVolume(1.0f, 1.0f);
			}
		}
	}
	
	/**
	 * Returns false only when setDataSource or prepareAsync throws right away. The temporary
	 * player is reset and released at once without waiting for preparation.
	 */
	private boolean playAudioCk(String uri)
	{
		MediaPlayer tempPlayer = new MediaPlayer();
		tempPlayer.reset(); 
		try
		{	
			tempPlayer.setDataSource(uri);
			tempPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			tempPlayer.prepareAsync();		
		} 
		catch(IllegalStateException e) 
		{
			return false;
		}
		catch(Exception e) 
		{ 
			return false;
		} finally {
			tempPlayer.reset();
			tempPlayer.release();
		}
		return true;
	}
}
