package app.core;

import java.lang.ref.WeakReference;

/**
 * A timeout watcher for <code>MultiTapInput</code>s.  Checks 10 times per 
 * second if <code>MultiTapInput.lastKeyTime</code> is older than a 
 * second and if it is, resets the input.  Consumes a lot of processor as it
 * is implemented.  Ends once its input is no longer used.
 */
final class TimeoutWatcher implements Runnable
{
    /**
     * The reference is weak so this thread does not keep its input alive.
     */
    private final WeakReference owner;
    
    /**
     * Creates a new <code>TimeoutWatcher</code>.
     */
    TimeoutWatcher(MultiTapInput input)
    {
        owner = new WeakReference(input);
    }
    
    public final void run()
    {
        while (true)
        {
            try
            {
                // With 100 ms polling, a reset comes between one and about 1.1 seconds after the
                // last key.
                Thread.sleep(100);
                
                MultiTapInput input = (MultiTapInput) owner.get();
                if (input == null)
                    return;
                synchronized (input)
                {
                    // 0 means no key has been pressed yet. Once timed out, the reset repeats on
                    // every poll.
                    if (MultiTapInput.getLastKeyTime(input) != 0)
                        if ((MultiTapInput.getLastKeyTime(input)
                                + 1000) < System.currentTimeMillis())
                            input.reset();
                }
            }
            catch (InterruptedException ex)
            {
                // Interruption does not end the loop. Only a collected input does.
                ex.printStackTrace();
            }
        }
    }
}
