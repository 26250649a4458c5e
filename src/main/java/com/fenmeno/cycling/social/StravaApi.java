/*
 * Gives the Scribe OAuth flow its Strava settings: an authorization page and a token endpoint,
 * both under ApiEndpoints.stravaBase, a POST token request and a JSON reply parser.
 * getAuthorizationUrl chooses between two format strings, depending on whether the config carries
 * a scope.
 */
package com.fenmeno.cycling.social;

import app.stream.TripController;

import ble.protocol.ApiEndpoints;

import org.scribe.extractors.AccessTokenExtractor;

import org.scribe.extractors.JsonTokenExtractor;

import org.scribe.model.OAuthConfig;

import org.scribe.model.Verb;

import oauth.OAuthApi;

public class StravaApi extends OAuthApi {
	
	/**
	 * The two %s take the client id and then the encoded callback; state=auth and
	 * approval_prompt=force are fixed in every URL.
	 */
	public static final String AUTHORIZE_URL_FORMAT = ApiEndpoints.stravaBase + "authorize?client_id=%s&redirect_uri=%s&state=auth&approval_prompt=force&response_type=code";
	public static final String AUTHORIZE_SCOPE_URL_FORMAT = AUTHORIZE_URL_FORMAT + "&scope=%s";

	@Override
	public String getAccessTokenEndpoint() {
		return ApiEndpoints.stravaBase + "token";
	}

	@Override
	public AccessTokenExtractor getAccessTokenExtractor() {
		return new JsonTokenExtractor();
	}

	@Override
	public Verb getHttpMethod() {
		return Verb.POST;
	}

	@Override
	public String getAuthorizationUrl(OAuthConfig config) {
		if (config.hasScope()) {
			// Arguments go in format order: the key unencoded, then the callback and scope, each
			// passed through TripController.encode.
			return String.format(AUTHORIZE_SCOPE_URL_FORMAT, config.getApiKey(), 
					TripController.encode(config.getCallback()), TripController.encode(config.getScope()));
		} else {
			return String.format(AUTHORIZE_URL_FORMAT, config.getApiKey(), TripController.encode(config.getCallback()));
		}
	}

}
