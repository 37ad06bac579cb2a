// Stand-in for the server's catalogued log message: log() writes it through java.util.logging.
package weblogic.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Loggable {
  private final String loggerName;
  private final Level level;
  private final String message;

  public Loggable(String loggerName, Level level, String message) {
    this.loggerName = loggerName;
    this.level = level;
    this.message = message;
  }

  public String getMessage() {
    return message;
  }

  public void log() {
    Logger.getLogger(loggerName).log(level, message);
  }
}
