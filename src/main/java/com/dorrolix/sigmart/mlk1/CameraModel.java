package com.dorrolix.sigmart.mlk1;

/**
 * A camera from the client service or from the local "camera_list" preference.
 */
class CameraModel {
    String uri;
    String display_name;
    String description;
}
