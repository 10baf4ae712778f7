package tenx.common.utils;

import java.util.HashMap;
import java.util.Map;

public class CommandLineParser {
    private final Map<String, String> _args = new HashMap<>();
    private final boolean _noArguments;

    /**
     * Reads "-key value" pairs. A token that starts with '-' is a key (without the '-'); the next
     * token is its value unless it is a key itself or missing, then the value is empty.
     */
    public CommandLineParser(String[] args) {
        _noArguments = args.length == 0;
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("-")) {
                boolean hasValue = i + 1 < args.length && !args[i + 1].startsWith("-");
                _args.put(args[i].substring(1), hasValue ? args[++i] : "");
            }
        }
    }

    public boolean containsKey(String key) {
        return _args.containsKey(key);
    }

    public String getValue(String key) {
        return _args.get(key);
    }

    public boolean noArguments() {
        return _noArguments;
    }
}
