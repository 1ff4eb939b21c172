/*
 * Drives EmbeddedPi's model-and-tool loop with scripted model replies and a Host that answers each
 * tool call with JSON text plus a JPEG image. run() logs the kind of every Host.request in order
 * and derives the model turn number from that log. It then waits up to ten seconds on a future
 * that either result or failure completes. The tests cover a finished phone task, the turn cap on
 * a model that never stops, and the failure codes for a reply with no action, an empty response
 * and a thrown request error.
 */
package com.almetor.sharkagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.almetor.sharkruntime.EmbeddedPi;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class EmbeddedPiTest {
    /**
     * Kinds of Host requests in call order; run() also counts the "model" entries to get the turn
     * number.
     */
    private final List<String> requests = new ArrayList<>();

    private static String message(JSONObject message) throws Exception {
        // A chat-completion response holding a single choice with the given message.
        return new JSONObject().put("choices", new JSONArray().put(new JSONObject().put("message", message))).toString();
    }

    private static String call(String name, JSONObject arguments) throws Exception {
        // An assistant reply carrying one function tool call with id c1. The arguments are sent as
        // a JSON string, not an object.
        return message(new JSONObject().put("role", "assistant").put("tool_calls", new JSONArray().put(new JSONObject()
                .put("id", "c1").put("type", "function").put("function", new JSONObject()
                        .put("name", name).put("arguments", arguments.toString())))));
    }

    /** Runs the loop against a model script and a phone that answers every tool call. */
    private String run(JSONObject options, Function<Integer, String> model) throws Exception {
        requests.clear();
        CompletableFuture<String> end = new CompletableFuture<>();
        new EmbeddedPi(null, new EmbeddedPi.Host() {
            @Override public String request(String kind, String body) throws Exception {
                requests.add(kind);
                if ("tool".equals(kind)) {
                    // Every tool call gets the same content: a text part with ok true and an image
                    // part with data AAAA.
                    return new JSONObject().put("content", new JSONArray()
                            .put(new JSONObject().put("type", "text").put("text", "{\"ok\":true}"))
                            .put(new JSONObject().put("type", "image").put("mimeType", "image/jpeg").put("data", "AAAA"))).toString();
                }
                // The turn count includes the current request: the first model call is turn 1, and
                // after model, tool the next model call is turn 2.
                int turn = (int) requests.stream().filter("model"::equals).count();
                // From turn 2 on, the request must carry a tool-role message and the image as
                // base64 data, showing that the tool result, image included, is sent back to the
                // model.
                if (turn > 1) assertTrue(body.contains("\"role\":\"tool\"") && body.contains("base64,AAAA"));
                return model.apply(turn);
            }
            @Override public void event(String body) { }
            // result and failure complete the same future, so run returns the result JSON or the
            // failure code, whichever comes.
            @Override public void result(String body) { end.complete(body); }
            @Override public void failure(String code) { end.complete(code); }
        }).start(options.toString());
        // The timeout makes a stalled loop fail the test instead of blocking it.
        return end.get(10, TimeUnit.SECONDS);
    }

    private static JSONObject phoneTask() throws Exception {
        // With these flags, a plain text reply that takes no phone action fails with
        // MODEL_DID_NOT_EXECUTE, as failuresCarryTheirCodes shows.
        return new JSONObject().put("prompt", "打开设置").put("phoneTools", true).put("executePhoneTask", true);
    }

    @Test
    public void toolCallsLoopUntilThePhoneTaskCompletes() throws Exception {
        String result = run(phoneTask(), turn -> {
            try {
                // Turn 1 asks for a screenshot and turn 2 ends the task. The result's reply comes
                // from the summary.
                return turn == 1 ? call("android_computer_use", new JSONObject().put("action", "screenshot"))
                        : call("complete_phone_task", new JSONObject().put("status", "completed").put("summary", "已打开"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals("completed", new JSONObject(result).getString("status"));
        assertEquals("已打开", new JSONObject(result).getString("reply"));
        // Only the screenshot reaches the host as a tool request; complete_phone_task ends the
        // loop without one.
        assertEquals(List.of("model", "tool", "model"), requests);
    }

    @Test
    public void aModelThatNeverStopsHitsTheTurnCap() throws Exception {
        // Every turn asks for another screenshot, so the loop ends with MODEL_REQUEST_LIMIT rather
        // than the ten-second timeout.
        String code = run(phoneTask(), turn -> {
            try {
                return call("android_computer_use", new JSONObject().put("action", "screenshot"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals("MODEL_REQUEST_LIMIT", code);
    }

    @Test
    public void failuresCarryTheirCodes() throws Exception {
        assertEquals("MODEL_DID_NOT_EXECUTE", run(phoneTask(), turn -> {
            try {
                return message(new JSONObject().put("role", "assistant").put("content", "好的，已经打开了"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
        // An empty choices array is reported as MODEL_INVALID_RESPONSE.
        assertEquals("MODEL_INVALID_RESPONSE", run(new JSONObject().put("prompt", "你好"), turn -> "{\"choices\":[]}"));
        // The message of an exception thrown by Host.request becomes the failure code unchanged.
        assertEquals("MODEL_HTTP_401", run(new JSONObject().put("prompt", "你好"), turn -> {
            throw new IllegalStateException("MODEL_HTTP_401");
        }));
    }
}
