package com.melnenix.echos.server.api.domain.model.appliance;

import com.melnenix.echos.server.api.core.framework.entity.BaseEntity;
import com.melnenix.echos.server.api.core.service.user.User;

import java.util.Date;

/**
 * An appliance configuration imported from an archive, kept as it was imported.
 */
public class ApplianceImport extends BaseEntity {

    private static final long serialVersionUID = 1L;

    private String name;
    private String applianceTemplateName;
    private String applianceTemplateVersion;
    private String comment;
    private Date created;
    private User user;
    private String configData;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getApplianceTemplateName() {
        return applianceTemplateName;
    }

    public void setApplianceTemplateName(String applianceTemplateName) {
        this.applianceTemplateName = applianceTemplateName;
    }

    public String getApplianceTemplateVersion() {
        return applianceTemplateVersion;
    }

    public void setApplianceTemplateVersion(String applianceTemplateVersion) {
        this.applianceTemplateVersion = applianceTemplateVersion;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getConfigData() {
        return configData;
    }

    public void setConfigData(String configData) {
        this.configData = configData;
    }
}
