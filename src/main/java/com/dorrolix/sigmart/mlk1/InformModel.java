/*
 * Data holder for one inform from the server; the list screen reads id, subject, text, created_at
 * and is_new.
 */
package com.dorrolix.sigmart.mlk1;

class InformModel {
	Long id;
	String from;
	String content_type;
	Boolean door_open;
	Integer file_size;
	String file_name;
	String created_at;
	String subject;
	String text;
	String audio;
	Integer pause;
	Integer duration;
	String delivered_at;
	Boolean is_new;
	Boolean in_progress;
}
