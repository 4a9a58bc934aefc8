/*
 * Saves raw byte arrays as Attachment entities and finds them by id. Each add method fills a new
 * entity with the data, a source label, the creation time and the creating user's id. It then
 * persists the entity through the DAO and returns the stored id. The variants without a user
 * context take the system user context from the session service and record the source as a user
 * upload. Every public method runs in a transaction because of the class-level annotation.
 */
package com.melnenix.echos.server.domain.service.appliance;

import com.melnenix.echos.server.api.core.service.session.SessionService;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.domain.model.appliance.Attachment;
import com.melnenix.echos.server.api.domain.service.appliance.AttachmentService;
import com.melnenix.echos.server.api.domain.service.appliance.AttachmentSourceEnum;
import com.melnenix.echos.server.core.framework.entity.EntityService;
import com.melnenix.echos.server.core.service.user.UserContextUtils;
import com.melnenix.echos.server.domain.persistence.dao.AttachmentDao;
import com.melnenix.echos.server.domain.persistence.hibernate.AttachmentHibernateDAO;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("attachmentService")
@Transactional
public class AttachmentServiceImpl extends EntityService implements AttachmentService {

  private AttachmentDao dao;

  @Autowired
  private SessionService sessionService;

  /**
   * Must run before any other method, because the DAO stays null until it is built here from the
   * inherited session factory.
   */
  public void init() {
    dao = new AttachmentHibernateDAO(sessionFactory);
  }

  public String addAttachment(byte[] data, AttachmentSourceEnum attachmentSource, UserContext uc) {
    Attachment entity = new Attachment();
    entity.setId(Attachment.generateUniqueId());
    entity.setData(data);
    entity.setSource(attachmentSource.toString());
    entity.setCreated(new Date());
    int userId = UserContextUtils.getCurrentUserId(uc);
    entity.setCreatedBy(userId);
    return dao.makePersistent(entity).getId();
  }

  @Override
  public Attachment findAttachmentById(String id) {
    // A null id returns null without querying the DAO.
    if(id == null) return null;
    return dao.findById(id, false);
  }

  public String addAttachment(byte[] data) {
    UserContext uc = sessionService.getSystemUserContext();
    return addAttachment(data, AttachmentSourceEnum.USER_UPLOAD, uc);
  }

  public String addAttachment(String id, byte[] data) {
    UserContext uc = sessionService.getSystemUserContext();
    Attachment entity = new Attachment();
    entity.setId(Attachment.generateUniqueId());
    entity.setData(data);
    entity.setSource(AttachmentSourceEnum.USER_UPLOAD.toString());
    entity.setCreated(new Date());
    int userId = UserContextUtils.getCurrentUserId(uc);
    entity.setCreatedBy(userId);
    // Replaces the generated id with the caller's id, so the entity is stored under the given id.
    entity.setId(id);

    return dao.makePersistent(entity).getId();
  }

}
