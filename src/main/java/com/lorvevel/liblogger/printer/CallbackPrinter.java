/*
 * Forwards text log entries to a caller-supplied callback as "tag:text" lines ending in a newline.
 * Binary and structured entries are ignored, destroy has nothing to release, and both init
 * overloads succeed without doing anything.
 */
package com.lorvevel.liblogger.printer;

import com.lorvevel.liblogger.LogInfo;

import java.util.HashMap;

public class CallbackPrinter implements IPrinter {
    static final String TAG = "CallbackPrinter";
    private ILogCallback mLogCallback;

    public interface ILogCallback {
        void outputLog(String log) ;
    }

    public CallbackPrinter(ILogCallback callback) {
        mLogCallback = callback;
    }

	public final void print(LogInfo logInfo) {
		
		// Only TEXT entries reach the callback; BINARY, STRUCTED_LOG and any other type are
		// silently dropped.
		switch(logInfo.getLogType()) {
			case TEXT:
				String line = logInfo.getTag() + ":" + logInfo.getText() + "\n";
				mLogCallback.outputLog(line);
				break;
			case BINARY:
			case STRUCTED_LOG:
			default:
				break;
		}
	}

	public void destroy() {

	}

	/**
	 * Fixed name, so LorvevelLogger accepts only one CallbackPrinter at a time.
	 */
	public final String getPrinterName() {
		return TAG;
	}

    public final boolean init(HashMap<String, String> extInfo) {
    	return true;
    }

    public final boolean init(String folderPath, HashMap<String, String> extInfo) {
		return true;
	}
}
