/*
 * Plain JUnit checks of the rules around a task. They cover TaskDeadline capping request time,
 * TaskApproval waiting on one id and XProbeGate admitting one task. They also cover XContinuation
 * turning a go-ahead into a post of the latest draft, WechatOperationGuard, and XPostErrors
 * keeping raw exception text out of messages.
 */
package com.almetor.sharkagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

public class TaskRulesTest {
    @Test
    public void deadlineCapsEveryRequestByWhatIsLeft() {
        // The figures fit an end at 301_000, 300 seconds after the start at 1_000. At 281_000 only
        // 20_000 remain, so a 120_000 request is cut to 20_000. At 300_900 the 100 left are too
        // few to start, and past the end remaining stays 0 rather than going negative.
        TaskDeadline deadline = new TaskDeadline(1_000);
        assertEquals(120_000, deadline.requestTimeout(120_000, 1_000));
        assertEquals(20_000, deadline.requestTimeout(120_000, 281_000));
        assertTrue(deadline.canStartRequest(281_000));
        assertFalse(deadline.canStartRequest(300_900));
        assertEquals(0, deadline.remaining(400_000));
        assertTrue(deadline.callbackTimeout(60_000, 301_000) <= 0);
    }

    @Test
    public void approvalCountsOnlyItsOwnIdAndEndsOnCancel() throws Exception {
        TaskApproval approval = new TaskApproval();
        CountDownLatch asked = new CountDownLatch(1);
        // The worker blocks in awaitOutcome; the latch is released from the callback it is handed,
        // so the approvals below come only once the wait has begun.
        CompletableFuture<TaskApproval.Outcome> outcome = CompletableFuture.supplyAsync(() -> {
            try {
                return approval.awaitOutcome("a", 10_000, asked::countDown);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        assertTrue(asked.await(5, TimeUnit.SECONDS));
        // An approval for another id must leave the waiter blocked; the 100 ms sleep gives it time
        // to return wrongly before isDone is checked.
        approval.approve("b");
        Thread.sleep(100);
        assertFalse(outcome.isDone());
        approval.approve("a");
        assertEquals(TaskApproval.Outcome.APPROVED, outcome.get(5, TimeUnit.SECONDS));

        assertEquals(TaskApproval.Outcome.TIMED_OUT, approval.awaitOutcome("c", 50, () -> { }));
        approval.cancel();
        assertFalse(approval.await("d", 10_000, () -> { }));
    }

    @Test
    public void probeGateAdmitsOneTaskAndReadersOnlyInsideIt() {
        // The gate's state is static. Readers are refused outside a task, and a second task or
        // reader inside one is refused. endTask in finally frees the gate, so a failed assertion
        // cannot lock later beginTask calls.
        assertFalse(XProbeGate.beginReader());
        assertTrue(XProbeGate.beginTask());
        try {
            assertFalse(XProbeGate.beginTask());
            assertTrue(XProbeGate.beginReader());
            assertFalse(XProbeGate.beginReader());
            XProbeGate.endReader();
        } finally {
            XProbeGate.endTask();
        }
        assertTrue(XProbeGate.beginTask());
        XProbeGate.endTask();
    }

    @Test
    public void goAheadPostsTheNewestDraftToX() {
        String history = "[{\"role\":\"user\",\"content\":\"帮我写一条推文\"},"
                + "{\"role\":\"assistant\",\"content\":\"今天的海风很温柔。\"}]";
        // A go-ahead becomes a post request whose explicit body is the last assistant draft; a
        // plain message, and one naming its own body, pass unchanged.
        String resolved = XContinuation.resolve("发到X吧", history);
        assertTrue(XPostFlow.matches(resolved));
        assertEquals("今天的海风很温柔。", XPostFlow.explicitBody(resolved));
        assertEquals("帮我写一条推文", XContinuation.resolve("帮我写一条推文", history));
        String explicit = "发到X，正文：别的话";
        assertEquals(explicit, XContinuation.resolve(explicit, history));
        String longDraft = "[{\"role\":\"assistant\",\"content\":\"" + "浪".repeat(281) + "\"}]";
        assertEquals("发到X吧", XContinuation.resolve("发到X吧", longDraft));
        String status = "[{\"role\":\"assistant\",\"content\":\"已提交，结果待核对，请在 X 查看，勿重复发布。\"}]";
        assertEquals("发到X吧", XContinuation.resolve("发到X吧", status));
    }

    @Test
    public void wechatGuardSkipsNegationQuotesAndQuestions() {
        assertTrue(WechatOperationGuard.matches("帮我用微信给张三发消息"));
        assertTrue(WechatOperationGuard.matches("打开微信，转账给妈妈"));
        assertFalse(WechatOperationGuard.matches("不要用微信发消息"));
        assertFalse(WechatOperationGuard.matches("把“微信转账给我”翻译成英文"));
        assertFalse(WechatOperationGuard.matches("怎么用微信转账"));
        assertFalse(WechatOperationGuard.matches("帮我发消息给张三"));
    }

    @Test
    public void diagnosticsMapFailuresWithoutRawText() {
        assertEquals(XPostDiagnostic.Code.HOME,
                XPostDiagnostic.exception(new XPostDiagnostic.Failure(XPostDiagnostic.Code.HOME)));
        // reason maps a timeout to TIMEOUT and an IOException to LOCAL_GUARD; safe drops the raw
        // socket text yet keeps this IllegalStateException message as it is.
        assertEquals(XPostDiagnostic.Code.TIMEOUT, XPostErrors.reason(new TimeoutException()));
        assertEquals(XPostDiagnostic.Code.LOCAL_GUARD, XPostErrors.reason(new IOException("socket")));
        String safe = XPostErrors.safe(new IOException("socket closed at 10.0.0.1"));
        assertFalse(safe.contains("socket"));
        assertEquals("检测到已有草稿，请手动处理", XPostErrors.safe(new IllegalStateException("检测到已有草稿，请手动处理")));
        assertFalse(new XPostDiagnostic(XPostDiagnostic.Code.COMPOSER, "composer=1").line().isEmpty());
    }
}
