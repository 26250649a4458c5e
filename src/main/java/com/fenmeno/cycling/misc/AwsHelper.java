package com.fenmeno.cycling.misc;

public final class AwsHelper {
    /** The ARN of an SNS topic without its name, e.g. "arn:aws:sns:us-west-2:123456789012:". */
    public static String topicArnPrefix(String region, String accountId) {
        return "arn:aws:sns:" + region + ":" + accountId + ":";
    }
}
