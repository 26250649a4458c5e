package com.fenmeno.cycling.social;

import static org.junit.Assert.assertEquals;

import ble.protocol.ApiEndpoints;

import org.junit.Test;
import org.scribe.model.OAuthConfig;
import org.scribe.model.SignatureType;

/** The page the user is sent to when linking a Strava or TrainingPeaks account. */
public class OAuthApiUrlTest {

    @Test
    public void stravaAuthorizationAsksForTheWriteScope() {
        OAuthConfig config = new OAuthConfig("1234", "secret", "https://app.example/cb?x=1",
                SignatureType.Header, "activity:write", null);
        assertEquals(ApiEndpoints.stravaBase + "authorize?client_id=1234"
                        + "&redirect_uri=https%3A%2F%2Fapp.example%2Fcb%3Fx%3D1"
                        + "&state=auth&approval_prompt=force&response_type=code&scope=activity%3Awrite",
                new StravaApi().getAuthorizationUrl(config));
    }

    @Test
    public void withoutAScopeTheUrlHasNoScopeParameter() {
        OAuthConfig config = new OAuthConfig("tp", "secret", "app://tp done", SignatureType.Header, null, null);
        assertEquals(ApiEndpoints.trainingPeaksBase + "authorize?response_type=code&client_id=tp"
                        + "&redirect_uri=app%3A%2F%2Ftp%20done",
                new TrainingPeaksApi().getAuthorizationUrl(config));
    }
}
