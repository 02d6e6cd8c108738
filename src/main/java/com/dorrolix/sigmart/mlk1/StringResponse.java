package com.dorrolix.sigmart.mlk1;

/**
 * A reply whose only field is the "result" word, such as "success" or an auth token.
 */
public class StringResponse {
    String result;
}
