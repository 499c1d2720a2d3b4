/*
 * Part of the WebLogic stand-in: an execute thread as WebLogic hands it out, a value that crosses
 * the wire inside the ExecuteThreads attribute of execute queues and the thread pool. Only its
 * name is kept; WebLogic writes the thread's state first in it, e.g. "[ACTIVE] ExecuteThread: '0'".
 */
package standin;

import weblogic.management.runtime.ExecuteThread;

public class StandInExecuteThread implements ExecuteThread {
    private static final long serialVersionUID = 1L;
    private final String name;

    public StandInExecuteThread(String name) {
        this.name = name;
    }

    /** One thread per name, as an array whose runtime type is ExecuteThread[], as the code casts. */
    public static ExecuteThread[] threads(String... names) {
        ExecuteThread[] threads = new ExecuteThread[names.length];
        for (int i = 0; i < names.length; i++) {
            threads[i] = new StandInExecuteThread(names[i]);
        }
        return threads;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}
