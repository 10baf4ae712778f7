package tenx.common.utils.logs;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

// The data of a breadcrumb; prints as a JSON object.
public class BcData {
    private final ObjectNode _data = JsonNodeFactory.instance.objectNode();

    public BcData(String appName) {
    }

    public void putString(String key, String value) {
        _data.put(key, value);
    }

    @Override
    public String toString() {
        return _data.toString();
    }
}
