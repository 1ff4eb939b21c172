/*
 * Keeps only the background anchor; media3's class also carries alpha, scale, rotation and an
 * overlay anchor.
 */
package androidx.media3.effect;

import android.util.Pair;

import androidx.media3.common.OverlaySettings;

/** Stand-in for the media3-effect renderer: fixed overlay placement. */
public final class StaticOverlaySettings implements OverlaySettings {
    private final Pair<Float, Float> backgroundFrameAnchor;

    private StaticOverlaySettings(Pair<Float, Float> backgroundFrameAnchor) {
        this.backgroundFrameAnchor = backgroundFrameAnchor;
    }

    @Override
    public Pair<Float, Float> getBackgroundFrameAnchor() {
        return backgroundFrameAnchor;
    }

    public static final class Builder {
        private Pair<Float, Float> backgroundFrameAnchor = DEFAULT_BACKGROUND_FRAME_ANCHOR;

        public Builder setBackgroundFrameAnchor(float x, float y) {
            backgroundFrameAnchor = Pair.create(x, y);
            return this;
        }

        public StaticOverlaySettings build() {
            return new StaticOverlaySettings(backgroundFrameAnchor);
        }
    }
}
