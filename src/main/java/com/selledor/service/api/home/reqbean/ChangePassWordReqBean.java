/*
 * Holds a password change for one user: the name, the new password and the old one, each a plain
 * string that stays null until set.
 */
package com.selledor.service.api.home.reqbean;

public class ChangePassWordReqBean {
    private String username;
    private String password;
    /**
     * The old password travels in the same body as the new one; nothing here checks that they
     * differ.
     */
    private String oldPassword;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getOldPassword() {
        return oldPassword;
    }

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }
}
