// Stand-in for the host platform's log factory: java.util.logging underneath; the lines are also kept for the stand-in.
package kd.bos.logging;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    /** Every line logged in this run, as "LEVEL message". */
    public static final List<String> LINES = new CopyOnWriteArrayList<>();

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            private void log(Level level, String msg, Throwable t) {
                LINES.add(level + " " + msg + (t == null ? "" : " " + t));
                logger.log(level, msg, t);
            }

            public void info(String msg) {
                log(Level.INFO, msg, null);
            }

            public void warn(String msg, Throwable t) {
                log(Level.WARNING, msg, t);
            }

            public void error(String msg) {
                log(Level.SEVERE, msg, null);
            }

            public void error(Throwable t) {
                log(Level.SEVERE, String.valueOf(t), t);
            }

            public void error(String msg, Throwable t) {
                log(Level.SEVERE, msg, t);
            }
        };
    }
}
