package com.zenrorel.main;

/**
 * Reruns refreshServerStatus on the given activity when posted.
 */
class ServerCheckRunnable implements Runnable {

    private final PermissionActivity activity;

    ServerCheckRunnable(PermissionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.refreshServerStatus();
    }
}
