/*
 * Describes an available app version: its version text, a description and a file link, all plain
 * strings that stay null when absent. Nothing here compares versions.
 */
package com.selledor.service.api.home.resbean;

public class VersionResponse {
    private String version;
    private String description;
    private String fileUrl;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }
}
