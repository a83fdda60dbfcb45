/*
 * Holds the logging implementations behind Logger as nested classes. Main is an Aggregate built
 * with one Android destination. Aggregate passes every call on to each logger in its own copied
 * list. Base gives every implementation scopedTo, which wraps the logger in a Scoper that fixes
 * the tag. So an entry goes from Scoper to Main, then through Aggregate's loop to Android, and
 * then to android.util.Log. Only error and warning entries reach the system log.
 */
package it.melravel.appdna.android.log;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;

interface Concrete {
    
    /**
     * Main logger implementation class, and interface to custom loggers.
     */
    public class Main extends Aggregate {
        
        private static final boolean LOG = true;
        
        Main() {
            // createDestinations is static because an argument to super must be computed before
            // the instance exists, so no instance method could be called here.
            super(Main.createDestinations());
        }
        
        private static Collection<Logger> createDestinations() {
            // Initial capacity 1 matches the single destination added below.
            Collection<Logger> destinations = new ArrayList<Logger>(1);
            destinations.add(new Android());
            return destinations;
        }
        
    } // END: public class Main
    
    
    /**
     * Android logging implementation class. Sends error and warning calls to the native logger.
     */
    public class Android extends Base {
        
        @Override
        public void e(String tag, String message) {
            // Writes to the Android system log at ERROR priority, using the tag as given.
            Log.e(tag, message);
        }
        
        @Override
        public void w(String tag, String message) {
            Log.w(tag, message);
        }
        
        /**
         * Info, debug and verbose entries are discarded here, so through Main they produce no
         * output at all.
         */
        @Override
        public void i(String tag, String message) {
        }
        
        @Override
        public void d(String tag, String message) {
        }
        
        @Override
        public void v(String tag, String message) {
        }
        
    } // END: public class Android
    
    
    /**
     * Aggregating superclass. Sends log entries to aggregated loggers.
     */
    public class Aggregate extends Base {
        
        private final Collection<Logger> destinations;
        
        Aggregate(Collection<Logger> destinations) {
            // Copying into a new ArrayList means later changes to the caller's collection do not
            // change where entries go.
            this.destinations = new ArrayList<Logger>(destinations); // create a copy
        }
        
        @Override
        public void e(String tag, String message) {
            // Destinations are called in list order, and an exception from one skips the rest. An
            // empty list makes every call a no-op.
            for (Logger l : this.destinations)
                l.e(tag, message);
        }
        
        @Override
        public void w(String tag, String message) {
            for (Logger l : this.destinations)
                l.w(tag, message);
        }
        
        @Override
        public void i(String tag, String message) {
            for (Logger l : this.destinations)
                l.i(tag, message);
        }
        
        @Override
        public void d(String tag, String message) {
            for (Logger l : this.destinations)
                l.d(tag, message);
        }
        
        @Override
        public void v(String tag, String message) {
            for (Logger l : this.destinations)
                l.v(tag, message);
        }
        
    } // END: public class Aggregate
    
    
    /**
     * Superclass that provides scoped logging functionality.
     */
    public abstract class Base implements Logger {
        
        @Override
        public Logger.Scoped scopedTo(String tag) {
            // Each call makes a new Scoper that keeps a reference to this logger, so scoped
            // entries still pass through this instance's routing.
            return new Scoper(tag, this);
        }
        
    } // END: public class Base
    
    
    /**
     * Scoped logging implementation that delegates based on the specified tag/category.
     */
    class Scoper implements Logger.Scoped {
        
        private String tag;
        private Logger logDest;
        
        /**
         * The tag is stored unchanged, including null, and is added to every forwarded call.
         */
        Scoper(String tag, Logger logDest) {
            this.tag = tag;
            this.logDest = logDest;
        }
        
        @Override
        public void e(String message) {
            this.logDest.e(this.tag, message);
        }
        
        @Override
        public void w(String message) {
            this.logDest.w(this.tag, message);
        }
        
        @Override
        public void i(String message) {
            this.logDest.i(this.tag, message);
        }
        
        @Override
        public void d(String message) {
            this.logDest.d(this.tag, message);
        }
        
        @Override
        public void v(String message) {
            this.logDest.v(this.tag, message);
        }
        
    } // END: public class Scoper
    
} // END: interface Concrete
