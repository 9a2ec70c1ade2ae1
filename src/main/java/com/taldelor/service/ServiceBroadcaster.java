package com.taldelor.service;

import android.os.RemoteException;

import com.taldelor.set.Globals;

/**
 * Keeps the "disconnected" status of the service and provides a helper task
 * that notifies service state listeners.
 */
public abstract class ServiceBroadcaster {

	/**
	 * Package-private; disconnect() sets it and no method here clears it.
	 */
	boolean disconnected = false;

	/**
	 * Marks the service as disconnected.
	 */
	public void disconnect() {
		this.disconnected = true;
	}

	/**
	 * Returns whether the service has been marked as disconnected.
	 * 
	 * @return the service current status
	 */
	public boolean isDisconnected() {
		return this.disconnected;
	}

	/**
	 * Helper runnable that delivers a service state change to every listener.
	 */
	abstract class BroadcastTask implements Runnable {

		/**
		 * Returns the listeners that must receive the notification.
		 * 
		 * @return the list of listeners
		 */
		protected abstract Iterable<ServiceStateListener> getListeners();

		/**
		 * Request notify of a single listener about the service state change.
		 * 
		 * @param listener
		 *            The listener to be notified
		 * @throws RemoteException
		 *             if a remote exception occured while refreshing the
		 *             listeners of the service
		 */
		protected abstract void notifyListener(ServiceStateListener listener)
				throws RemoteException;

		/**
		 * Runs a pre-task operation
		 */
		protected abstract void beforeBroadcast();

		/**
		 * Runs the pre-task operation, then delivers the notification to every
		 * listener. A disconnected service's message is logged and ignored.
		 */
		@Override
		public final void run() {
			if (isDisconnected()) {
				Globals.logWarn(this, "Ignoring message, Service is disconnected");
				return;
			}
			// The pre-task step runs once per run, before any listener is notified.
			beforeBroadcast();
			for (ServiceStateListener listener : getListeners()) {
				try {
					notifyListener(listener);
				} catch (RemoteException e) {
					Globals.logError(this,
							"Error while broadcasting service state", e);
				}
			}
		}
	}
}
