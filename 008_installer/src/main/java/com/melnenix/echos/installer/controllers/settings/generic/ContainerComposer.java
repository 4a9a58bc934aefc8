/*
 * Composer that owns child composers and serves as their parent container. buildChild wires each
 * child, caches its validity by node id, applies the child's enable-if expression against the
 * enclosing component's enabled properties, and disables the child when its node is disabled. When
 * a child reports a value change, the container records validity along the id path, clears its own
 * global error, adjusts dependents registered for the changed property and forwards the event
 * upward with its own validity. Global validation errors travel downward by an id queue until it
 * is empty; the container reached then marks itself invalid and tells its ancestors.
 */
package com.melnenix.echos.installer.controllers.settings.generic;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.BaseNode;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Component;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.BaseTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyContainer;
import com.melnenix.echos.installer.framework.ApplicationException;
import com.melnenix.echos.installer.framework.help.HelpItemImpl;
import com.vaadin.terminal.UserError;
import com.vaadin.ui.AbstractComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.util.CollectionUtils;

public abstract class ContainerComposer extends AbstractComposer implements ParentContainer {

    private final static Logger LOGGER = Logger.getLogger(ContainerComposer.class);

    private static final String NO_DEPENDENT_CHILDREN_FOUND_FOR_ENABLE_IF_EXPRESSION = "No dependent children found for enableIfExpression:";
    private static final String COMPOSER_WAS_NOT_FOUND_FOR_ID = "Composer was not found for id=";
    // per property there may be several composers (i.e. they may depend on one property). 
    // property name -> composers
    private Map<String, Map<Composer, String>> dependencies;
    //     composerId -> isValidComposer
    private Map<Integer, Boolean> subComposerValidationCache;
    /**
     * Children in the order buildChild added them; exposed only as an unmodifiable view.
     */
    private List<Composer> subComposers;
    
    /**
     * Set when a global validation error targets this container, and cleared on every child value
     * change.
     */
    private boolean globalValidationErrorPresent = false;

    public ContainerComposer() {
        dependencies = new HashMap<String, Map<Composer, String>>();
        subComposerValidationCache = new HashMap<Integer, Boolean>();
        subComposers = new ArrayList<Composer>();
    }

    private PropertyContainer getPropertyContainer() {
        return (PropertyContainer)getBaseNode().getTemplate();
    }

    @Override
    public String getEnableIfExpressionElementValue() {
        return getPropertyContainer().getEnableIfExpression();
    }

    @Override
    public abstract AbstractComponent getView();
    
    @Override
    public boolean isValid() {
        // True only when no global error is set and every visible child is cached as valid.
        if (!isGlobalValidationErrorPresent() && isSubComposersValid()) {
            return true;
        } else {
            return false;
        }
    }

    protected boolean isSubComposersValid() {
        boolean valid = true;
        // With no children, or only hidden ones, the result stays true. A visible child with no
        // cache entry counts as invalid, because BooleanUtils turns null into false. For example,
        // children cached {3:true, 5:false} with 5 hidden give true.
        if (!CollectionUtils.isEmpty(getSubComposers())) {
            for (Composer composer : getSubComposers()) {
                if (!composer.isVisible()) {
                    continue;
                }
                Integer id = composer.getBaseNode().getId();
                valid = BooleanUtils.toBoolean(subComposerValidationCache.get(id));
                if (!valid) {
                    break;
                }
            }
        }
        return valid;
    }

    @Override
    public void adjustEditabilityAndVisibility(boolean enable) {
        super.adjustEditabilityAndVisibility(enable);
        // set this enable
        getView().setEnabled(enable);
        // A null visibleWhenDisabled flag counts as false, so a disabled container is then hidden.
        boolean visibleWhenDisabled = BooleanUtils.toBoolean(getPropertyContainer().getVisibleWhenDisabled());
        boolean visible = enable || visibleWhenDisabled; // disabled containers are
                                                         // hidden unless
                                                         // visibleWhenDisabled is set
        setVisible(visible);
        getView().setVisible(visible);
        LOGGER.debug(new StringBuilder(String.valueOf(getBaseNode().getLabel())).append(" set enable to ").append(enable)
                .append(", visible to ").append(visible).toString());
        // and all from below
        for (Composer chilComposer : getSubComposers()) {
            chilComposer.adjustEditabilityAndVisibility(enable);
        }
        // After the children are adjusted, this composer's visible flag is cleared when no child
        // is visible, even if it is enabled. A container with no children therefore always ends up
        // with visible set to false.
        boolean childrenVisible = false;
        for (Composer childComposer : getSubComposers()) {
            // The assignment inside the condition is deliberate: it records the child's visibility
            // and stops at the first visible child.
            if (childrenVisible = childComposer.isVisible()) {
                break;
            }
        }
        if (!childrenVisible) {
            setVisible(false);
        }

    }
    
    public List<Composer> getSubComposers() {
        return Collections.unmodifiableList(subComposers);
    }

    /**
     * The order matters. The node and parent are set before build, because build registers the
     * enable-if expression with this container. The child is cached after build, so its validity
     * reflects the built state. The enable-if expression is applied next, and a disabled parent
     * node is checked last so that it overrides the expression.
     */
    protected void buildChild(BaseNode parentNode, AbstractComposer childComposer) {
        childComposer.setBaseNode(parentNode);
        childComposer.setParentContainer(this);
        childComposer.build();

        // mark every child property to world that it may be isValid or not.
        addSubComposer(childComposer);

        // check 'enableIfExpression' of the child
        enableChildComposerIfExpression(childComposer);

        // and if parent of the child is disabled
        // then mark all children (deep nested) as disabled
        if (!parentNode.isEnabled()) {
            childComposer.adjustEditabilityAndVisibility(false);
        }
    }

    private void addSubComposer(Composer subComposer) {
        subComposers.add(subComposer);
        updateSubComposerValidity(subComposer);
    }
    
    private void updateSubComposerValidity(Composer subComposer) {
        Integer subComposerId = subComposer.getBaseNode().getId();
        // The validity is whatever the child reports at this moment; it is recomputed only here
        // and in updateDependentChildren.
        boolean valid = subComposer.isValid();
        subComposerValidationCache.put(subComposerId, valid);
        LOGGER.debug(new StringBuilder("Update composer validity satus. ComposerId =").append(subComposerId).toString());
    }

    /**
     * At build time, the child is enabled only if the nearest enclosing Component node's enabled
     * properties hold exactly the expected value. For "mode=advanced", {mode:"basic"} or a missing
     * or blank mode disables the child. Expressions that do not split into exactly two parts are
     * left alone.
     */
    private void enableChildComposerIfExpression(Composer childComposer) {
        String enableIfExpression = childComposer.getEnableIfExpressionElementValue();
        if (StringUtils.isNotBlank(enableIfExpression)) {
            String[] split = enableIfExpression.split("=");
            if (split.length == 2) {
                String name = split[0]; // name of property of parent
                String value = split[1]; // string with value of property of
                                         // parent
                Map<String, String> props = getParentComponentEnabledProperties();

                String foundValue = props.get(name);
                boolean enable;
                if (StringUtils.isNotBlank(foundValue)) {
                    enable = foundValue.equals(value);
                } else {
                    enable = false;
                }
                childComposer.adjustEditabilityAndVisibility(enable);
            }
        }
    }

    private Map<String, String> getParentComponentEnabledProperties() {
        // The result of findParentNode is cast to Component and used without a null check, so such
        // an ancestor must exist.
        Component parentComponentNode = (Component)getBaseNode().findParentNode(getBaseNode(), Component.class);
        return parentComponentNode.getEnabledPropertiesMap();
    }

    /**
     * 
     * @param dependentOnPropertyName
     * Name of parent property
     *                 
     * @param enabledIfValue
     * Value of parent property which makes this child property available/enabled
     * 
     * @param dependentComposer
     * Child composer whose enable depends on enabledIfValue of his parent.
     * 
     */
    @Override
    public void registerDependentProperty(String dependentOnPropertyName, String enabledIfValue, Composer dependentComposer) {
        // The inner map is created lazily on the first registration for a property. Registering
        // the same composer again for that property replaces its enabling value.
        Map<Composer, String> dependentComposers = dependencies.get(dependentOnPropertyName);
        if (dependentComposers == null) {
            dependentComposers = new HashMap<Composer, String>();
            dependencies.put(dependentOnPropertyName, dependentComposers);
        }
        dependentComposers.put(dependentComposer, enabledIfValue);
    }

    @Override
    public void childValueChanged(final PropertyChangeEvent event, List<Integer> idPath, boolean parentValid) {
        // Validity is saved first so that the isValid call below sees it. The container's own
        // global error is cleared because any child change may resolve it.
        saveValidationState(parentValid, idPath);
        clearSelfGlobalValidationError();
        // composers which are dependent on this property
        // should react on this event and adjust
        // it visibility and editability.
        updateDependentChildren(event);

        // propagate the change to the parent container
        idPath.add(getBaseNode().getId());
        // A null parent marks the root, where propagation stops.
        ParentContainer parentContainer = getParentContainer();
        if (parentContainer != null) {
            parentContainer.childValueChanged(event, idPath, isValid());
        }
    }
    
    private void saveValidationState(boolean valid, List<Integer> idPath) {
        // Only ids that are direct children of this container are in the cache, so other ids in
        // the path are skipped. For example, the path [7, 3] at a container whose child is 3 sets
        // cache[3] to the reported validity.
        for (Integer changePropertyId : idPath) {
            boolean isThisComposerResponsible = subComposerValidationCache.containsKey(changePropertyId);
            if (isThisComposerResponsible) {
                subComposerValidationCache.put(changePropertyId, valid);
            }
        }
    }
    
    private void updateDependentChildren(PropertyChangeEvent event) {
        String name = event.getName();
        Map<Composer, String> dependentComposers = dependencies.get(name);
        if (!CollectionUtils.isEmpty(dependentComposers)) {
            for (Map.Entry<Composer, String> entity : dependentComposers.entrySet()) {
                Composer composer = entity.getKey();
                String dependentValue = entity.getValue();
                // A null event value leaves dependents unchanged. Otherwise, the value is compared
                // by equals with the registered string, so a non-String value never enables a
                // dependent.
                if (event.getValue() != null) {
                    boolean enable = event.getValue().equals(dependentValue);
                    composer.adjustEditabilityAndVisibility(enable);
                    // Enabling or disabling can change the composer's validity, so its cached
                    // entry is refreshed.
                    updateSubComposerValidity(composer);
                }
            }
        } else {
            LOGGER.debug(new StringBuilder(
                    NO_DEPENDENT_CHILDREN_FOUND_FOR_ENABLE_IF_EXPRESSION).append(event.getName()).toString());
        }
    }

    @Override
    public void introduceGlobalValidationError(Queue<Integer> idQueue, String msg) throws
            ApplicationException {
        // A null or empty queue means this container is the target. It first reports itself
        // invalid to its parent with a synthetic change event, so ancestors cache it as invalid,
        // and then shows the error on its own view.
        if (CollectionUtils.isEmpty(idQueue)) {
            // set global error flag to parent as invalid
            if (getParentContainer() != null) {
                Integer id = getBaseNode().getId();
                List<Integer> idPath = new ArrayList<Integer>();
                idPath.add(id);
                getParentContainer().childValueChanged(new PropertyChangeEvent(id, getBaseNode().getName(), null,
                        false), idPath, false);
            }
            setSelfGlobalValidationError(idQueue, msg);
        } else {
            // poll removes the head id and searches only the direct children. The first remaining
            // entry equal to 0, if any, is then removed before the rest of the queue is passed
            // down.
            Integer id = idQueue.poll();
            Composer composer = findComposerById(id);
            if (composer != null) {
                idQueue.remove(Integer.valueOf(0));
                composer.introduceGlobalValidationError(idQueue, msg);
            } else {
                // An id with no matching child is only logged, and the error is dropped.
                LOGGER.debug(new StringBuilder(COMPOSER_WAS_NOT_FOUND_FOR_ID).append(id)
                        .toString());
            }
        }
    }

    /**
     * Linear search returning the first child whose node id equals the given id, or null if none
     * matches.
     */
    private Composer findComposerById(Integer id) {
        Composer found = null;
        for (Composer composer : getSubComposers()) {
            if (composer.getBaseNode().getId().equals(id)) {
                found = composer;
                break;
            }
        }
        return found;
    }
    
    
    public boolean isGlobalValidationErrorPresent() {
        return globalValidationErrorPresent;
    }

    private void setSelfGlobalValidationError(Queue<Integer> idQueue, String msg) {
        globalValidationErrorPresent = true;
        // The message is shown on the container's view as a Vaadin UserError.
        getView().setComponentError(new UserError(msg));
    }

    private void clearSelfGlobalValidationError() {
        globalValidationErrorPresent = false;
        getView().setComponentError(null);
    }
    
    @Override
    public void collectHelp(HelpItemImpl help) {
        BaseTemplate template = (BaseTemplate)getBaseNode().getTemplate();
        help.setItemName(template.getLabel());
        help.setItemHelp(template.getHelpText());
        for (Composer composer : getSubComposers()) {
            if (composer.isVisible() && composer.isBuilt()) {
                HelpItemImpl item = new HelpItemImpl();
                composer.collectHelp(item);
                help.addHelpItem(item);
            }
        }
    }
    
    @Override
    public void refresh() {
        for (Composer composer : getSubComposers()) {
            composer.refresh();
        }
    }
}
