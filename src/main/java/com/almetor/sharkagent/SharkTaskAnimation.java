/*
 * Maps agent state to an animation phase and turns a phase plus elapsed time into one sprite-sheet
 * cell and how long that cell stays on screen. resolveOutcome and OutcomeState lay short-lived
 * result phases over the live state, and frameAt loops over a per-phase list of column durations.
 * Time comes in through Clock, so outcome expiry is measured against whatever millisecond source
 * the caller supplies.
 */
package com.almetor.sharkagent;

final class SharkTaskAnimation {
    enum Phase { IDLE, EXECUTING, WAITING, CONFIRMATION, SUCCESS, FAILED, CANCELLED, UNKNOWN, PAUSED }

    static final class Frame {
        final int row, column, delayMs;

        Frame(int row, int column, int delayMs) {
            this.row = row;
            this.column = column;
            this.delayMs = delayMs;
        }
    }

    interface Clock {
        long nowMs();
    }

    static final long OUTCOME_DURATION_MS = 4000L;

    /**
     * Each array lists per-column display times in milliseconds for one row; its length is the
     * number of columns played and its sum is the loop length, so IDLE loops every
     * 280+110+110+140+140+320 = 1100 ms.
     */
    private static final int[] IDLE = {280, 110, 110, 140, 140, 320};
    private static final int[] WORK = {120, 120, 120, 120, 120, 220};
    private static final int[] WAIT = {150, 150, 150, 150, 150, 260};
    private static final int[] REVIEW = {150, 150, 150, 150, 150, 280};
    private static final int[] SUCCESS = {140, 140, 140, 280};
    private static final int[] FAILED = {140, 140, 140, 140, 140, 140, 140, 240};
    private static final int[] PAUSE = {400, 400, 400, 400, 400, 400};

    private SharkTaskAnimation() {}

    /**
     * Priority: confirmation while active beats pause, pause beats active work, and a pending
     * outcome shows only when nothing is active or paused, falling back to IDLE when none is
     * pending.
     */
    static Phase resolveOutcome(boolean active, boolean confirmation, boolean waiting,
                                boolean paused, Phase pending) {
        if (active && confirmation) return Phase.CONFIRMATION;
        if (paused) return Phase.PAUSED;
        if (active) return waiting ? Phase.WAITING : Phase.EXECUTING;
        return pending == null ? Phase.IDLE : pending;
    }

    /**
     * Unlike resolveOutcome this ignores pause and outcomes, and an inactive state yields IDLE
     * even when confirmation is set.
     */
    static Phase resolve(boolean active, boolean confirmation, boolean waiting) {
        if (!active) return Phase.IDLE;
        if (confirmation) return Phase.CONFIRMATION;
        return waiting ? Phase.WAITING : Phase.EXECUTING;
    }

    static final class OutcomeState {
        private final Clock clock;
        private Phase pending;
        private long receivedAt;

        OutcomeState(Clock clock) {
            this.clock = clock;
        }

        /**
         * Only the four result phases are accepted, and each call restarts the expiry window from
         * the clock's current time.
         */
        void set(Phase result) {
            if (result != Phase.SUCCESS && result != Phase.FAILED
                    && result != Phase.CANCELLED && result != Phase.UNKNOWN) {
                throw new IllegalArgumentException("Not an outcome");
            }
            pending = result;
            receivedAt = clock.nowMs();
        }

        void clear() { pending = null; }

        /**
         * Example: SUCCESS set at 10000 ms still shows at 13999 ms but is cleared at 14000 ms,
         * after which the live flags decide the phase.
         */
        Phase resolve(boolean active, boolean confirmation, boolean waiting, boolean paused) {
            // An UNKNOWN outcome stays until cleared; the others expire after OUTCOME_DURATION_MS.
            if (pending != Phase.UNKNOWN
                    && clock.nowMs() - receivedAt >= OUTCOME_DURATION_MS) clear();
            return resolveOutcome(active, confirmation, waiting, paused, pending);
        }
    }

    /**
     * Example: IDLE at 1500 ms elapsed gives remainder 1500 % 1100 = 400, which passes column 0
     * (280) and column 1 (110) and lands in column 2 with 100 ms left, so Frame(0, 2, 100).
     * Reduced motion returns a static first cell with delay 0.
     */
    static Frame frameAt(Phase phase, long elapsedMs, boolean reducedMotion) {
        if (reducedMotion) return new Frame(0, 0, 0);
        int row;
        int[] timings;
        switch (phase) {
            case IDLE: row = 0; timings = IDLE; break;
            case EXECUTING: row = 7; timings = WORK; break;
            case WAITING: row = 6; timings = WAIT; break;
            case CONFIRMATION: row = 8; timings = REVIEW; break;
            case SUCCESS: row = 3; timings = SUCCESS; break;
            case FAILED: row = 5; timings = FAILED; break;
            // Cancelled and unknown outcomes reuse the idle and confirmation rows, and PAUSED
            // shows the waiting row at a slower 400 ms per cell.
            case CANCELLED: row = 0; timings = IDLE; break;
            case UNKNOWN: row = 8; timings = REVIEW; break;
            case PAUSED: row = 6; timings = PAUSE; break;
            default: throw new AssertionError("Unknown phase");
        }
        int total = 0;
        for (int delay : timings) total += delay;
        // Negative elapsed times clamp to 0 so the modulo can never yield a negative offset.
        long remainder = Math.max(0L, elapsedMs) % total;
        for (int column = 0; column < timings.length; column++) {
            if (remainder < timings[column]) {
                return new Frame(row, column, (int) (timings[column] - remainder));
            }
            remainder -= timings[column];
        }
        throw new AssertionError("Invalid animation offset");
    }
}
