/*
 * Splits a workflow message into QueueJson objects, one for each element of its queues array, kept
 * in array order.
 */
package tenx.nprep.core.json;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

// A workflow: {"queues": [ <queue>, <queue> ]}.
public class WorkflowJson {
    private final List<QueueJson> _queues = new ArrayList<>();

    public WorkflowJson(String message, String appName) throws JsonProcessingException {
        // Each element is serialized again and reparsed by QueueJson; a message without queues
        // makes get return null and the loop throw.
        for (JsonNode queue : new ObjectMapper().readTree(message).get("queues")) {
            _queues.add(new QueueJson(queue.toString(), appName));
        }
    }

    public List<QueueJson> getQueues() {
        return _queues;
    }
}
