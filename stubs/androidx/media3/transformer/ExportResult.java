package androidx.media3.transformer;

/** Stand-in for the media3-transformer renderer: what an export wrote. */
public final class ExportResult {
    public final long fileSizeBytes;

    ExportResult(long fileSizeBytes) {
        this.fileSizeBytes = fileSizeBytes;
    }
}
