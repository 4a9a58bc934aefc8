package com.melnenix.echos.installer.patches;

import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackageType;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplateKey;
import com.melnenix.echos.patches.patchsupport.EchOSPatchUtils;

import java.util.Map;

import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Template repository for patch information.
 */
public class PatchRepository {

    /**
     * Adds the patch manifest and template key of the requested template to the model, if it has a patch.
     */
    @RequestMapping(method = RequestMethod.GET)
    public String runGet(@RequestParam String type, @RequestParam String name,
            @RequestParam String version, ModelMap modelMap) {

        TemplateKey key = new TemplateKey(name, version, TemplatePackageType.stringToType(type));

        if (EchOSPatchUtils.hasEchOSPatch(key)) {

            readManifest(key, modelMap);
            modelMap.addAttribute("templateKey.templateName", key.getName());
            modelMap.addAttribute("templateKey.templateVersion", key.getVersion());
            modelMap.addAttribute("templateKey.templatePackageType", key.getPackageType().toString());
        }

        return "echosPatchResponse";
    }

    /**
     * Read the patch manifest for this template.
     * 
     * @param key
     * @param modelMap
     */
    private void readManifest(TemplateKey key, ModelMap modelMap) {
        
        Map<String, String> manifest = EchOSPatchUtils.readPatchManifest(key);
        if (manifest != null) {
            modelMap.addAllAttributes(manifest);
        }
    }

}
