/*
 * Stand-in of the platform's log factory: logs go to java.util.logging, one logger per class.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> cls) {
        return new JulLog(Logger.getLogger(cls.getName()));
    }

    private static final class JulLog implements Log {

        private final Logger logger;

        private JulLog(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void info(String msg) {
            log(Level.INFO, msg);
        }

        @Override
        public void info(String format, Object arg) {
            log(Level.INFO, format, arg);
        }

        @Override
        public void warn(String format, Object arg) {
            log(Level.WARNING, format, arg);
        }

        @Override
        public void warn(String msg, Throwable t) {
            log(Level.WARNING, msg, t);
        }

        @Override
        public void error(String msg) {
            log(Level.SEVERE, msg);
        }

        @Override
        public void error(String msg, Throwable t) {
            log(Level.SEVERE, msg, t);
        }

        @Override
        public void error(String format, Object... args) {
            log(Level.SEVERE, format, args);
        }

        private void log(Level level, String format, Object... args) {
            if (!logger.isLoggable(level)) {
                return;
            }
            Throwable thrown = args.length > 0 && args[args.length - 1] instanceof Throwable
                    ? (Throwable) args[args.length - 1] : null;
            StringBuilder sb = new StringBuilder();
            int from = 0;
            int next = 0;
            for (int at = format.indexOf("{}"); at >= 0 && next < args.length; at = format.indexOf("{}", from)) {
                sb.append(format, from, at).append(args[next++]);
                from = at + 2;
            }
            sb.append(format.substring(from));
            if (thrown != null) {
                logger.log(level, sb.toString(), thrown);
            } else {
                logger.log(level, sb.toString());
            }
        }
    }
}
