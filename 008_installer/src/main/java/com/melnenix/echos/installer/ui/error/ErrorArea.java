package com.melnenix.echos.installer.ui.error;

import com.melnenix.echos.installer.ui.Echos;
import com.melnenix.echos.installer.ui.GoToListener;
import com.vaadin.terminal.ExternalResource;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import com.vaadin.ui.Link;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class <code>ErrorArea</code> lists the errors of a command: the failed operation, the host,
 * the message and the detail. The detail is a link for a URL, a "Go to" button for an error about a
 * configuration item (it calls the goto listeners with the item's id and the message) or text.
 */
public class ErrorArea extends VerticalLayout {
    /** Logger for this class */
    private static final Logger LOGGER = LoggerFactory.getLogger(ErrorArea.class);

    private static final String OPERATION = "Operation";
    private static final String HOST = "Host";
    private static final String MESSAGE = "Message";
    private static final String DETAIL = "Detail";

    private static String errorHeader = "Errors";

    private List<GoToListener> gotoListeners = new ArrayList<GoToListener>();

    /**
     * Instantiates a new error area.
     * 
     * @param errors the errors to list
     */
    public ErrorArea(List<ErrorBean> errors) {
        LOGGER.debug("Initialize error area");

        addStyleName(Echos.ERROR_STYLE);
        setWidth("100%");
        setSpacing(true);
        setMargin(true);

        Label header = new Label("<b>" + errorHeader + "</b>", Label.CONTENT_XHTML);
        header.addStyleName(Echos.ERROR_TITLE_STYLE);
        addComponent(header);
        setComponentAlignment(header, Alignment.TOP_LEFT);

        Table table = new Table();
        table.addStyleName(Echos.ERROR_TABLE_STYLE);
        table.setWidth("100%");
        table.addContainerProperty(OPERATION, String.class, null);
        table.addContainerProperty(HOST, String.class, null);
        table.addContainerProperty(MESSAGE, String.class, null);
        table.addContainerProperty(DETAIL, Component.class, null);
        int row = 0;
        for (ErrorBean error : errors) {
            table.addItem(new Object[] { error.getFailedOperation(), error.getHost(), error.getMessage(),
                    buildDetail(error) }, Integer.valueOf(row++));
        }
        table.setPageLength(Math.min(errors.size(), 10));
        addComponent(table);
    }

    private Component buildDetail(final ErrorBean error) {
        final String detail = error.getDetail();
        if (detail == null) {
            return new Label();
        }
        if (error.getErrorType() == ErrorBean.ErrorType.URL) {
            Link link = new Link(detail, new ExternalResource(detail));
            link.setTargetName("_blank");
            return link;
        }
        if (error.getErrorType() == ErrorBean.ErrorType.LINK_TO_CONFIGURATION_ITEM) {
            Button gotoButton = new Button("Go to");
            gotoButton.setStyleName(Button.STYLE_LINK);
            gotoButton.addStyleName(Echos.GO_TO_CONFIG_STYLE);
            gotoButton.setDescription("Go to the configuration item of this error");
            gotoButton.addListener(new Button.ClickListener() {
                @Override
                public void buttonClick(Button.ClickEvent event) {
                    for (GoToListener listener : new ArrayList<GoToListener>(gotoListeners)) {
                        listener.gotoElement(Integer.valueOf(detail), error.getMessage());
                    }
                }
            });
            return gotoButton;
        }
        return new Label(detail);
    }

    public void addGotoListener(GoToListener listener) {
        if (listener != null) {
            gotoListeners.add(listener);
        }
    }

    public void removeGotoListeners(GoToListener listener) {
        gotoListeners.remove(listener);
    }
}
