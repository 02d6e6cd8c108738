/*
 * Data holder for one poll, filled from server responses and read by both poll screens.
 */
package com.dorrolix.sigmart.mlk1;

class PollModel {
    Long id;
    Boolean is_new;
    String from;
    String subject;
    String text;
    String created_at;
    Boolean multi_choice;
    String choices;
    Integer choice;
    Boolean active;
}
