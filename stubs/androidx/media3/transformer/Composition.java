/*
 * Builds from the sequences given; zero are accepted, where media3 throws.
 */
package androidx.media3.transformer;

import com.google.common.collect.ImmutableList;

/** Stand-in for the media3-transformer renderer: parallel sequences mixed into one output. */
public final class Composition {
    public final ImmutableList<EditedMediaItemSequence> sequences;

    private Composition(ImmutableList<EditedMediaItemSequence> sequences) {
        this.sequences = sequences;
    }

    public static final class Builder {
        private final ImmutableList<EditedMediaItemSequence> sequences;

        public Builder(EditedMediaItemSequence... sequences) {
            this.sequences = ImmutableList.copyOf(sequences);
        }

        public Composition build() {
            return new Composition(sequences);
        }
    }
}
