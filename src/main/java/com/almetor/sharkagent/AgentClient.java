package com.almetor.sharkagent;

/**
 * onProgress has an empty default, so callers need only handle onReply and onError.
 */
interface AgentClient {
  interface Callback {
    default void onProgress(String message) {}
    void onReply(String reply);
    void onError(String message);
  }
  void turn(String conversationId, String model, String userMessage, String systemPrompt, int maxSteps, Callback callback);
}
