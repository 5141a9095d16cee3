/*
 * Stand-in for Google+'s Plus entry point (play-services-plus), which is not served from Maven
 * Central; the Google+ API was shut down in 2019. Written for this project from its callers: the
 * People API knows no person, so getCurrentPerson returns null (the profile row then shows no
 * avatar or name).
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
    public static final Api API = new Api("Plus.API");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final People PeopleApi = new People();

    private Plus() {
    }

    public static final class People {
        People() {
        }

        public Person getCurrentPerson(GoogleApiClient client) {
            return null;
        }
    }
}
