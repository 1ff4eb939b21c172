/*
 * Receives the broadcast that Termux sends through the PendingIntent built in runCommand and
 * passes the request id and the stdout, stderr and exit code from the "result" bundle to deliver.
 * A missing exit code becomes -1, which deliver treats as failure.
 */
package com.almetor.sharkagent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/** Correlates Termux's one-shot command result with the originating UI request. */
public final class TermuxResultReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    String requestId = intent.getStringExtra(TermuxAgentClient.EXTRA_REQUEST_ID);
    Bundle result = intent.getBundleExtra("result");
    // Without an id or a bundle, nothing is delivered and the request's timeout reports the error.
    if (requestId == null || result == null) {
      return;
    }
    TermuxAgentClient.deliver(
        context,
        requestId,
        result.getString("stdout", ""),
        result.getString("stderr", ""),
        result.getInt("exitCode", -1));
  }
}
