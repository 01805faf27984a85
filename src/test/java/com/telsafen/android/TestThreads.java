package com.telsafen.android;

/** Waits for the program's background threads of one name, such as "Online catalog loading". */
public final class TestThreads {
    private TestThreads() {
    }

    public static void join(String threadName) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals(threadName))
                thread.join(20000);
    }
}
