/*
 * Mirrors log calls to Android logcat and, when the app configuration enables file logging, also
 * appends them to a per-day text file in the cache directory's logs folder. Callers on any thread
 * use the static e/w/d shortcuts or the instance methods. Each call logs to logcat at once. If the
 * file writer opened, the call also records a timestamp and the caller's process and thread ids in
 * a LogWorker and posts it to one background DispatchQueue thread. That thread runs the queued
 * workers one at a time in post order, so after construction the shared writer is written only
 * from it.
 */
package com.talrifen.util;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.talrifen.TalrifenResourceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

/**
 * talrifen 파일 로거
 */
public class FileLog {
	private static final String LOG_TAG = "FileLog";

	/**
	 * DispatchQueue
	 */
	public class DispatchQueue extends Thread {
		/**
		 * Assigned on the queue thread and read by caller threads; volatile, together with the
		 * latch, makes the new Handler visible to them.
		 */
		private volatile Handler handler = null;
		/**
		 * Counted down once in run() and never reset, so after the first release every await
		 * returns at once.
		 */
		private CountDownLatch syncLatch = new CountDownLatch(1);

		/**
		 * @param threadName
		 */
		public DispatchQueue(String threadName) {
			setName(threadName);
			start();
		}

		/**
		 * @param msg
		 * @param delay
		 */
		public void sendMessage(Message msg, int delay) {
			try {
				// Blocks until run() has created the handler; an interrupt while waiting lands in
				// the catch and the message is not sent.
				syncLatch.await();
				if (delay <= 0) {
					handler.sendMessage(msg);
				} else {
					handler.sendMessageDelayed(msg, delay);
				}
			} catch (Exception e) {
				FileLog.e(LOG_TAG, e);
			}
		}

		/**
		 * @param runnable
		 *            delete Runnable
		 */
		public void cancelRunnable(Runnable runnable) {
			try {
				syncLatch.await();
				handler.removeCallbacks(runnable);
			} catch (Exception e) {
				FileLog.e(LOG_TAG, e);
			}
		}

		/**
		 * @param runnable
		 */
		public void postRunnable(Runnable runnable) {
			postRunnable(runnable, 0);
		}

		/**
		 * @param runnable
		 * @param delay
		 */
		public void postRunnable(Runnable runnable, long delay) {
			try {
				syncLatch.await();
				if (delay <= 0) {
					handler.post(runnable);
				} else {
					handler.postDelayed(runnable, delay);
				}
			} catch (Exception e) {
				FileLog.e(LOG_TAG, e);
			}
		}

		/**
		 * remove callbacksAndMessages null
		 */
		public void cleanupQueue() {
			try {
				syncLatch.await();
				// A null token removes every pending callback and message on this queue, including
				// log writes not yet run.
				handler.removeCallbacksAndMessages(null);
			} catch (Exception e) {
				FileLog.e(LOG_TAG, e);
			}
		}

		/**
		 * @param inputMessage
		 */
		public void handleMessage(Message inputMessage) {
		}

		@Override
		public void run() {
			Looper.prepare();
			// Handler() with no looper argument binds to the Looper that Looper.prepare just
			// created for this thread, so posted work runs here.
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// Routes messages from sendMessage to DispatchQueue.handleMessage, which does
					// nothing unless a subclass overrides it.
					DispatchQueue.this.handleMessage(msg);
				}
			};
			// Released only after handler is assigned, so waiting callers never see it null;
			// loop() then blocks for the life of the thread.
			syncLatch.countDown();
			Looper.loop();
		}
	}

	/**
	 * Built on the logging caller's thread, so pid, tid and dateString describe the call rather
	 * than the later write on the queue thread; each anonymous subclass supplies run().
	 */
	protected class LogWorker implements Runnable
	{
		public int pid;
		public int tid;
		public String dateString;

		protected LogWorker(String dateString)
		{
			this.pid = getPID();
			this.tid = getTID();
			this.dateString = dateString;
		}

		@Override
		public void run()
		{
		}
	}

	private OutputStreamWriter streamWriter = null;
	private SimpleDateFormat dateFormat = null;
	private DispatchQueue logQueue = null;
	private File currentFile = null;
	private Context context = null;    

	/**
	 * Leaves streamWriter null when the resource manager is missing, file logging is off in its
	 * config, or opening the file fails, and a null streamWriter turns every file write into a
	 * no-op. Otherwise it opens filename in append mode under <cache>/logs, falling back to a
	 * relative path when no cache directory is available, and writes a start marker with the
	 * process id and time.
	 */
	private FileLog(Context context, String filename) {
		this.context = context;
		// Every logging thread formats with this one instance, so its formatting is serialized.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS") {
			@Override
			public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
				return super.format(date, toAppendTo, pos);
			}
		};
		
		TalrifenResourceManager resourceManager = TalrifenResourceManager.getInstance(this.context);		
		
		if(resourceManager != null){					
			if (!resourceManager.getConfig().getApplicationConfig().isFileLogging()) {
				return;
			}
		}else{
			return;
		}

		try {
			File path = null;
			File cachePath = getCachePath(this.context);
			if(cachePath != null) {
				path = new File(cachePath.getAbsolutePath() + "/logs");
				// If the folder cannot be made, createNewFile below throws and the catch leaves
				// streamWriter null.
				path.mkdirs();
			}
			
			if (path != null) {
				currentFile = new File(path, filename);
			}
			else {
				currentFile = new File(filename);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// The queue is created before the writer, so whenever streamWriter is non-null
			// logQueue is too, which every logging method relies on.
			logQueue = new DispatchQueue("logQueue");
			if (!currentFile.exists()) {
				currentFile.createNewFile();
			}
			// Append mode keeps earlier entries when the process restarts on the same day and
			// reopens the same dated file.
			streamWriter = new OutputStreamWriter(new FileOutputStream(currentFile, true));
			streamWriter.write("-----start log <" + getPID() + "> " + dateFormat.format(System.currentTimeMillis())
					+ "-----\n");
			streamWriter.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set once, under the FileLog class lock, by createInstance or getInstance(Context) and never
	 * cleared.
	 */
	private static FileLog INSTANCE;

	/**
	 * @param context
	 * @return FileLog Instance
	 */
	public synchronized static FileLog createInstance(Context context) {
		if (INSTANCE == null) {
			// The name is the day of the first call in yyyy_MM_dd form plus .txt. Later calls,
			// even on another day or with another Context, return this same instance and file.
			INSTANCE = new FileLog(context, new SimpleDateFormat("yyyy_MM_dd").format(System.currentTimeMillis())
					+ ".txt");
		}
		return INSTANCE;
	}

	/**
	 * @return FileLog Instance
	 */
	public synchronized static FileLog getInstance() {
		// Returns null until one of the Context overloads has run, so the static shortcuts write
		// nothing before then.
		return INSTANCE;
	}

	/**
	 * @param context
	 * @return FileLog Instance
	 */
	public static FileLog getInstance(Context context) {
		// Locks the same class monitor as the static synchronized methods, so it cannot race
		// createInstance into building two instances.
		synchronized (FileLog.class) {
			if (INSTANCE == null) {
				INSTANCE = new FileLog(context, new SimpleDateFormat("yyyy_MM_dd").format(System.currentTimeMillis())
						+ ".txt");
			}
		}
		return INSTANCE;
	}

	/**
	 * Logs to logcat at once and queues the file write only when the writer opened; the other
	 * error, debug and warning overloads follow the same pattern with their own level.
	 */
	public void error(final String tag, final String message, final Throwable exception) {
		Log.e(tag, message, exception);
		if (streamWriter != null) {
			// The time is formatted here on the caller's thread, so each line shows when the call
			// was made, while file order follows post order.
			logQueue.postRunnable(new LogWorker(dateFormat.format(System.currentTimeMillis())) {
				public void run() {
					try {
						error_write(dateString, pid, tid, tag, message, exception);
					} catch (IOException e) {
						Log.e(LOG_TAG, "logging error", e);
					}
				}
			});
		}
	}
	public void error(final String tag, final String message) {
		Log.e(tag, message);
		if (streamWriter != null) {
			logQueue.postRunnable(new LogWorker(dateFormat.format(System.currentTimeMillis())) {
				public void run() {
					try {
						error_write(dateString, pid, tid, tag, message, null);
					} catch (IOException e) {
						Log.e(LOG_TAG, "logging error", e);
					}
				}
			});
		}
	}
	/**
	 * exception must not be null, because its localized message is read before any other step.
	 */
	public void error(final String tag, final Throwable exception) {
		Log.e(tag, exception.getLocalizedMessage(), exception);
		if (streamWriter != null) {
			logQueue.postRunnable(new LogWorker(dateFormat.format(System.currentTimeMillis())) {
				public void run() {
					try {
						error_write(dateString, pid, tid, tag, null, exception);
					} catch (IOException e) {
						Log.e(LOG_TAG, "logging error", e);
					}
				}
			});
		}
	}
	public void debug(final String tag, final String message, final Throwable exception) {
		Log.d(tag, message, exception);
		if (streamWriter != null) {
			logQueue.postRunnable(new LogWorker(dateFormat.format(System.currentTimeMillis())) {
				public void run() {
					try {
						debug_write(dateString, pid, tid, tag, message, exception);
					} catch (IOException e) {
						Log.e(LOG_TAG, "logging error", e);
					}
				}
			});
		}
	}
	public void debug(final String tag, final String message) {
		Log.d(tag, message);
		if (streamWriter != null) {
			logQueue.postRunnable(new LogWorker(dateFormat.format(System.currentTimeMillis())) {
				public void run() {
					try {
						debug_write(dateString, pid, tid, tag, message, null);
					} catch (IOException e) {
						Log.e(LOG_TAG, "logging error", e);
					}
				}
			});
		}
	}
	/**
	 * As with the other Throwable-only overloads, exception must not be null.
	 */
	public void debug(final String tag, final Throwable exception) {
		Log.d(tag, exception.getLocalizedMessage(), exception);
		if (streamWriter != null) {
			logQueue.postRunnable(new LogWorker(dateFormat.format(System.currentTimeMillis())) {
				public void run() {
					try {
						debug_write(dateString, pid, tid, tag, null, exception);
					} catch (IOException e) {
						Log.e(LOG_TAG, "logging error", e);
					}
				}
			});
		}
	}
	public void warning(final String tag, final String message, final Throwable exception) {
		Log.w(tag, message, exception);
		if (streamWriter != null) {
			logQueue.postRunnable(new LogWorker(dateFormat.format(System.currentTimeMillis())) {
				public void run() {
					try {
						warning_write(dateString, pid, tid, tag, message, exception);
					} catch (IOException e) {
						Log.e(LOG_TAG, "logging error", e);
					}
				}
			});
		}
	}
	public void warning(final String tag, final String message) {
		Log.w(tag, message);
		if (streamWriter != null) {
			logQueue.postRunnable(new LogWorker(dateFormat.format(System.currentTimeMillis())) {
				public void run() {
					try {
						warning_write(dateString, pid, tid, tag, message, null);
					} catch (IOException e) {
						Log.e(LOG_TAG, "logging error", e);
					}
				}
			});
		}
	}
	public void warning(final String tag, final Throwable exception) {
		Log.w(tag, exception.getLocalizedMessage(), exception);
		if (streamWriter != null) {
			logQueue.postRunnable(new LogWorker(dateFormat.format(System.currentTimeMillis())) {
				public void run() {
					try {
						warning_write(dateString, pid, tid, tag, null, exception);
					} catch (IOException e) {
						Log.e(LOG_TAG, "logging error", e);
					}
				}
			});
		}		
	}

	/**
	 * Deletes every other entry in the logs folder and keeps only the file this instance writes.
	 */
	public void cleanup() {
		delete_logs();
	}

	/**
	 * Error logging
	 * @param tag
	 * @param message
	 * @param exception
	 */
	public static void e(String tag, String message, Throwable exception) {
		// Does nothing when no instance exists yet; the static shortcuts never create one.
		FileLog logger = getInstance();
		if(logger != null)
		{
			logger.error(tag, message, exception);
		}		
	}
	/**
	 * @param tag
	 * @param message
	 */
	public static void e(String tag, String message) {
		FileLog logger = getInstance();
		if(logger != null)
		{
			logger.error(tag, message, null);
		}	
	}
	/**
	 * @param tag
	 * @param exception
	 */
	public static void e(String tag, Throwable exception) {
		FileLog logger = getInstance();
		if(logger != null)
		{
			logger.error(tag, null, exception);
		}	
	}

	/**
	 * warning logging
	 * @param tag
	 * @param message
	 * @param exception
	 */
	public static void w(String tag, String message, Throwable exception) {
		FileLog logger = getInstance();
		if(logger != null)
		{
			logger.warning(tag, message, exception);
		}	
	}
	/**
	 * @param tag
	 * @param message
	 */
	public static void w(String tag, String message) {
		FileLog logger = getInstance();
		if(logger != null)
		{
			logger.warning(tag, message, null);
		}
	}
	/**
	 * @param tag
	 * @param exception
	 */
	public static void w(String tag, Throwable exception) {
		FileLog logger = getInstance();
		if(logger != null)
		{
			logger.warning(tag, null, exception);
		}	
	}
	
	/**
	 * debug logging
	 * @param tag
	 * @param message
	 * @param exception
	 */
	public static void d(String tag, String message, Throwable exception) {
		FileLog logger = getInstance();
		if(logger != null)
		{
			logger.debug(tag, message, exception);
		}	
	}
	/**
	 * @param tag
	 * @param message
	 */
	public static void d(String tag, String message) {
		FileLog logger = getInstance();
		if(logger != null)
		{
			logger.debug(tag, message, null);
		}	
	}
	/**
	 * @param tag
	 * @param exception
	 */
	public static void d(String tag, Throwable exception) {
		FileLog logger = getInstance();
		if(logger != null)
		{
			logger.debug(tag, null, exception);
		}	
	}
	
	private void delete_logs() {		
		// Lists the logs folder under whichever cache path is current now, which is chosen by the
		// storage state at the time of this call.
		File cache = getCachePath(context);
		if(cache == null) return;
		File path = new File(cache.getAbsolutePath() + "/logs");
		// listFiles returns null when the folder is missing or unreadable, and the null check
		// treats that as nothing to delete.
		File[] files = path.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (currentFile != null) {
					// Compared by absolute path so the file in use survives; delete on a non-empty
					// subfolder just returns false.
					if (file.getAbsolutePath().equals(currentFile.getAbsolutePath()))
						continue;
				}
				file.delete();
			}
		}
	}

	/**
	 * Runs only on the queue thread. With a message it writes one line such as dateString
	 * 1234-5678 E/Net: timeout, then appends exception.toString() with no prefix or newline. With
	 * only an exception it writes the exception as the first line, then one prefixed line per
	 * stack frame. With neither it returns without writing or flushing.
	 */
	private void error_write(String dateString, int pid, int tid, String tag, String message, Throwable exception) throws IOException
	{
		if (message != null) {
			streamWriter.write(dateString + " " + pid + "-" + tid + " E/" + tag + ": " + message + "\n");
			if (exception != null) {
				streamWriter.write(exception.toString());
			}
		}
		else if (exception != null) {
			streamWriter.write(dateString + " " + pid + "-" + tid + " E/" + tag + ": " + exception + "\n");
			StackTraceElement[] stack = exception.getStackTrace();
			for (int i = 0; i < stack.length; i++) {
				streamWriter.write(dateString + " " + pid + "-" + tid + " E/" + tag + ": " + stack[i] + "\n");
			}
		}
		else {
			return;
		}
		// Flushing after each entry puts the text in the file before the next queued write.
		streamWriter.flush();
	}

	/**
	 * Same layout and null cases as error_write, marked W/.
	 */
	private void warning_write(String dateString, int pid, int tid, String tag, String message, Throwable exception) throws IOException
	{
		if (message != null) {
			streamWriter.write(dateString + " " + pid + "-" + tid + " W/" + tag + ": " + message + "\n");
			if (exception != null) {
				streamWriter.write(exception.toString());
			}
		}
		else if (exception != null) {
			streamWriter.write(dateString + " " + pid + "-" + tid + " W/" + tag + ": " + exception + "\n");
			StackTraceElement[] stack = exception.getStackTrace();
			for (int i = 0; i < stack.length; i++) {
				streamWriter.write(dateString + " " + pid + "-" + tid + " W/" + tag + ": " + stack[i] + "\n");
			}
		}
		else {
			return;
		}
		streamWriter.flush();
	}

	/**
	 * Same layout and null cases as error_write, marked D/.
	 */
	private void debug_write(String dateString, int pid, int tid, String tag, String message, Throwable exception) throws IOException
	{
		if (message != null) {
			streamWriter.write(dateString + " " + pid + "-" + tid + " D/" + tag + ": " + message + "\n");
			if (exception != null) {
				streamWriter.write(exception.toString());
			}
		}
		else if (exception != null) {
			streamWriter.write(dateString + " " + pid + "-" + tid + " D/" + tag + ": " + exception + "\n");
			StackTraceElement[] stack = exception.getStackTrace();
			for (int i = 0; i < stack.length; i++) {
				streamWriter.write(dateString + " " + pid + "-" + tid + " D/" + tag + ": " + stack[i] + "\n");
			}
		}
		else {
			return;
		}
		streamWriter.flush();
	}

	/**
	 * cache path
	 * @param context
	 * @return File cache file
	 */
	private File getCachePath(Context context) {
		// Picks the app-specific external cache when external storage is mounted, otherwise the
		// internal cache; getExternalCacheDir can still return null, and the constructor and
		// delete_logs both check for that.
		String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state)) {
        	return context.getExternalCacheDir();
        }
        else {
        	return context.getCacheDir();
        }
	}

	private int getPID()
	{
		return android.os.Process.myPid();
	}

	private int getTID()
	{
		return android.os.Process.myTid();
	}

	/**
	 * Walks a fresh stack trace past the frames before the first FileLog frame, then past that run
	 * of FileLog frames, and returns the first frame after them, or null if none follow. Anonymous
	 * LogWorker subclasses have their own class names, so their frames do not count as FileLog
	 * frames.
	 */
	private StackTraceElement getCallerStackFrame()
	{
		Throwable t = new Throwable();
		StackTraceElement[] stackTrace = t.getStackTrace();
		int index = 0;

		while (index < stackTrace.length && !stackTrace[index].getClassName().equals(getClass().getName()))
			++index;
		while (index < stackTrace.length && stackTrace[index].getClassName().equals(getClass().getName()))
			++index;
		if (index < stackTrace.length)
			return stackTrace[index];
		else
			return null;
	}
}
