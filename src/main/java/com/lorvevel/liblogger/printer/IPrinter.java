package com.lorvevel.liblogger.printer;

import com.lorvevel.liblogger.LogInfo;

import java.util.HashMap;

/**
 * A log output that LorvevelLogger's print thread hands each entry to.
 */
public interface IPrinter {
    void print(LogInfo logInfo);

    void destroy();

    String getPrinterName();

    boolean init(HashMap<String, String> extInfo);

    boolean init(String folderPath, HashMap<String, String> extInfo);
}
