/*
 * Runs registered Shutdownable objects, in the order they were added, when the JVM shuts down. Add
 * objects with addShutdownable or the constructor, then pass the Shutdown to register so that run
 * executes on a hook thread. run logs each object and calls its shutdown, ignoring the boolean
 * result.
 */
package org.elleto.core;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Shutdown implements Runnable {
    
    public static final Logger LOG = LoggerFactory.getLogger(Shutdown.class);
    
    private List<Shutdownable>  tools = new LinkedList<Shutdownable>();
    public void addShutdownable(Shutdownable shutdownable){
        LOG.info("register shutdownable: {} ...",  shutdownable.getClass().getCanonicalName());
        tools.add(shutdownable);
    }
    
    public Shutdown(){
    }
    
    public Shutdown(Shutdownable shutdownable){
        addShutdownable(shutdownable);
    }
    @Override
    public void run() {
        for (Shutdownable shutdownable :  tools){
            LOG.info("Shutdown {} ...", shutdownable.getClass().getName());
            shutdownable.shutdown();
        }
        LOG.info("Shutdown complete.");
    }
    
    public final static void register(Shutdown shutdown){
        Runtime.getRuntime().addShutdownHook(new Thread(shutdown));
    }
    
    /**
     * Wraps one object in a new Shutdown, so each call adds a separate hook thread, and the JVM
     * gives separate hooks no set order.
     */
    public final static void register(Shutdownable shutdownable){
        Runtime.getRuntime().addShutdownHook(new Thread(new Shutdown(shutdownable)));
    }
}
