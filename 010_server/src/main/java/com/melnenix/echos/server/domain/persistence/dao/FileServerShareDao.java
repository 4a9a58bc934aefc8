/*
 * Declares the FileServerShare DAO, keyed by Integer, with one lookup of a share by its name.
 */
package com.melnenix.echos.server.domain.persistence.dao;

import com.melnenix.echos.server.api.domain.model.host.FileServerShare;
import com.melnenix.echos.server.core.framework.dao.GenericDAO;

public interface FileServerShareDao extends GenericDAO<FileServerShare, Integer> {

	FileServerShare findByName(String shareName);

}
