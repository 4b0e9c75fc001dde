/*
 * Collects labelled System.nanoTime stamps, starting with a "Start" entry at construction, and
 * toString prints each as milliseconds since that start. Marks are kept only while ErrorReporter
 * strict mode is on; otherwise the report holds just the start line.
 */
package accessibility.util;

import java.util.ArrayList;

public class StepTimer {
    ArrayList<Long> timestamps = new ArrayList<>(16);
    ArrayList<String> labels = new ArrayList<>(16);
    private Long startNanos;

    public static long nowNanos() {
        return System.nanoTime();
    }

    public StepTimer() {
        startNanos = nowNanos();
        timestamps.add(startNanos);
        labels.add("Start");
    }

    public void mark(String label) {
        if(ErrorReporter.isStrictMode()) {
            long now = nowNanos();
            timestamps.add(now);
            labels.add(label);
        }
    }

    public void markAt(String label, long timestampNanos) {
        if(ErrorReporter.isStrictMode()) {
            timestamps.add(timestampNanos);
            labels.add(label);
        }
    }

    @Override
    public String toString() {
        StringBuilder outputBuilder = new StringBuilder();

        for(int i = 0; i < timestamps.size(); i++) {
            // Integer division by 100000 truncates to tenths of a millisecond before /10.0, so
            // 12,345,678 ns prints 12.3; the parenthesized step, the gap from the previous entry,
            // appears from the third entry on.
            long elapsedNanos = timestamps.get(i) - startNanos;
            String label = labels.get(i);
            // Nanoseconds shown as milliseconds with one decimal
            outputBuilder.append(Double.toString(elapsedNanos /100000/10.0) +
                    ((i > 1) ?
                            "(step " + ((timestamps.get(i) - timestamps.get(i - 1)) /100000/10.0)+")" :
                            "") +
                    label +
                    "\n");
        }

        return outputBuilder.toString();
    }
}
