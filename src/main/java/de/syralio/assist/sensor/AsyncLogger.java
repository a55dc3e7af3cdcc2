package de.syralio.assist.sensor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Asynchronous thread-safe logger with double buffer to flush results.
 * <p>
 * Use log( ) method to add data in double buffer
 * Use scheduleFlush() method to write data into file
 * Use flushThreshold to generate regular flush
 */
public class AsyncLogger {
    /**
     * Created from loggerBuilder on the first flush, so names set before then take effect.
     */
    private FileLogger logger;
    private FileLogger.Builder loggerBuilder;

    private DoubleBuffer buffer = new DoubleBuffer();
    /**
     * Pending-line count that triggers an automatic flush from log().
     */
    private int flushThreshold = 10_000;
    private boolean enabled = false;
    private boolean scheduled = false;
    ArrayList<String> lines = new ArrayList<>();
    /**
     * One thread, so flushes run one after another and no drained list becomes active again while
     * it is written. It ends when idle, so a discarded logger leaves no thread behind.
     */
    private ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    private boolean idle;

    /**
     * Constructor
     */
    public AsyncLogger() {
        init();
        idle = true;
        executor.setKeepAliveTime(1, TimeUnit.SECONDS);
        executor.allowCoreThreadTimeOut(true);
    }

    private synchronized boolean isScheduled() {
        return scheduled;
    }

    private synchronized void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }

    /**
     * The default file name is the creation time in yyyy_MM_dd_HH_mm_ss form plus "_data.log".
     * Automatic flushing stays off until setFlushThreshold receives a positive value.
     */
    private void init() {
        String timestamp = timestamp();
        setFileName(timestamp + "_data.log");
        setScheduled(false);
        enabled = false;
    }

    public static String timestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        Date date = new Date();
        return sdf.format(date);
    }

    /**
     * Only affects a logger not yet created. After the first flush, the existing FileLogger keeps
     * its name.
     */
    public AsyncLogger setFileName(String fileName) {
        ensureBuilder();
        loggerBuilder.setFileName(fileName);
        return this;
    }

    /**
     * A positive threshold turns automatic flushing on, and zero or a negative value turns it off.
     * log() compares with >, so a threshold of 10000 flushes on the 10001st pending line.
     */
    public AsyncLogger setFlushThreshold(int flushThreshold) {
        this.flushThreshold = flushThreshold;

        enabled = flushThreshold > 0;
        setScheduled(enabled);

        return this;
    }

    public AsyncLogger setFolderName(String folderName) {
        ensureBuilder();
        loggerBuilder.setFolderName(folderName);
        return this;
    }

    /**
     * Logs one line of information. If flush threshold has been reached, then it is flushed (if a schedule is in place for it)
     *
     * @param line the information to log
     */
    public void log(String line) {
        buffer.add(line);
        // scheduled is cleared before submitting, so the lines that follow don't queue further
        // flushes. FlushTask sets it back to enabled when it finishes.
        if (isScheduled() && buffer.activeSize() > flushThreshold) {
            setScheduled(false);
            scheduleFlush();
        }
    }

    /**
     * Flushes the current buffer
     */
    public void scheduleFlush() {
        // Runs FlushTask at once on the executor. It can also be called directly when automatic
        // flushing is off.
        idle = false;
        executor.schedule(new FlushTask(), 0, TimeUnit.SECONDS);
    }

    /**
     * @return the number of lines, which are in the buffer
     */
    public int getPendingCount() {
        // Counts only the active buffer, not lines currently being written.
        return buffer.activeSize();
    }


    /**
     * @return the current size of the log file
     */
    public float getFileSizeKb() {
        return logger != null ? logger.getSizeKb() : 0;
    }

    /**
     * @return true, if this logger is idling and not processing any data (currently)
     */
    public boolean isIdle() {
        return idle;
    }

    /**
     * Ensures that loggerBuilder is valid
     */
    private void ensureBuilder() {
        if (loggerBuilder == null) {
            loggerBuilder = new FileLogger.Builder();
        }
    }

    /**
     * (Re)creates the logger from the current loggerBuilder
     */
    private void createLogger() {
        logger = loggerBuilder.build();
    }


    /**
     * Writers append to the active list. drain() swaps lists so that new lines go to the other one
     * while the previous one is written out.
     */
    private class DoubleBuffer {
        private ArrayList<String>[] buffers;
        private int activeIndex = 0;
        private ArrayList<String> snapshot;
        private final Object lock = new Object();

        public DoubleBuffer() {
            buffers = new ArrayList[]{
                    new ArrayList<String>(), new ArrayList<String>()
            };
        }

        /**
         * Called after the drained lines are written. This empties the same list drain() returned.
         */
        public void clearInactive() {
            synchronized (lock) {
                buffers[inactiveIndex()].clear();
            }
        }

        private int inactiveIndex() {
            synchronized (lock) {
                return (activeIndex + 1) % 2;
            }
        }

        private void swap() {
            synchronized (lock) {
                activeIndex++;
                activeIndex %= 2;
            }
        }

        public void add(String output) {
            synchronized (lock) {
                buffers[activeIndex].add(output);
            }
        }

        public int activeSize() {
            synchronized (lock) {
                return buffers[activeIndex].size();
            }
        }

        /**
         * After the swap, the inactive index points at the previously active list. The returned
         * list is that live list, not a copy.
         */
        public ArrayList<String> drain() {
            swap();
            synchronized (lock) {
                snapshot = buffers[inactiveIndex()];
            }

            return snapshot;
        }
    }


    /**
     * Order matters: write the drained lines, then clear them, then re-arm the threshold check,
     * then report idle.
     */
    private class FlushTask implements Runnable {
        @Override
        public void run() {
            if (buffer != null) {
                ArrayList<String> lines = buffer.drain();
                if (lines != null) {
                    if (logger == null) {
                        createLogger();
                    }

                    if (logger != null) {
                        logger.writeLines(lines);
                    }
                }

                buffer.clearInactive();
                // Re-arms the threshold check only when automatic flushing is enabled.
                setScheduled(enabled);
            }
            idle = true;

        }
    }
}
