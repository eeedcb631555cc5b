/*
 * Declares levelled, raw and debug logging, where turnOnDebug enables the debug methods.
 */
package com.aliyun.emr.log;

import java.util.function.Supplier;

public interface Logger {
  void info(String msg);

  void infoRaw(String msg);

  void infoRawInLine(String msg);

  void info(String msg, Exception ex);

  void warning(String msg);

  void turnOnDebug();

  void debug(Supplier<String> msg);

  void debug(String msg);
}
