-- Rows the EchOS server expects in its database; added once, kept on later starts.
MERGE INTO ECHOS_USER USING (VALUES('system')) AS V(NAME) ON ECHOS_USER.USERNAME = V.NAME
    WHEN NOT MATCHED THEN INSERT (USERNAME, AUTHORITIES, ENABLED) VALUES ('system', 'ROLE_SYS_ADMIN', TRUE);
MERGE INTO ECHOS_CUSTOMER USING (VALUES('Default')) AS V(NAME) ON ECHOS_CUSTOMER.NAME = V.NAME
    WHEN NOT MATCHED THEN INSERT (NAME, UPDATED_BY) VALUES ('Default', 0);
MERGE INTO ECHOS_CUSTOMER USING (VALUES('installer_old')) AS V(NAME) ON ECHOS_CUSTOMER.NAME = V.NAME
    WHEN NOT MATCHED THEN INSERT (NAME, UPDATED_BY) VALUES ('installer_old', 0);
-- The task types: the processor that runs each, the rule that says when it may start, what happens to
-- it when the server starts while it is in progress, whether it is audited, its category, whether it
-- is deleted once complete and whether it is internal to the server. (The VALUES pad shorter strings
-- with blanks, hence the TRIMs.)
MERGE INTO ECHOS_TASK_TYPE USING (VALUES
    ('INSTALL-MODULE', 'com.melnenix.echos.server.core.service.task.InstallModuleTaskProcessor', 'com.melnenix.echos.server.core.service.task.InstallModuleTaskCanRunRule', 'FAIL', TRUE, 'CONFIGURATION', FALSE, FALSE),
    ('UPDATE-MODULE', 'com.melnenix.echos.server.core.service.task.UpdateModuleTaskProcessor', 'com.melnenix.echos.server.core.framework.taskserver.AlwaysTrueTaskRule', 'FAIL', TRUE, 'CONFIGURATION', FALSE, FALSE),
    ('UNINSTALL-MODULE', 'com.melnenix.echos.server.core.service.task.UninstallModuleTaskProcessor', 'com.melnenix.echos.server.core.framework.taskserver.AlwaysTrueTaskRule', 'FAIL', TRUE, 'CONFIGURATION', FALSE, FALSE),
    ('START-MODULE', 'com.melnenix.echos.server.core.service.task.StartModuleTaskProcessor', 'com.melnenix.echos.server.core.framework.taskserver.AlwaysTrueTaskRule', 'FAIL', TRUE, 'CONFIGURATION', FALSE, FALSE),
    ('STOP-MODULE', 'com.melnenix.echos.server.core.service.task.StopModuleTaskProcessor', 'com.melnenix.echos.server.core.framework.taskserver.AlwaysTrueTaskRule', 'FAIL', TRUE, 'CONFIGURATION', FALSE, FALSE),
    ('ENABLE-MODULE', 'com.melnenix.echos.server.core.service.task.EnableModuleTaskProcessor', 'com.melnenix.echos.server.core.framework.taskserver.AlwaysTrueTaskRule', 'FAIL', TRUE, 'CONFIGURATION', FALSE, FALSE),
    ('DISABLE-MODULE', 'com.melnenix.echos.server.core.service.task.DisableModuleTaskProcessor', 'com.melnenix.echos.server.core.framework.taskserver.AlwaysTrueTaskRule', 'FAIL', TRUE, 'CONFIGURATION', FALSE, FALSE),
    ('CHECK-MODULE-STATE', 'com.melnenix.echos.server.core.service.task.CheckModuleStateTaskProcessor', 'com.melnenix.echos.server.core.framework.taskserver.AlwaysTrueTaskRule', 'FAIL', FALSE, 'OTHER', TRUE, TRUE),
    ('CHECK-MODULE-STATE-INTERACTIVE', 'com.melnenix.echos.server.core.service.task.CheckModuleStateTaskProcessor', 'com.melnenix.echos.server.core.framework.taskserver.AlwaysTrueTaskRule', 'FAIL', FALSE, 'OTHER', FALSE, FALSE),
    ('VALIDATE-APPLIANCE-CONFIG', 'com.melnenix.echos.server.core.service.task.ValidateConfigTaskProcessor', 'com.melnenix.echos.server.core.framework.taskserver.AlwaysTrueTaskRule', 'FAIL', TRUE, 'CONFIGURATION', FALSE, FALSE),
    ('VALIDATE-AGENT', 'com.melnenix.echos.server.core.service.task.ValidateAgentTaskProcessor', 'com.melnenix.echos.server.core.framework.taskserver.AlwaysTrueTaskRule', 'FAIL', FALSE, 'HOST', FALSE, FALSE),
    ('VALIDATE-HOST', 'com.melnenix.echos.server.core.service.task.ValidateHostTaskProcessor', 'com.melnenix.echos.server.core.framework.taskserver.AlwaysTrueTaskRule', 'FAIL', FALSE, 'HOST', FALSE, FALSE),
    ('COMPACT-AGENT-REPOSITORY', 'com.melnenix.echos.server.core.service.task.CompactRepositoryTaskProcessor', 'com.melnenix.echos.server.core.framework.taskserver.AlwaysTrueTaskRule', 'FAIL', FALSE, 'OTHER', FALSE, FALSE),
    ('DOWNLOAD-BUILD', 'com.melnenix.echos.server.core.service.task.InstallTemplatePackageOnHostTaskProcessor', 'com.melnenix.echos.server.core.framework.taskserver.AlwaysTrueTaskRule', 'FAIL', FALSE, 'OTHER', FALSE, FALSE),
    ('UPGRADE-REPOSITORY', 'com.melnenix.echos.server.core.service.task.RepositoryUpgradeProcessor', 'com.melnenix.echos.server.core.framework.taskserver.AlwaysTrueTaskRule', 'FAIL', FALSE, 'OTHER', FALSE, FALSE),
    ('CREATE-HOST', 'com.melnenix.echos.server.core.service.task.CreateHostTaskProcessor', 'com.melnenix.echos.server.core.framework.taskserver.AlwaysTrueTaskRule', 'KEEP', TRUE, 'HOST', FALSE, FALSE),
    ('CUSTOMIZE-HOST', 'com.melnenix.echos.server.core.service.task.CustomizeHostTaskProcessor', 'com.melnenix.echos.server.core.framework.taskserver.AlwaysTrueTaskRule', 'FAIL', FALSE, 'HOST', FALSE, FALSE),
    ('UNCUSTOMIZE-HOST', 'com.melnenix.echos.server.core.service.task.UncustomizeHostTaskProcessor', 'com.melnenix.echos.server.core.framework.taskserver.AlwaysTrueTaskRule', 'FAIL', FALSE, 'HOST', FALSE, FALSE),
    ('PROVISION-HOST', 'com.melnenix.echos.server.core.service.task.ProvisionHostTaskProcessor', 'com.melnenix.echos.server.core.framework.taskserver.AlwaysTrueTaskRule', 'KEEP', FALSE, 'HOST', FALSE, FALSE),
    ('NOOP', 'com.melnenix.echos.server.core.service.task.NoopTaskProcessor', 'com.melnenix.echos.server.core.framework.taskserver.AlwaysTrueTaskRule', 'KEEP', FALSE, 'OTHER', FALSE, FALSE)
    ) AS V(ID, PROCESSOR, RUNNABLE_RULE, ACTION_ON_SERVER_STARTUP, AUDITABLE, CATEGORY, PURGE_ON_COMPLETION, INTERNAL)
    ON ECHOS_TASK_TYPE.ID = TRIM(V.ID)
    WHEN MATCHED THEN UPDATE SET PROCESSOR = TRIM(V.PROCESSOR), RUNNABLE_RULE = TRIM(V.RUNNABLE_RULE),
        ACTION_ON_SERVER_STARTUP = TRIM(V.ACTION_ON_SERVER_STARTUP), AUDITABLE = V.AUDITABLE, CATEGORY = TRIM(V.CATEGORY),
        PURGE_ON_COMPLETION = V.PURGE_ON_COMPLETION, INTERNAL = V.INTERNAL
    WHEN NOT MATCHED THEN INSERT (ID, PROCESSOR, RUNNABLE_RULE, ACTION_ON_SERVER_STARTUP, AUDITABLE, CATEGORY, PURGE_ON_COMPLETION, INTERNAL)
        VALUES (TRIM(V.ID), TRIM(V.PROCESSOR), TRIM(V.RUNNABLE_RULE), TRIM(V.ACTION_ON_SERVER_STARTUP), V.AUDITABLE, TRIM(V.CATEGORY),
            V.PURGE_ON_COMPLETION, V.INTERNAL);
