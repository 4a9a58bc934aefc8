package com.melnenix.echos.apptemplatesdk.api.repository;

/**
 * Type of template package.
 * 
 */
public enum TemplatePackageType
{

    Appliance, Application, License, Extension;

}
