package com.melnenix.echos.server.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melnenix.echos.server.api.domain.model.appliance.ApplianceNode;
import com.melnenix.echos.server.api.domain.model.appliance.ApplicationNode;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleNode;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleRuntimeState;
import com.melnenix.echos.server.api.domain.model.customer.Customer;
import com.melnenix.echos.server.api.domain.model.host.CustomizationForApplianceHostStatus;
import com.melnenix.echos.server.api.domain.model.host.Host;
import com.melnenix.echos.server.api.domain.model.host.HostType;
import com.melnenix.echos.server.api.domain.model.host.IPAddress;
import com.melnenix.echos.server.domain.persistence.hibernate.ApplianceNodeHibernateDao;
import com.melnenix.echos.server.domain.persistence.hibernate.CustomerHibernateDAO;
import com.melnenix.echos.server.domain.persistence.hibernate.HostHibernateDAO;
import com.melnenix.echos.server.domain.persistence.hibernate.HostTypeHibernateDAO;
import com.melnenix.echos.server.domain.persistence.hibernate.IPAddressHibernateDAO;
import com.melnenix.echos.server.domain.persistence.hibernate.ModuleNodeHibernateDao;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Hosts, customers and appliance nodes saved and loaded through the domain's DAOs and mappings,
 * on an in-memory HSQLDB.
 */
public class DomainPersistenceTest {

    private static final String[] MAPPINGS = {
        "com/melnenix/echos/server/api/core/service/user/User.hbm.xml",
        "com/melnenix/echos/server/api/domain/model/customer/Customer.hbm.xml",
        "com/melnenix/echos/server/api/domain/model/host/Host.hbm.xml",
        "com/melnenix/echos/server/api/domain/model/host/IPAddress.hbm.xml",
        "com/melnenix/echos/server/api/domain/model/host/HostInfo.hbm.xml",
        "com/melnenix/echos/server/api/domain/model/host/HostEnvironment.hbm.xml",
        "com/melnenix/echos/server/api/domain/model/host/HostEnvironmentProperty.hbm.xml",
        "com/melnenix/echos/server/api/domain/model/host/HostFileShare.hbm.xml",
        "com/melnenix/echos/server/api/domain/model/host/FileServerShare.hbm.xml",
        "com/melnenix/echos/server/api/domain/model/host/HostType.hbm.xml",
        "com/melnenix/echos/server/api/domain/model/host/VMTemplate.hbm.xml",
        "com/melnenix/echos/server/api/domain/model/appliance/ApplianceNode.hbm.xml",
        "com/melnenix/echos/server/api/domain/model/appliance/ApplicationNode.hbm.xml",
        "com/melnenix/echos/server/api/domain/model/appliance/ModuleNode.hbm.xml",
        "com/melnenix/echos/server/api/domain/model/appliance/ApplianceConfiguration.hbm.xml",
        "com/melnenix/echos/server/api/domain/model/appliance/ApplianceImport.hbm.xml",
        "com/melnenix/echos/server/api/domain/model/appliance/Attachment.hbm.xml",
        "com/melnenix/echos/server/api/domain/model/appliance/AttachmentMapping.hbm.xml",
        "com/melnenix/echos/server/api/domain/model/environment/Properties.hbm.xml",
        "com/melnenix/echos/server/api/domain/model/environment/PropertyGroup.hbm.xml",
    };

    private SessionFactory sf;

    @Before
    public void openDatabase() {
        Configuration cfg = new Configuration()
            .setProperty("hibernate.connection.driver_class", "org.hsqldb.jdbc.JDBCDriver")
            .setProperty("hibernate.connection.url", "jdbc:hsqldb:mem:" + UUID.randomUUID())
            .setProperty("hibernate.connection.username", "SA")
            .setProperty("hibernate.dialect", "org.hibernate.dialect.HSQLDialect")
            .setProperty("hibernate.hbm2ddl.auto", "update")
            .setProperty("hibernate.current_session_context_class", "thread");
        for (String mapping : MAPPINGS) {
            cfg.addResource(mapping);
        }
        sf = cfg.buildSessionFactory();
    }

    @After
    public void closeDatabase() {
        sf.close();
    }

    @Test
    public void hostIsSavedWithItsAddressesAndFoundByAddressAndState() {
        begin();
        HostType type = new HostType();
        type.setHostTypeName("linux-small");
        type.setOsFamily("Linux");
        new HostTypeHibernateDAO(sf).makePersistent(type);
        Host host = newHost("web", type, "127.0.0.1", "127.0.0.2");
        new HostHibernateDAO(sf).makePersistent(host);
        IPAddress spare = new IPAddress();
        spare.setAddress("127.0.0.3");
        new IPAddressHibernateDAO(sf).makePersistent(spare);
        commit();

        begin();
        HostHibernateDAO hosts = new HostHibernateDAO(sf);
        Host loaded = hosts.findByIpAddress("127.0.0.2");
        assertEquals("web", loaded.getName());
        assertEquals("9090", loaded.getPort());
        assertEquals("linux-small", loaded.getHostType().getHostTypeName());
        assertEquals(CustomizationForApplianceHostStatus.UNCUSTOMIZED, loaded.getCustomizationForApplianceStatus());
        assertEquals(2, loaded.getIpaddressSet().size());
        assertEquals(loaded.getId(), loaded.getPrimaryIP().getHostId());
        assertEquals(Collections.singletonList(loaded), hosts.findHostsByState(Host.STATUS_RUNNING));
        assertEquals("web", hosts.findAllHostSummaries().get(0).getName());
        assertEquals(1, hosts.findUnusedHosts().size());
        assertEquals("127.0.0.3", new IPAddressHibernateDAO(sf).findAddressesWithoutHost().get(0).getAddress());
        commit();
    }

    @Test
    public void applianceNodeIsSavedWithItsApplicationsAndModulesForItsCustomer() {
        begin();
        Customer acme = new Customer();
        acme.setName("acme");
        new CustomerHibernateDAO(sf).makePersistent(acme);
        Host host = newHost("db", null, "127.0.0.1");
        new HostHibernateDAO(sf).makePersistent(host);
        ApplianceNode appliance = newAppliance("shop", acme, host);
        new ApplianceNodeHibernateDao(sf).makePersistent(appliance);
        commit();

        begin();
        Customer customer = new CustomerHibernateDAO(sf).getCustomerByName("acme");
        ApplianceNodeHibernateDao appliances = new ApplianceNodeHibernateDao(sf);
        ApplianceNode loaded = appliances.findByNameAndCustomerId("shop", customer.getId());
        assertEquals(Collections.singletonList(loaded), appliances.findApplianceNodesForCustomer("acme"));
        ApplicationNode application = loaded.findApplicationNodeByName("store");
        assertEquals(loaded.getId().intValue(), application.getApplianceId());
        assertEquals(new HashSet<String>(Arrays.asList("front", "back")), application.getModuleNames());
        ModuleNode front = loaded.findModuleNode("store", "front");
        assertEquals(ModuleRuntimeState.STARTED, front.getRuntimeStatus());
        assertTrue(front.isModuleRunning());
        assertEquals("store", front.getApplicationNode().getName());
        assertEquals("db", front.getHost().getName());
        assertEquals(ModuleRuntimeState.NOTINSTALLED, loaded.getModuleNameToRuntimeStateMapping().get("back"));
        assertEquals(2, new ModuleNodeHibernateDao(sf).findModuleNodeByHostId(front.getHostId()).size());
        commit();
    }

    @Test
    public void applianceLockIsTakenOnlyOnceAndReleased() {
        begin();
        ApplianceNode appliance = newAppliance("shop", null, null);
        new ApplianceNodeHibernateDao(sf).makePersistent(appliance);
        commit();
        int id = appliance.getId();

        begin();
        ApplianceNodeHibernateDao appliances = new ApplianceNodeHibernateDao(sf);
        assertEquals(1, appliances.setApplianceLockFlag(id, "installing"));
        assertEquals(0, appliances.setApplianceLockFlag(id, "installing again"));
        assertEquals(Collections.singletonList(id), appliances.findLockedApplianceIds());
        commit();

        begin();
        ApplianceNode locked = appliances.findById(id, false);
        assertTrue(locked.isLocked());
        assertEquals("installing", locked.getLockMessage());
        assertEquals(1, appliances.clearApplianceLockFlag(id));
        assertEquals(0, appliances.clearApplianceLockFlag(id));
        assertTrue(appliances.findLockedApplianceIds().isEmpty());
        commit();
        begin();
        assertFalse(appliances.findById(id, false).isLocked());
        assertNull(appliances.findById(id, false).getLockMessage());
        commit();
    }

    private Host newHost(String name, HostType type, String... addresses) {
        Host host = new Host();
        host.setName(name);
        host.setStatus(Host.STATUS_RUNNING);
        host.setHostType(type);
        host.setPort("9090");
        host.setCustomizationForApplianceStatus(CustomizationForApplianceHostStatus.UNCUSTOMIZED);
        HashSet<IPAddress> all = new HashSet<IPAddress>();
        for (String address : addresses) {
            IPAddress ip = new IPAddress();
            ip.setAddress(address);
            all.add(ip);
        }
        host.setIpaddressSet(all);
        return host;
    }

    private ApplianceNode newAppliance(String name, Customer customer, Host host) {
        ApplianceNode appliance = new ApplianceNode();
        appliance.setName(name);
        appliance.setCustomer(customer);
        appliance.setCurrentRevision(1);
        appliance.setConfigStatus("DRAFT");
        ApplicationNode application = new ApplicationNode();
        application.setName("store");
        application.setApplicationType("store-app");
        application.setModuleSet(new HashSet<ModuleNode>(Arrays.asList(
            newModule("front", host, ModuleRuntimeState.STARTED), newModule("back", host, ModuleRuntimeState.NOTINSTALLED))));
        appliance.setApplicationSet(new HashSet<ApplicationNode>(Collections.singleton(application)));
        return appliance;
    }

    private ModuleNode newModule(String name, Host host, ModuleRuntimeState state) {
        ModuleNode module = new ModuleNode();
        module.setName(name);
        module.setHost(host);
        module.setHostId(host != null ? host.getId() : null);
        module.setRuntimeStatus(state);
        return module;
    }

    private void begin() {
        sf.getCurrentSession().beginTransaction();
    }

    private void commit() {
        sf.getCurrentSession().getTransaction().commit();
    }
}
