/*
 * Picks the input handler for a property from the concrete class of its template, creating
 * handlers on first use and caching those that report themselves cacheable, keyed by the
 * template's class name. Each handler receives the same ConsoleUI; only the attachment handler
 * also gets the template repository and attachment service. The ConsoleUI passed in is expected to
 * be given this factory through setInputHandlerFactory, so the two are wired after both are built.
 */
package com.melnenix.echos.appbuilder.cli.input;

import com.melnenix.echos.appbuilder.cli.AttachmentServiceCLI;
import com.melnenix.echos.appbuilder.cli.ConsoleUI;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Property;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplateRepository;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.AttachmentPropertyTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.BooleanPropertyTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.DatePropertyTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.DecimalPropertyTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.IntegerPropertyTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.SelectListPropertyTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TextPropertyTemplate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InputHandlerFactory {

    private final AttachmentServiceCLI attachmentService;
    private final TemplateRepository templateRepository;
    private final ConsoleUI cUI;
    /**
     * A concurrent map lets threads read and write without external locking; two threads missing
     * at once may each build a handler, and the later put replaces the earlier.
     */
    private final Map<String,InputHandler> handlerCache = new ConcurrentHashMap<String, InputHandler>();

    /**
     * All three collaborators are required; each null is rejected with IllegalArgumentException
     * naming its type.
     */
    public InputHandlerFactory(ConsoleUI cUI, TemplateRepository templateRepository, AttachmentServiceCLI attachmentService) {
        if(cUI != null) {
            this.cUI = cUI;
        } else {
            throw new IllegalArgumentException(ConsoleUI.class.getSimpleName() + " must not be null.");
        }

        if(templateRepository != null) {
            this.templateRepository = templateRepository;
        } else {
            throw new IllegalArgumentException(TemplateRepository.class.getSimpleName() + " must not be null.");
        }

        if(attachmentService != null) {
            this.attachmentService = attachmentService;
        } else {
            throw new IllegalArgumentException(AttachmentServiceCLI.class.getSimpleName() + " must not be null.");
        }
    }

    public InputHandler getHandler(Property p) {
        return getHandler(p.getPropertyTemplate());
    }

    public InputHandler getHandler(PropertyTemplate pt) {
        // Keyed by the exact runtime class, so a subclass of a supported template gets its own
        // cache entry even though it maps to the same handler type.
        String key = pt.getClass().getName();
        InputHandler handler = handlerCache.get(key);

        if(handler == null) {
            // The instanceof tests run in this order and the first match wins, so a template class
            // that is a subtype of several listed types gets the earliest one.
            if(pt instanceof TextPropertyTemplate) {
                handler = new TextPropertyInputHandler(cUI);
            } else if(pt instanceof BooleanPropertyTemplate) {
                handler = new BooleanPropertyInputHandler(cUI);
            } else if(pt instanceof DecimalPropertyTemplate) {
                handler = new DecimalPropertyInputHandler(cUI);
            } else if(pt instanceof IntegerPropertyTemplate) {
                handler = new IntegerPropertyInputHandler(cUI);
            } else if(pt instanceof DatePropertyTemplate) {
                handler = new DatePropertyInputHandler(cUI);
            } else if(pt instanceof SelectListPropertyTemplate) {
                handler = new SelectListPropertyInputHandler(cUI);
            } else if(pt instanceof AttachmentPropertyTemplate) {
                handler = new AttachmentPropertyInputHandler(cUI, templateRepository, attachmentService);
            } else {
                // Unchecked, so ConsoleUI.prompt(Property) does not catch it and the prompt is
                // abandoned rather than retried.
                throw new UnsupportedOperationException("Unsupported property type: [" + pt.getClass().getCanonicalName() + "]");
            }

            // Non-cacheable handlers are built fresh on every call.
            if(handler.isCacheable()) {
                handlerCache.put(key, handler);
            }

        }

        return handler;
    }

}
