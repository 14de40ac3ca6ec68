/*
 * Keeps one shared static list of threads. register adds each thread once, and cancelAll sets the
 * public cancelled flag and interrupts every registered thread that is still alive.
 */
package my.alvinex.common.download;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class DownloadCanceller {
    public static boolean cancelled = false;
    private static List<Thread> threads = new LinkedList<Thread>();

    public static void register(Thread thread){
        if(!threads.contains(thread)){
            threads.add(thread);
        }

    }

    public static void cancelAll(){
        cancelled = true;
        ListIterator<Thread> it = threads.listIterator();
        while(it.hasNext()){
            Thread thread = it.next();
            if(thread.isAlive()){
                thread.interrupt();
            }
        }
    }
}
