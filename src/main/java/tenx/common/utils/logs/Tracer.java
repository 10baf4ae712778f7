/*
 * Logging helpers built on static state: setContext points log4j2 at an XML file, putLogger
 * registers loggers by name, and putputBreadCrumbLogger sets the single breadcrumb logger and
 * marker that every Tracer instance writes through. bcInfo needs that call first.
 */
package tenx.common.utils.logs;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class Tracer {
    /**
     * Keyed by logger name, so putting a second logger with the same name replaces the first.
     */
    private static final Map<String, Logger> _loggers = new HashMap<>();
    private static Logger _bcLogger;
    private static Marker _bcMarker;
    private final String _appName;

    public Tracer(String appName, String className) {
        _appName = appName;
    }

    // Reconfigures log4j2 from the given XML file.
    public static void setContext(String pathToLog4jXml) {
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        // Setting a new configuration location makes log4j2 reload its configuration from that
        // file.
        context.setConfigLocation(new File(pathToLog4jXml).toURI());
    }

    public static void putLogger(Logger logger) {
        _loggers.put(logger.getName(), logger);
    }

    public static void putputBreadCrumbLogger(String loggerName, String markerName) {
        _bcLogger = LoggerFactory.getLogger(loggerName);
        _bcMarker = MarkerFactory.getMarker(markerName);
    }

    // One breadcrumb line: app, instance id, class, event and the data as JSON.
    public void bcInfo(String instanceId, String className, String event, BcData data) {
        // Five placeholders are filled in order; data prints through BcData.toString as JSON.
        // _bcLogger stays null until putputBreadCrumbLogger runs.
        _bcLogger.info(_bcMarker, "{} {} {} {} {}", _appName, instanceId, className, event, data);
    }
}
