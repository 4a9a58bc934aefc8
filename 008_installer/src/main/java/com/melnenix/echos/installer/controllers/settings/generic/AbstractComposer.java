/*
 * Base for composers that each render one node of the appliance configuration tree and hang under
 * a ParentContainer. setBaseNode and setParentContainer must be called before build, as
 * ContainerComposer.buildChild does. build parses the composer's enable-if expression and
 * registers this composer with the parent as a dependent of the named property, then marks itself
 * built. Child value changes are passed upward with this node's id appended to the id path.
 */
package com.melnenix.echos.installer.controllers.settings.generic;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.BaseNode;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.BaseTemplate;
import com.melnenix.echos.installer.framework.help.HelpItemImpl;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractComposer implements Composer {

    /**
     * The logger is created for AbstractComposer.class, so every subclass logs under this name.
     */
    protected final Logger logger = LoggerFactory.getLogger(AbstractComposer.class);
    private BaseNode baseNode;
    private ParentContainer parentContainer;
    /**
     * Composers start out visible; only adjustEditabilityAndVisibility in subclasses or an
     * explicit setVisible call hides them.
     */
    private boolean visible = true;
    private boolean built = false;

    @Override
    public String getTitle() {
        return this.baseNode.getLabel();
    }

    public void setBaseNode(BaseNode baseNode) {
        this.baseNode = baseNode;
    }

    @Override
    public BaseNode getBaseNode() {
        return baseNode;
    }

    public void setParentContainer(ParentContainer parentContainer) {
        this.parentContainer = parentContainer;
    }

    protected ParentContainer getParentContainer() {
        return parentContainer;
    }

    @Override
    public void build() {
        registerDependentPropertyInParentContainer(getEnableIfExpressionElementValue());
        built = true;
    }

    private void registerDependentPropertyInParentContainer(String enableIfExpression) {
        if (StringUtils.isNotBlank(enableIfExpression)) {
            // The expression has the form name=value; "mode=advanced" registers on "mode" with the
            // value "advanced". "mode" or "mode=" yields one element, because split drops trailing
            // empty strings, so it is only logged. With "a=b=c", only "a" and "b" are used.
            String[] split = enableIfExpression.split("=");
            if (split.length < 2) {
                logger.debug(new StringBuilder("'enableIfExpression'= ").append(enableIfExpression).append(
                        " element was set incorrectly").toString());
            } else {
                String dependentOnName = split[0];
                String enableIfValue = split[1];
                // Needs the parent container to be set whenever a non-blank expression is present.
                getParentContainer().registerDependentProperty(dependentOnName, enableIfValue, this);
                logger.debug(new StringBuilder("Register enableIfExpression for composer=").append(getTitle())
                        .append(": dependentOnName=").append(dependentOnName).append(" then enabled=")
                        .append(enableIfValue).toString());
            }
        }
    }

    @Override
    public boolean isBuilt() {
        return built;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    /**
     * Appends this node's id before delegating, so the path lists ids from the changed node upward
     * and each container can find its own child's entry.
     */
    protected void childValueChanged(PropertyChangeEvent event, List<Integer> idPath, boolean parentValid) {
        idPath.add(getBaseNode().getId());
        getParentContainer().childValueChanged(event, idPath, parentValid);
    }
    
    @Override
    public void collectHelp(HelpItemImpl help) {
        // Assumes the node's template is a BaseTemplate.
        BaseTemplate template = (BaseTemplate)getBaseNode().getTemplate();
        String helpText = template.getHelpText();
        help.setItemName(template.getLabel());
        help.setItemHelp(helpText);
    }

    @Override
    public void adjustEditabilityAndVisibility(boolean enable) {
        getBaseNode().setEnabled(enable);
    }
}
