/*
 * Groups the login, invalid-credentials and logout event classes. Only Login carries data, a force
 * flag that defaults to false.
 */
package com.bd.android.shared.eventbus;

public interface Events {

    public class Login {

        public boolean mForceEvent = false;

        public Login() {
        }

        public Login(boolean forceEvent) {
            mForceEvent = forceEvent;
        }

    }

    public class InvalidCredentials {
    }

    public class Logout {
    }
}
