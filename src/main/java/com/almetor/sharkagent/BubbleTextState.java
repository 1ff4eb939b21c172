/*
 * Builds the two-line bubble text for a task phase; while the task is thinking, the wording
 * changes with elapsed time.
 */
package com.almetor.sharkagent;

final class BubbleTextState {
  static StepTicker.Lines lines(SharkTaskAnimation.Phase phase, long elapsedMs,
                                StepTicker.Lines action, int step,
                                boolean actionVisible) {
    String code = action == null ? "" : action.code;
    switch (phase) {
      // Covers thinking and any phase not listed. Negative time counts as zero. With an action,
      // odd 1.2-second windows show the last step. Otherwise the stage changes at 4 s and again
      // after 10 s, and one to three dots cycle every 400 ms. At 5000 ms, 5000/1200 = 4 is even,
      // so the planning stage shows with (5000/400)%3+1 = 1 dot.
      default: {
        long elapsed = Math.max(0, elapsedMs);
        if (!actionVisible) {
          return new StepTicker.Lines("Shark 思考中…", code);
        }
        if (action != null && (elapsed / 1200L) % 2 == 1) {
          return new StepTicker.Lines("第 " + step + " 步 · 刚才:" + action.chinese, code);
        }
        String stage = elapsed < 4_000 ? "在想怎么做"
            : elapsed <= 10_000 ? "在规划下一步" : "还在想，马上好";
        int dots = (int) ((elapsed / 400L) % 3) + 1;
        return new StepTicker.Lines("Shark 思考中 · " + stage + "···".substring(0, dots), code);
      }
      case EXECUTING:
        return action != null ? action : StepTicker.thinking();
      case SUCCESS:
        return new StepTicker.Lines(step > 0 ? "完成 · 共 " + step + " 步" : "完成", code);
      case FAILED:
        return new StepTicker.Lines("没成功 · 点我看看原因", code);
      case CANCELLED:
        return new StepTicker.Lines("已停止", code);
      case UNKNOWN:
        return new StepTicker.Lines("待你核对结果", "");
    }
  }
}
