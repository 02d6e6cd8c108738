package com.dorrolix.sigmart.mlk1;

/**
 * One intercom call: where it came from, what became of it, and when.
 */
class CallModel {
    String from;
    String status;
    String created_at;
}
