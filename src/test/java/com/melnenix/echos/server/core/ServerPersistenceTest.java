package com.melnenix.echos.server.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnenix.echos.server.TestServer;
import com.melnenix.echos.server.api.core.framework.query.FilterType;
import com.melnenix.echos.server.api.core.framework.query.PageableResult;
import com.melnenix.echos.server.api.core.framework.query.QueryFilter;
import com.melnenix.echos.server.api.core.service.audit.Audit;
import com.melnenix.echos.server.api.core.service.audit.AuditService;
import com.melnenix.echos.server.api.core.service.audit.EventCategoryEnum;
import com.melnenix.echos.server.api.core.service.audit.EventEnum;
import com.melnenix.echos.server.api.core.service.audit.EventSourceEnum;
import com.melnenix.echos.server.api.core.service.session.SessionService;
import com.melnenix.echos.server.api.core.service.user.User;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.core.service.audit.CommonEvent;
import com.melnenix.echos.server.core.service.user.UserDetailsManagerImpl;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Users, sessions and the audit trail of the server in installer mode, on its database file.
 */
public class ServerPersistenceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ClassPathXmlApplicationContext context;

    @Before
    public void start() {
        context = TestServer.start(tmp.getRoot());
    }

    @After
    public void stop() {
        context.close();
        SecurityContextHolder.clearContext();
    }

    @Test
    public void installerSessionIsTheSystemUserOfTheDefaultCustomer() {
        UserContext uc = context.getBean(SessionService.class).getCurrentUserContext();
        assertEquals("system", uc.getUser().getUsername());
        assertEquals("Default", uc.getCustomer().getName());
    }

    @Test
    public void usersAreCreatedLoadedChangedAndDeleted() {
        UserDetailsManagerImpl users = context.getBean(UserDetailsManagerImpl.class);
        User alice = new User();
        alice.setUsername("alice");
        alice.setPassword("first");
        alice.setAuthoritiesText("ROLE_CONFIG_USER");
        users.createUser(alice);

        User loaded = (User) users.loadUserByUsername("alice");
        assertEquals("first", loaded.getPassword());
        assertEquals("ROLE_CONFIG_USER", loaded.getAuthorities().iterator().next().getAuthority());
        assertEquals(context.getBean(SessionService.class).getSystemUser().getId(), loaded.getCreatedBy());

        User twin = new User();
        twin.setUsername("alice");
        try {
            users.createUser(twin);
            fail("a second user named alice was created");
        } catch (RuntimeException e) {
            assertTrue(e.getClass().getName(), e.getClass().getName().contains("ConstraintViolation"));
        }

        // the installer's current user is the system user: it changes its own password
        User system = context.getBean(SessionService.class).getSystemUser();
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(system, null, system.getAuthorities()));
        users.changePassword(null, "changed");
        assertEquals("changed", users.loadUserByUsername("system").getPassword());

        users.deleteUser("alice");
        assertFalse(users.userExists("alice"));
        try {
            users.loadUserByUsername("alice");
            fail("a deleted user loaded");
        } catch (UsernameNotFoundException expected) {
        }
    }

    private void audit(AuditService audits, EventEnum event, EventSourceEnum source, String host) {
        Audit a = new Audit();
        a.setHost(host);
        CommonEvent detail = new CommonEvent();
        detail.logEvent("host", host);
        audits.saveAuditData(a, detail, event, EventCategoryEnum.INFO, source);
    }

    @Test
    public void auditEntriesAreFoundPagedAndFilteredAndSurviveARestart() {
        AuditService audits = context.getBean(AuditService.class);
        audit(audits, EventEnum.HOST_CREATE_SUBMITTED, EventSourceEnum.USER, "h1");
        audit(audits, EventEnum.HOST_CREATE_STARTED, EventSourceEnum.SERVER, "h2");
        audit(audits, EventEnum.HOST_CREATE_SUCCEEDED, EventSourceEnum.SERVER, "h3");

        context.close();
        context = TestServer.start(tmp.getRoot());
        audits = context.getBean(AuditService.class);

        assertEquals(3, audits.getAuditData().size());
        QueryFilter bySource = new QueryFilter("source", "eventSource", FilterType.FILTER_EQUALS, EventSourceEnum.SERVER, null);
        bySource.setFilterColumnType(EventSourceEnum.class);
        assertEquals(2, audits.getAuditData(Collections.singletonList(bySource)).size());

        PageableResult page = new PageableResult(2);
        page.setCurrentPageNo(2);
        audits.getAuditData(page, Collections.<QueryFilter>emptyList());
        assertEquals(3, page.getTotalRecordCount());
        assertEquals(1, page.getData().size());
        Audit oldest = (Audit) page.getData().get(0);
        assertEquals("h1", oldest.getHost());
        assertEquals("HOST", oldest.getEventClass());
        assertTrue(oldest.getDetail().contains("h1"));
    }
}
