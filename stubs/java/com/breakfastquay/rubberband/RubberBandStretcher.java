/*
 * Stand-in for the Rubber Band time-stretcher's Java binding (a native library, not served by any
 * registry here). It keeps the calls of the real one but does no phase-vocoder work: the samples
 * are handed back resampled (linear interpolation) by pitchScale / timeRatio, so a pitch above 1
 * sounds higher and comes back shorter.
 */
package com.breakfastquay.rubberband;

public class RubberBandStretcher {
    private final int channels;
    private final double step;
    private float[][] pending;
    private int pendingLength = 0;
    private double position = 0;
    private float[][] ready;
    private int readyLength = 0;

    public RubberBandStretcher(int sampleRate, int channels, int options, double timeRatio, double pitchScale) {
        this.channels = channels;
        this.step = pitchScale / timeRatio;
        this.pending = new float[channels][1024];
        this.ready = new float[channels][1024];
    }

    public void setMaxProcessSize(int samples) {
        ensure(samples);
    }

    public void process(float[][] input, int offset, int n, boolean isFinal) {
        ensure(pendingLength + n);
        for (int c = 0; c < channels; c++) {
            System.arraycopy(input[c], offset, pending[c], pendingLength, n);
        }
        pendingLength += n;

        while (position + 1 < pendingLength || (isFinal && position < pendingLength)) {
            int index = (int) position;
            float fraction = (float) (position - index);
            if (readyLength == ready[0].length) ready = grow(ready, readyLength * 2);
            for (int c = 0; c < channels; c++) {
                float next = index + 1 < pendingLength ? pending[c][index + 1] : pending[c][index];
                ready[c][readyLength] = pending[c][index] + (next - pending[c][index]) * fraction;
            }
            readyLength++;
            position += step;
        }

        int consumed = Math.min((int) position, pendingLength);
        for (int c = 0; c < channels; c++) {
            System.arraycopy(pending[c], consumed, pending[c], 0, pendingLength - consumed);
        }
        pendingLength -= consumed;
        position -= consumed;
    }

    public int available() {
        return readyLength;
    }

    public int retrieve(float[][] output) {
        int n = Math.min(readyLength, output[0].length);
        for (int c = 0; c < channels; c++) {
            System.arraycopy(ready[c], 0, output[c], 0, n);
            System.arraycopy(ready[c], n, ready[c], 0, readyLength - n);
        }
        readyLength -= n;
        return n;
    }

    private void ensure(int size) {
        if (pending[0].length < size) pending = grow(pending, Math.max(size, pending[0].length * 2));
    }

    private float[][] grow(float[][] buffers, int size) {
        float[][] grown = new float[channels][size];
        for (int c = 0; c < channels; c++) System.arraycopy(buffers[c], 0, grown[c], 0, buffers[c].length);
        return grown;
    }
}
