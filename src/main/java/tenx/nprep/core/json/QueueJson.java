/*
 * Parses a queue message once into a Jackson tree and serves its fields from that tree.
 */
package tenx.nprep.core.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

// A queue: {"instanceId": "...", "cron": "..."}; any other fields travel whole in asText().
public class QueueJson {
    private final JsonNode _json;

    public QueueJson(String message, String appName) throws JsonProcessingException {
        _json = new ObjectMapper().readTree(message);
    }

    public String getInstanceId() {
        // A missing field makes get return null and this line throw NullPointerException; getCron
        // behaves the same way.
        return _json.get("instanceId").asText();
    }

    public String getCron() {
        return _json.get("cron").asText();
    }

    public String asText() {
        // toString writes compact JSON, so whitespace from the original message is not kept.
        return _json.toString();
    }
}
