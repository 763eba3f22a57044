package com.belnerex.groceries.business;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * tracker, inQueue and closeTracker are static, so every instance shares one session and one
 * counter.
 */
public class GATracker {
	static GoogleAnalyticsTracker tracker;
	static int inQueue;
	static boolean closeTracker = false;
	AsyncDispatch dispatcher;
	/**
	 * A threshold of 1 means every tracked hit tries to dispatch.
	 */
	final int SEND_QUEUE_THRESHOLD = 1;
	
	/**
	 * Constructor. Starts the session.
	 * @param context
	 */
	public GATracker(final Context context){
		// The session starts on a background thread. Page views or events tracked before it
		// has started see a null tracker and are dropped.
		Thread thread = new Thread(new Runnable() { 
	    	@Override
	    	public void run() {
	    		try{
	    			GoogleAnalyticsTracker started = GoogleAnalyticsTracker.getInstance();
	    			started.startNewSession("UA-XXXXXXX-X", context);
	    			tracker = started;
	    		} catch (RuntimeException re){
	    			
	    		} catch (Exception e) {
	    			
				}
	    	} 
	    }); 
		thread.start();
		
		inQueue = 0;
		closeTracker = false;
	}
	
	
	/**
	 * Stops the tracker session.
	 */
	public void finish(){
		if(tracker != null){
			try{		
				tracker.stopSession();
	        } catch (RuntimeException re){
				
			} catch (Exception e) {
				
			}
		}
	}
	
	
	/**
	 * Tracks the page name to google, prefixed with the root directory.
	 * @param pageName
	 */
	public void trackPageView(final String pageName){
		Thread thread = new Thread(new Runnable() { 
	    	@Override
	    	public void run() {
			    if(tracker != null){
					try{	    		
			    		tracker.trackPageView("/" + pageName);
			    		inQueue++;
			    		dispatch();
					}catch(RuntimeException re){
						
					}catch(Exception e){
					
					}
			    }
		    }
	    }); 
		thread.start();
	}
	
	
	/**
	 * Used to track events in google analytics.
	 * @param category      Category of event.
	 * @param action        The action.
	 * @param label         A label for the event.
	 * @param value         Value of the event.
	 */
	public void trackEvent(final String category, final String action, final String label, final int value){	
		Thread thread = new Thread(new Runnable() { 
	    	@Override
	    	public void run() {
			    if(tracker != null){
			    	try{	
			    		//send event
			    		tracker.trackEvent(category, action, label, value);
			    		inQueue++;
			    		dispatch();
			    	}catch(RuntimeException re){
						
					}catch(Exception e){
						
					}
			    }
	    	} 
	    }); 
		thread.start();
	}	
	
	
	/**
	 * Only send the information if there's a certain number of items within the queue. The
	 * tracking threads hand this to the main thread, where an AsyncTask must be made and run, so
	 * one thread alone checks and starts the dispatcher.
	 */
	private void dispatch(){
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				//dispatch only if no dispatch is running and the queue has reached the threshold
				if((dispatcher == null || dispatcher.getStatus() == AsyncTask.Status.FINISHED) && inQueue >= SEND_QUEUE_THRESHOLD){
					// A new dispatch starts only when none exists or the previous one has finished.
					// Otherwise the hit waits for the next attempt.
					try{
						//only dispatch if our tracker isn't null
						if(tracker != null){
							dispatcher = (AsyncDispatch)new AsyncDispatch().execute("");
						}
					}catch(RuntimeException re){
						
					}catch(Exception e){
						
					}
				}
			}
		});
	}
	
	/*
	 * Sends the queued hits on a background thread.
	 */
    private class AsyncDispatch extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object... arg0) {
			tracker.dispatch();
			// Resetting after dispatch lets the threshold count start again.
			inQueue = 0;
			return null;
		}
    }
}
