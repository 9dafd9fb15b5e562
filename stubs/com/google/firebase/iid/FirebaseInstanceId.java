/*
 * Stand-in for Firebase's FirebaseInstanceId (com.google.firebase.iid), not the real library.
 * There is no push server here: the registration token is a random id made once per process,
 * the same one FirebaseMessaging.getToken() yields.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static final String TOKEN = UUID.randomUUID().toString().replace("-", "");

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return TOKEN;
    }
}
