/*
 * Holds the home screen's flag for whether the permission prompt was already shown.
 */
package com.dorrolix.sigmart.mlk1;

import androidx.lifecycle.ViewModel;

public class MainViewModel extends ViewModel {
    public Boolean permissionAsked = false;
}
