/*
 * Declares findAllPreference, which returns Preference objects as a List.
 */
package com.melnenix.echos.server.api.core.service.user;

import java.util.List;

public interface CommonService
{
    public List<Preference> findAllPreference();
}
