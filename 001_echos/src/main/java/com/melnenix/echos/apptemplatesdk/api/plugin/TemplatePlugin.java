package com.melnenix.echos.apptemplatesdk.api.plugin;

/**
 * A class that a template names to be created and run by EchOS (validators, value providers).
 */
public interface TemplatePlugin {
}
