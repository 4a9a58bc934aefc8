/*
 * Configures the shared module-task flow for uninstalling a module. Hooks supply the command type,
 * the error state, and what to update on success. Hooks also say not to allocate disk space on the
 * remote host and to generate an install path when none exists. The constructor applies Spring's
 * AspectJ dependency-injection aspect to each new instance.
 */
package com.melnenix.echos.server.core.service.task;

import com.melnenix.echos.server.api.domain.model.appliance.ModuleRuntimeState;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.beans.factory.aspectj.AbstractDependencyInjectionAspect;
import org.springframework.beans.factory.aspectj.AnnotationBeanConfigurerAspect;

public class UninstallModuleTaskProcessor extends ModuleTaskProcessor
{

  /**
   * Builds the static join point that describes this class's constructor; the constructor needs it
   * to create the runtime join point.
   */
  private static void initJoinPoints() {
    Factory factory = new Factory("UninstallModuleTaskProcessor.java", UninstallModuleTaskProcessor.class);
    initJoinPoint = factory.makeSJP("initialization", factory.makeConstructorSig("1", "com.melnenix.echos.server.core.service.task.UninstallModuleTaskProcessor", "", "", ""), 12);
  }

  static {
    initJoinPoints();
  }

  /**
   * When the aspect's guard checks pass for this instance, the aspect's after-returning advice
   * runs on it, so dependencies are injected even when the object is created with new.
   */
  public UninstallModuleTaskProcessor()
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
    return "uninstall";
  }

  @Override
protected void onTaskSuccess()
  {
    // On success the module node is updated for removal, not given a new deployed revision.
    updateModuleNodeForUninstall();
  }

  @Override
protected ModuleRuntimeState getErrorState()
  {
    return ModuleRuntimeState.ERROR_UNINSTALL;
  }

  /**
   * Uninstalling frees space, so no remote disk space is reserved.
   */
  @Override
protected boolean allocatesDiskSpaceOnRemoteHost()
  {
    return false;
  }

  /**
   * Allows a missing install path to be generated, so an uninstall can go ahead for a module
   * without a stored path.
   */
  @Override
protected boolean generateModuleInstallPathIfMissing()
  {
    return true;
  }

  /**
   * Set once by the static initializer before any constructor runs.
   */
  private static JoinPoint.StaticPart initJoinPoint;

	}
