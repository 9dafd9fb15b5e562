package com.syviNia.common;

/**
 * Lazily created singleton used as a shared lock object.
 */
public class EventCommunicationLock {

    /**
     * A private Constructor prevents any other class from instantiating.
     */
    private EventCommunicationLock() { }

    public static EventCommunicationLock getInstance() {
        return HolderClass.INSTANCE;
    }

    /**
     * The holder class is loaded on first getInstance call, giving thread-safe lazy initialisation
     * without synchronisation.
     */
    private static class HolderClass {
        final static EventCommunicationLock INSTANCE = new EventCommunicationLock();

    }

}
