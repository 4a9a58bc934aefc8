package com.melnenix.echos.server.api.domain.service.host;

import com.melnenix.echos.server.api.domain.model.host.HostType;
import com.melnenix.echos.server.api.domain.model.host.VMTemplate;

import java.util.List;

/**
 * Provides access to {@code HostType} entities.
 */
public interface HostTypeService {

    HostType findHostTypeByName(String name);

    HostType addHostType(String name, String osFamily, VMTemplate vmTemplate);

    List<HostType> findHostTypes();

    void deleteHostType(Integer id);
}
