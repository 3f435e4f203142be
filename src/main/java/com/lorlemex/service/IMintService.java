/*
 * Service contract for callback registration, email-and-password login-and-refresh, and data
 * refresh.
 */
package com.lorlemex.service;

public interface IMintService {
    void registerCallback(IMintServiceCallback cb);
    void unregisterCallback(IMintServiceCallback cb);

    void registerLoginAndRefreshUser(String email, String password);

    void refreshData();
}
