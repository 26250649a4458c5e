package com.fenmeno.cycling;

/**
 * Credentials of the AWS account that publishes push messages. None came with the code: these are
 * this project's stand-in values, which the SNS stand-in (stubs/server, aws.txt) accepts.
 */
public final class AwsKeys {
    public static final String ACCESS_KEY = "AKIASTANDINPUBLISHER";
    public static final String SECRET_KEY = "stand-in-secret-of-the-publishing-account";
}
