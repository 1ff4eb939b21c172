/*
 * Draws the mascot as a circular avatar cut from a fixed-size sprite sheet, asking
 * SharkTaskAnimation.frameAt for the cell of the current phase and scheduling the next invalidate
 * after that cell's delay. In IDLE, once enableGaze has been called, lookAtScreen sets a gaze
 * target and onDraw swaps the loop for gazeFrame until the gaze settles back. setPhase, visibility
 * changes and detaching cancel the pending redraw so at most one is queued. With system animations
 * off the first cell is drawn statically, and without a usable sheet a fallback drawable is drawn
 * instead.
 */
package com.almetor.sharkagent;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

final class SharkTaskAvatarView extends View {
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Path circle = new Path();
    private final Runnable redraw = this::invalidate;
    private Bitmap sheet;
    private SharkTaskAnimation.Phase phase = SharkTaskAnimation.Phase.IDLE;
    /**
     * Elapsed time since this moment drives frameAt, so the loop restarts at column 0 whenever
     * setPhase changes the phase.
     */
    private long phaseStartedAt = SystemClock.uptimeMillis();
    // -1 means no gaze direction is set.
    private int gaze = -1;
    private int gazeTarget = -1;
    private long gazeUpdatedAt;
    private long gazeSteppedAt;
    private boolean gazeEnabled;
    private boolean gazeActive;

    SharkTaskAvatarView(Context context) {
        super(context);
        try (InputStream in = context.getAssets().open("shark-task-mascot.png")) {
            Bitmap decoded = BitmapFactory.decodeStream(in);
            // Only a 1536x2288 sheet is used, which holds 8 columns by 11 rows of 192x208 cells;
            // any other decoded bitmap is recycled and onDraw draws the fallback.
            if (decoded != null && decoded.getWidth() == 1536 && decoded.getHeight() == 2288) {
                this.sheet = decoded;
            } else if (decoded != null) {
                decoded.recycle();
            }
        } catch (IOException ignored) {
        }
        setContentDescription("鲨鱼娘");
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    void enableGaze() {
        gazeEnabled = true;
    }

    void lookAtScreen(float screenX, float screenY) {
        // Gaze applies only in the idle phase; every other phase keeps its own loop.
        if (!gazeEnabled || phase != SharkTaskAnimation.Phase.IDLE) return;
        if (!ValueAnimator.areAnimatorsEnabled()) {
            gaze = gazeTarget = -1;
            invalidate();
            return;
        }
        gazeActive = true;
        int[] location = new int[2];
        getLocationOnScreen(location);
        // The view's centre on screen, the pointed-at screen position and half the shorter side
        // are passed to GazeDirection.from, and its index becomes the target.
        gazeTarget = GazeDirection.from(
                location[0] + getWidth() / 2.0, location[1] + getHeight() / 2.0,
                screenX, screenY, Math.min(getWidth(), getHeight()) / 2.0).index;
        gazeUpdatedAt = SystemClock.uptimeMillis();
        invalidate();
    }

    private SharkTaskAnimation.Frame gazeFrame(long now) {
        // The target lapses 3000 ms after the last lookAtScreen call, and the gaze advances by
        // GazeDirection.step at most once per 50 ms.
        if (now - gazeUpdatedAt >= 3000L) gazeTarget = -1;
        if (gaze != gazeTarget && now - gazeSteppedAt >= 50L) {
            gaze = GazeDirection.step(gaze, gazeTarget);
            gazeSteppedAt = now;
        }
        GazeDirection current = GazeDirection.at(gaze);
        // While moving, wait until the next step is due. When settled on a direction, wait until
        // it expires. When settled at -1 the gaze ends and the next redraw resumes the idle loop.
        if (gaze == -1 && gazeTarget == -1) gazeActive = false;
        // Example: stepped at 1000 ms and drawn at 1020 ms while still moving gives a 30 ms delay;
        // the 1 ms floor keeps the delay positive so onDraw keeps posting.
        int delay = gaze != gazeTarget ? (int) Math.max(1L, 50L - (now - gazeSteppedAt))
                : gaze != -1
                ? (int) Math.max(1L, 3000L - (now - gazeUpdatedAt)) : 1;
        return new SharkTaskAnimation.Frame(current.row, current.column, delay);
    }

    boolean hasArtwork() { return sheet != null; }

    void setPhase(SharkTaskAnimation.Phase next) {
        if (phase == next) return;
        // Changing phase drops any gaze so the new phase's loop is drawn from its first cell.
        gazeActive = false;
        gaze = gazeTarget = -1;
        phase = next;
        phaseStartedAt = SystemClock.uptimeMillis();
        removeCallbacks(redraw);
        invalidate();
    }

    @Override
    public void onVisibilityAggregated(boolean visible) {
        super.onVisibilityAggregated(visible);
        // A hidden view keeps nothing queued, and becoming visible restarts the loop through a
        // fresh draw.
        removeCallbacks(redraw);
        if (visible) invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(redraw);
        gaze = gazeTarget = -1;
        gazeActive = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (sheet == null) {
            Drawable fallback = getContext().getDrawable(R.drawable.shark_logo);
            fallback.setBounds(0, 0, getWidth(), getHeight());
            fallback.draw(canvas);
            return;
        }

        SharkTaskAnimation.Frame frame = SharkTaskAnimation.frameAt(
                phase, SystemClock.uptimeMillis() - phaseStartedAt,
                !ValueAnimator.areAnimatorsEnabled());
        // With animations off the gaze is dropped and the static first cell from frameAt is kept.
        if (!ValueAnimator.areAnimatorsEnabled()) gaze = gazeTarget = -1;
        else if (gazeEnabled && phase == SharkTaskAnimation.Phase.IDLE && gazeActive) {
            frame = gazeFrame(SystemClock.uptimeMillis());
        }
        // Example: a 300x200 view gets a 200 px circle with left 50 and top 0, and the sheet crop
        // is scaled into that square.
        float diameter = Math.min(getWidth(), getHeight());
        float left = (getWidth() - diameter) / 2f;
        float top = (getHeight() - diameter) / 2f;
        circle.reset();
        circle.addCircle(getWidth() / 2f, getHeight() / 2f, diameter / 2f, Path.Direction.CW);
        int state = canvas.save();
        canvas.clipPath(circle);
        canvas.drawColor(SharkUi.color(getContext(), R.color.shark_tint));
        // Sprite sheet cells are 192x208; the face occupies a 116x116 square inside each cell.
        int sourceX = frame.column * 192 + SharkBubbleTransition.CROP_LEFT;
        int sourceY = frame.row * 208;
        Rect source = new Rect(sourceX, sourceY, sourceX + SharkBubbleTransition.CROP_SIZE,
                sourceY + SharkBubbleTransition.CROP_SIZE);
        canvas.drawBitmap(sheet, source, new RectF(left, top, left + diameter, top + diameter), paint);
        canvas.restoreToCount(state);

        // A delay of 0 from reduced motion, or a detached or hidden view, stops the loop until
        // something invalidates again.
        removeCallbacks(redraw);
        if (frame.delayMs > 0 && isAttachedToWindow() && isShown()) {
            postDelayed(redraw, frame.delayMs);
        }
    }
}
