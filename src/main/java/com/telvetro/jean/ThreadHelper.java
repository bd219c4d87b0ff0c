/*
 * Runs a list of Runnables with at most iConcurrentCount threads alive at once, polling every 200
 * ms. It also wraps join and sleep so that an interruption surfaces as an unchecked
 * RuntimeException.
 */
package com.telvetro.jean;

import java.util.ArrayList;
import java.util.List;

public class ThreadHelper {

    /**
     * Blocks the caller until every task has finished. Tasks start from the front of
     * globalTaskList, which is emptied as they start and so must be mutable. iConcurrentCount must
     * be at least 1; otherwise no task ever starts and the loop never ends.
     */
    public static <R extends Runnable> void RunConcurrent(List<R> globalTaskList
            , int iConcurrentCount)
    {
        ArrayList<Thread> threadList = new ArrayList<Thread>();

        while (globalTaskList.size() > 0 || threadList.size() > 0)
        {
            while (threadList.size() < iConcurrentCount
                    && globalTaskList.size() > 0)
            {
                Thread thread = new Thread(globalTaskList.get(0));

                threadList.add(thread);
                thread.start();
                // The priority is lowered only after start, so the thread may run briefly at its
                // inherited priority.
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                globalTaskList.remove(0);
            }

            // finished threads are removed without advancing the index
            int i = 0;
            while (i < Math.min(threadList.size(), iConcurrentCount))
            {
                Thread thread = threadList.get(i);
                if (!thread.isAlive())
                {
                    threadList.remove(i);
                    continue;
                }
                i++;
            }

            try
            {
                Thread.sleep(200);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }


    //thread.join() 抛出 InterruptedException
	public static void Join_ForSimple(Thread thread) {
		try {
			thread.join();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public static void Sleep_ForSimple(long iMs) {
		try {
			Thread.sleep(iMs);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
