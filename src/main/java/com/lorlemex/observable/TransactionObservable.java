package com.lorlemex.observable;

import java.util.Observable;

/**
 * Contains instance of a single {@link Observable} that marks itself changed
 * before every notification.
 */
public class TransactionObservable extends Observable {

	private static TransactionObservable instance = null;

	private TransactionObservable() {
		super();
	}

	public static TransactionObservable getInstance() {
		// Locks on the class so concurrent first calls all get one instance.
		synchronized (TransactionObservable.class) {
			if (instance == null) {
				instance = new TransactionObservable();
			}
			return instance;
		}
	}

	/**
	 * Observable skips notification unless changed is set, so this sets it. Only the no-argument
	 * form does this.
	 */
	@Override
	public void notifyObservers() {
		setChanged();
		super.notifyObservers();
	}
}
