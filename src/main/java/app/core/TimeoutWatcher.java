package app.core;

/**
 * A timeout watcher for <code>MultiTapInput</code>s.  Checks 10 times per 
 * second if <code>MultiTapInput.lastKeyTime</code> is older than a 
 * second and if it is, resets the input.  Consumes a lot of processor as it
 * is implemented.
 */
final class TimeoutWatcher implements Runnable
{
    private final MultiTapInput owner;
    
    /**
     * Creates a new <code>TimeoutWatcher</code>.
     */
    TimeoutWatcher(MultiTapInput input)
    {
        owner = input;
    }
    
    public final void run()
    {
        while (this != null)
        {
            try
            {
                Thread.sleep(100);
                
                if (MultiTapInput.getLastKeyTime(owner) != 0)
                    if ((MultiTapInput.getLastKeyTime(owner)
                            + 1000) < System.currentTimeMillis())
                        owner.reset();
            }
            catch (InterruptedException ex)
            {
                ex.printStackTrace();
            }
        }
    }
}
