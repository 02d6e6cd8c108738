/*
 * Holds the login screen's phone, code and mode. Each getter returns what its setter last stored,
 * starting from empty strings and false.
 */
package com.dorrolix.sigmart.mlk1;

import androidx.lifecycle.ViewModel;

/**
 * Keeps the login screen's phone, code and mode across configuration changes.
 */
public class LoginViewModel extends ViewModel {
    private String phone = "";
    private String code = "";
    /**
     * A boxed Boolean, so setWasCodeSent(null) is stored and returned as null.
     */
    private Boolean wasCodeSent = false;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Boolean getWasCodeSent() {
        return wasCodeSent;
    }

    public void setWasCodeSent(Boolean wasCodeSent) {
        this.wasCodeSent = wasCodeSent;
    }
}
