/*
 * Static methods that each forward to a single Android platform call: reading MediaParser input,
 * building a codec performance point, or saving RecyclerView styleable attribute data. They keep
 * no state and need no call order.
 */
package androidx.tracing;

import android.content.Context;
import android.content.res.TypedArray;
import android.media.MediaCodecInfo;
import android.media.MediaParser;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;

public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    public static int m(MediaParser.InputReader inputReader, byte[] buffer, int offset, int length) throws IOException {
        // Fills buffer from offset with up to length bytes and returns whatever count the reader
        // reports.
        return inputReader.read(buffer, offset, length);
    }

    public static long m(MediaParser.InputReader inputReader) {
        return inputReader.getLength();
    }

    public static MediaCodecInfo.VideoCapabilities.PerformancePoint m(int width, int height, int frameRate) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate);
    }

    public static MediaParser.InputReader m(Object object) {
        // A non-null object that is not an InputReader throws ClassCastException, while null
        // passes through unchanged.
        return (MediaParser.InputReader) object;
    }

    public static void m() {
    }

    public static void m(RecyclerView recyclerView, Context context, int[] styleable, AttributeSet attributeSet, TypedArray typedArray, int defStyleAttr, int defStyleRes) {
        recyclerView.saveAttributeDataForStyleable(context, styleable, attributeSet, typedArray, defStyleAttr, defStyleRes);
    }

    public static void m$1() {
    }
}
