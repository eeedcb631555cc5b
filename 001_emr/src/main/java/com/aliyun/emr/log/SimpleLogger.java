/*
 * Writes log lines to standard error, each stamped with the current time, a padded level tag and
 * the owning class's name, while the raw methods print the message alone. Debug output depends on
 * one static flag that every instance shares.
 */
package com.aliyun.emr.log;

import com.aliyun.emr.utils.DateUtil;

import java.util.function.Supplier;

public class SimpleLogger implements Logger {

  /**
   * Static, so calling turnOnDebug on any instance enables debug output for all loggers.
   */
  private static boolean DEBUG_MODE = false;

  private String prefix = "";

  public SimpleLogger(Class clazz) {
    // Left-justified in 22 columns, so a class named Foo gives "[Foo" followed by 19 spaces and
    // "]"; longer names are not cut.
    prefix = String.format("[%-22s]", clazz.getSimpleName());
  }

  @Override
  public void turnOnDebug() {
    DEBUG_MODE = true;
  }

  @Override
  public void info(String msg) {
    System.err.println(">>> [" +
        DateUtil.formatDate(System.currentTimeMillis()) +
        "][INFO   ]" + prefix + ": " + msg);
  }

  @Override
  public void info(String msg, Exception ex) {
    info(msg);
    if (ex != null) {
      ex.printStackTrace(System.err);
    }
  }

  @Override
  public void warning(String msg) {
    System.err.println(">>> [" +
        DateUtil.formatDate(System.currentTimeMillis()) +
        "][WARN   ]" + prefix + ": " + msg);
  }

  @Override
  public void debug(Supplier<String> msg) {
    // The supplier is invoked only when debug is on, so the message is not built otherwise.
    if (DEBUG_MODE) {
      System.err.println(">>> [" +
          DateUtil.formatDate(System.currentTimeMillis()) +
          "][DEBUG]" + prefix + ": " + msg.get());
    }
  }

  @Override
  public void debug(String msg) {
    if (DEBUG_MODE) {
      System.err.println(">>> [" +
          DateUtil.formatDate(System.currentTimeMillis()) +
          "][DEBUG]" + prefix + ": " + msg);
    }
  }

  @Override
  public void infoRaw(String msg) {
    System.err.println(msg);
  }

  @Override
  public void infoRawInLine(String msg) {
    // No newline is printed, so the next output continues on the same line.
    System.err.print(msg);
  }
}
