/*
 * Configures the shared module-task flow for updating a module. Hooks supply the "update" command
 * type, the ERROR_UPDATE state, and no remote disk allocation. On success the module's deployed
 * revision is recorded and its state set to INSTALLED. As with the other module processors, the
 * constructor applies Spring's AspectJ dependency-injection aspect to each new instance.
 */
package com.melnenix.echos.server.core.service.task;

import com.melnenix.echos.server.api.domain.model.appliance.ModuleRuntimeState;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.beans.factory.aspectj.AbstractDependencyInjectionAspect;
import org.springframework.beans.factory.aspectj.AnnotationBeanConfigurerAspect;

public class UpdateModuleTaskProcessor extends ModuleTaskProcessor
{

  /**
   * Creates the constructor's static join point, which the constructor needs before it can apply
   * the injection aspect.
   */
  private static void initJoinPoints() {
    Factory factory = new Factory("UpdateModuleTaskProcessor.java", UpdateModuleTaskProcessor.class);
    initJoinPoint = factory.makeSJP("initialization", factory.makeConstructorSig("1", "com.melnenix.echos.server.core.service.task.UpdateModuleTaskProcessor", "", "", ""), 12);
  }

  static {
    initJoinPoints();
  }

  /**
   * When the aspect's guard checks pass, the after-returning injection advice runs on this new
   * instance, so its dependencies are filled in.
   */
  public UpdateModuleTaskProcessor()
  {
    JoinPoint point = Factory.makeJP(initJoinPoint, this, this);
    if (!AnnotationBeanConfigurerAspect.ajc$if$bb0(getClass().getAnnotation(Configurable.class)) && AbstractDependencyInjectionAspect.ajc$if$6f1(point))
    {
      ((AbstractDependencyInjectionAspect) AnnotationBeanConfigurerAspect.aspectOf()).ajc$afterReturning$org_springframework_beans_factory_aspectj_AbstractDependencyInjectionAspect$2$1ea6722c(this);
    }
  }

  @Override
protected String getCommandType()
  {
    return "update";
  }

  @Override
protected void onTaskSuccess()
  {
    // After a successful update the module goes back to INSTALLED, with its deployed revision
    // refreshed.
    updateModuleDeployedRevisionAndRuntimeStatus(ModuleRuntimeState.INSTALLED);
  }

  @Override
protected ModuleRuntimeState getErrorState()
  {
    return ModuleRuntimeState.ERROR_UPDATE;
  }

  @Override
protected boolean allocatesDiskSpaceOnRemoteHost()
  {
    // An update reserves no extra remote disk space, unlike processors that return true here.
    return false;
  }

  /**
   * Filled by the static initializer before the first instance is built.
   */
  private static JoinPoint.StaticPart initJoinPoint;

	}
