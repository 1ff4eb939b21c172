/*
 * Returns a copy of the arguments in which a -lc shell script is prefixed with an export of
 * SHARK_REQUEST_ID and a SharkTrace log line. Any other argument shape, or an id that fails
 * validId, is returned unchanged.
 */
package com.almetor.sharkagent;

/** Builds Termux command arguments whose child process inherits one request identity. */
final class TermuxTraceArguments {
  private TermuxTraceArguments() {}

  static String[] inject(String[] original, String requestId) {
    String[] arguments = original.clone();
    if (arguments.length < 2 || !"-lc".equals(arguments[0]) || !AgentTraceEvent.validId(requestId)) {
      return arguments;
    }
    arguments[1] = "export SHARK_REQUEST_ID='" + requestId + "'; "
        + "/system/bin/log -t SharkTrace 'COMMAND_STARTED request_id=" + requestId + "'; "
        + arguments[1];
    return arguments;
  }
}
