package com.dalmeria.inevent.service;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Stand-in for LinkedIn sign-in, a sign-in service that is not rebuilt here: a request to link
 * the account is answered as failed.
 */
public class LinkedInService {
    private final EventBus bus;

    public LinkedInService(EventBus bus) {
        this.bus = bus;
    }

    public static class LinkedInSignInEvent {
    }

    public static class LinkedInErrorEvent {
    }

    /**
     * No thread mode is set, so this runs on the posting thread and answers every sign-in with
     * LinkedInErrorEvent.
     */
    @Subscribe
    public void onLinkedInSignIn(LinkedInSignInEvent e) {
        bus.post(new LinkedInErrorEvent());
    }
}
