/*
 * Keeps one shared logger that writes each accepted message to Android logcat at once and, while
 * any printer is registered, also queues it for a background PrintThread. That thread drains the
 * queue and hands every entry to every registered IPrinter. addPrinter starts the thread when the
 * first printer arrives, and removePrinter or destroy stop it once the list is empty. mFlowLock
 * serializes printer registration and removal, while mPrinterList's own lock is shared with the
 * print thread so the list never changes mid-dispatch.
 */
package com.lorvevel.liblogger;

import android.os.SystemClock;
import android.util.Log;

import com.lorvevel.liblogger.printer.IPrinter;
import com.lorvevel.libutils.Converter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LorvevelLogger {
	static final String TAG = "LorvevelLogger";

	/**
	 * Created eagerly at class load; getInstance always returns this same instance.
	 */
	private static LorvevelLogger gSingletonInstance = new LorvevelLogger();
	/**
	 * Both fields are volatile because the print thread rereads them on every loop to decide
	 * whether to keep running.
	 */
	private volatile PrintThread mPrintThread;
	private volatile boolean mIsRunning = false;

	public static final int LOG_LEVEL_V = 1;
	public static final int LOG_LEVEL_D = 2;
	public static final int LOG_LEVEL_I = 3;
	public static final int LOG_LEVEL_W = 4;
	public static final int LOG_LEVEL_E = 5;
	public static final int LOG_OFF = 6;

	/**
	 * A message passes only when its level is at least this value, so the default lets through
	 * errors alone. For example, with D (2) set, V fails (1 >= 2 is false) and D passes. LOG_OFF
	 * (6) is above every level and blocks all leveled calls, though raw entries are still queued.
	 */
	private int mLogLevel = LOG_LEVEL_E;

	private ArrayList<IPrinter> mPrinterList = new ArrayList<IPrinter>();

	private ConcurrentLinkedQueue<LogInfo> mLogQueue = new ConcurrentLinkedQueue<LogInfo>();

	private boolean mIsNewFormat = true;

	/**
	 * Held by addPrinter, removePrinter and destroy so that registration, draining and thread
	 * start/stop never interleave.
	 */
	private Object mFlowLock = new Object();   

    LorvevelLogger() {
    };

    public static LorvevelLogger getInstance() {
        return gSingletonInstance;
    }

	public final void switchTextLogFormat(boolean formatEnable) {
		mIsNewFormat = formatEnable;
	}

	public final void addPrinter(IPrinter printer) {

		String printerName;

		printerName = printer.getPrinterName();

		synchronized (mFlowLock) {
	    	boolean printerExisted = false;

			// A second printer with the same name is only logged and never added, so names act as
			// unique keys.
			for (IPrinter printerEntity: mPrinterList) {
				// Names are compared by value, as removePrinter matches them.
				if (Objects.equals(printerEntity.getPrinterName(), printerName)) {
					printerExisted = true;
					break;
				}
			}

			if (printerExisted) {
				Log.d(TAG, "addPrinter: " + printerName + " is existed");
			} else {
				synchronized (mPrinterList) {
					// The thread starts before the first printer is added; startThread also
					// empties the queue.
					if (mPrinterList.isEmpty()) {
						startThread();
					}

					mPrinterList.add(printer);
				}
			}
		}
	}

	public final void removePrinter(String printerName) {
		
		synchronized (mFlowLock) {
			IPrinter printerInstance = null;
			final int LORVEVEL_LOGGER_DESTROY_TIMEOUT = 100;
			int safeCnt = 0;

			for (IPrinter printerEntity: mPrinterList) {
				if (printerEntity.getPrinterName().equals(printerName)) {
					printerInstance = printerEntity;
					break;
				}
			}

			if (printerInstance != null) {
				
				// give the print thread a short time to drain pending logs
				while (!mLogQueue.isEmpty()) {
					try {
						Thread.sleep(10);
					} catch (Exception e) {
						e(e);
					}

					safeCnt++;

					if (safeCnt > LORVEVEL_LOGGER_DESTROY_TIMEOUT / 10) {
						break;
					}
				} 

				// Holding the list lock means the print thread is not inside a print call while
				// this printer is destroyed and dropped.
				synchronized (mPrinterList) {
					printerInstance.destroy();
					mPrinterList.remove(printerInstance);
					Log.d(TAG, "removePrinter: " + printerName);

					// Removing the last printer ends the print thread; the next addPrinter starts
					// a new one.
					if (mPrinterList.isEmpty()) {
						stopThread();
					}
				}

			}
		}
	}

	final void destroy() {
		synchronized (mFlowLock) {			
			// Iterates a copy so removing from mPrinterList inside the loop does not break the
			// iteration.
			for (IPrinter printerEntity: new ArrayList<IPrinter>(mPrinterList)) {

					final int LORVEVEL_LOGGER_DESTROY_TIMEOUT = 100;
					int safeCnt = 0;

					while (!mLogQueue.isEmpty()) {
						SystemClock.sleep(10);
						safeCnt++;

						if (safeCnt > LORVEVEL_LOGGER_DESTROY_TIMEOUT / 10) {
							break;
						}
					}

					synchronized (mPrinterList) {
						printerEntity.destroy();
						mPrinterList.remove(printerEntity);
					}
			}
		}
		// Runs after the printers are gone, so any entries left undrained are discarded and the
		// thread is told to stop.
		clearLog();
		stopThread();
	}

	public final void clearLog() {
		mLogQueue.clear();
	}

	public final void setLogLevel(int level) {
		mLogLevel = level;
	}

	public final void v(String tag, String content) {
		if (LOG_LEVEL_V >= mLogLevel) {
			 Log.v(tag, content);
			 addLogToQueue(LOG_LEVEL_V, tag, content);
		}
	}

    public final void v(String tag, byte[] content) {
        if (LOG_LEVEL_V >= mLogLevel) {
            // The bytes become a hex string via Converter and then go through the String overload,
            // which checks the level again.
            v(tag, Converter.byte2HexStr(content));
        }
    }

	public final void d(String tag, String content) {
		if (LOG_LEVEL_D >= mLogLevel) {
			 // Debug lines are prefixed with the calling thread's id in both logcat and the queue.
			 Log.d(tag, TID() + content);
			 addLogToQueue(LOG_LEVEL_D, tag, TID() + content);
		}
	}

	private final String TID() {
		return "thread_id = " + android.os.Process.myTid() + ", ";
	}

	public final void d(String tag, byte[] content) {
		if (LOG_LEVEL_D >= mLogLevel) {
			d(tag, Converter.byte2HexStr(content));
		}
	}

	public final void i(String tag, String content) {
		if (LOG_LEVEL_I >= mLogLevel) {
			 Log.i(tag, content);
			 addLogToQueue(LOG_LEVEL_I, tag, content);
		}
	}

    public final void i(String tag, byte[] content) {
        if (LOG_LEVEL_I >= mLogLevel) {
            i(tag, Converter.byte2HexStr(content));
        }
    }

	public final void w(String tag, String content) {
		if (LOG_LEVEL_W >= mLogLevel) {
			 Log.w(tag, content);
			 addLogToQueue(LOG_LEVEL_W, tag, content);
		}
	}

    public final void w(String tag, byte[] content) {
        if (LOG_LEVEL_W >= mLogLevel) {
            w(tag, Converter.byte2HexStr(content));
        }
    }

	public final void e(String tag, String content) {
		if (LOG_LEVEL_E >= mLogLevel) {
			 Log.e(tag, content);
			 addLogToQueue(LOG_LEVEL_E, tag, content);
		}
	}

    public final void e(String tag, byte[] content) {
        if (LOG_LEVEL_E >= mLogLevel) {
			e(tag, Converter.byte2HexStr(content));
        }
    }

	public final void e(Exception ex) {
		if (LOG_LEVEL_E >= mLogLevel) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			e("Lorvevel-Exception", sw.toString());
		}
	}

	/**
	 * Raw entries skip the level check and logcat, and only reach printers.
	 */
	public final void raw(String tag, String type, String raw) {
		addLogToQueue(tag, type, raw);
	}

	public final void raw(String tag, String type, byte[] raw) {
		addLogToQueue(tag, type, raw);
	}

	final void startThread() {

		try {
			if (null != mPrintThread) {
				// Signals any previous thread to stop and waits up to 1 s for it; one that is still
				// running stops once it sees it has been replaced.
				mIsRunning = false;

				mPrintThread.join(1000);
			}

			// Drops anything still queued from an earlier thread before the new one starts.
			clearLog();
			mIsRunning = true;
			mPrintThread = new PrintThread();
			mPrintThread.start();

		} catch (Exception ex) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			Log.e("Lorvevel-Exception", sw.toString());
		}
	}

	final void stopThread() {
		mIsRunning = false;
	}

	public final void addLogToQueue(int logLevel, String tag, String content) {
		// With no printers registered, entries are dropped; the caller has already written to
		// logcat.
		if (mPrinterList.isEmpty()) {
			return;
		}

		// The flag chooses which LogInfo constructor builds the entry.
		if (mIsNewFormat) {
			mLogQueue.add(new LogInfo(logLevel, tag, content, mIsNewFormat));
		} else {
			mLogQueue.add(new LogInfo(logLevel, tag, content));
		}
	}

	public final void addLogToQueue(String tag, String type, String raw) {
		if (mPrinterList.isEmpty()) {
			return;
		}

		mLogQueue.add(new LogInfo(tag, type, raw));
	}

	public final void addLogToQueue(String tag, String type, byte[] raw) {
		if (mPrinterList.isEmpty()) {
			return;
		}

		mLogQueue.add(new LogInfo(tag, type, raw));
	}

    class PrintThread extends Thread {
        @Override
        public final void run() {
            // Exits when stopped or when startThread has installed a newer thread.
            while (mIsRunning && mPrintThread == this) {
            	if (mLogQueue.isEmpty()) {
					try { 
						// Polls every 1 ms while the queue is idle.
						Thread.sleep(1);
					} catch (Exception e) {
						e(e);
					}
            	} else {

	            	while(mIsRunning && mPrintThread == this && !mLogQueue.isEmpty()) {
	            		LogInfo logInfo = mLogQueue.poll();
						
						if (logInfo == null) {
							continue;
						}
						
						// Each entry goes to every printer in registration order under the list
						// lock, so a slow printer also delays addPrinter and removePrinter.
						synchronized (mPrinterList) {
							for (IPrinter printer : mPrinterList) {
								printer.print(logInfo);
							}
						}
	            	}
           		}
            }
        }
    }
}
