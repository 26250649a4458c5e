package com.fenmeno.cycling;

/**
 * Credentials of the AWS account that publishes push messages. None come with the code: fill in
 * the account's own keys.
 */
public final class AwsKeys {
    public static final String ACCESS_KEY = "YOUR_AWS_ACCESS_KEY";
    public static final String SECRET_KEY = "YOUR_AWS_SECRET_KEY";
}
