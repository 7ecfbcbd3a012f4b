/*
 * Holds one log message with a severity level and its creation time, and renders all three as a
 * single line in toString.
 */
package de.renvofen.dms.compiler.beans;

import java.io.Serializable;
import java.util.Date;

public class LogEntry implements Serializable {
  public static final int INFO = 0;
  public static final int WARN = 1;
  public static final int ERROR = 2;

  private static final long serialVersionUID = -4577953062484557988L;

  /**
   * Set when the object is built, so it records the creation time unless setDate replaces it.
   */
  private Date date = new Date();
  private int level;
  private String log;

  public LogEntry(int level, String log) {
    this.level = level;
    this.log = log;
  }

  public Date getDate() {
    return date;
  }

  public int getLevel() {
    return level;
  }

  public String getLog() {
    return log;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public void setLevel(int level) {
    this.level = level;
  }

  public void setLog(String log) {
    this.log = log;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();

    sb.append("LogEntry: ");
    // If setDate stored null, this line throws NullPointerException.
    sb.append(date.toString());
    sb.append(", ");
    sb.append("level:");
    switch (level) {
    case INFO: {
      sb.append("INFO");
      break;
    }

    case WARN: {
      sb.append("WARN");
      break;
    }

    case ERROR: {
      sb.append("ERROR");
      break;
    }

    // Any level other than 0, 1 or 2 is shown as UNKNOWN; for example, level 7 prints
    // "level:UNKNOWN".
    default: {
      sb.append("UNKNOWN");
      break;
    }
    }
    sb.append(", ");
    sb.append(log);

    return sb.toString();
  }

}
