package com.dorrolix.sigmart.mlk1;

/**
 * is_new rows are shown in bold by the message list.
 */
class MessageModel {

    Long id;
    String subject;
    String text;
    String created_at;
    String from;
    Boolean is_new;
}
