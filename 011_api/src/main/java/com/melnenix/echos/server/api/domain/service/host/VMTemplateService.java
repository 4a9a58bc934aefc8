package com.melnenix.echos.server.api.domain.service.host;

import com.melnenix.echos.server.api.domain.model.host.VMTemplate;

import java.util.List;

/**
 * Provides access to {@code VMTemplate} entities.
 */
public interface VMTemplateService {

    List<VMTemplate> findAllVMTemplates();

    List<String> getVMTemplateNames();

    VMTemplate findVMTemplateByName(String name);
}
