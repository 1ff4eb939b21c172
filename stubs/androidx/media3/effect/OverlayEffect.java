package androidx.media3.effect;

import androidx.media3.common.Effect;

import com.google.common.collect.ImmutableList;

/** Stand-in for the media3-effect renderer: holds the overlays that the real one would draw. */
public final class OverlayEffect implements Effect {
    public final ImmutableList<TextOverlay> overlays;

    public OverlayEffect(ImmutableList<TextOverlay> overlays) {
        this.overlays = overlays;
    }
}
