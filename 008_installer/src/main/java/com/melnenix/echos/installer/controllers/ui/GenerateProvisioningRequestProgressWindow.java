/*
 * Shows the result of a finished provisioning task group as formatted HTML in a resizable,
 * scrollable modal window. onSuccess looks up the group's tasks by the numeric id in cmdKey and
 * reads the first task's result text. It bolds that text's first two lines, keeps the rest's line
 * breaks and spacing, and swaps the progress area for the resulting label.
 */
package com.melnenix.echos.installer.controllers.ui;

import com.melnenix.echos.installer.ui.progress.ProgressWindow;
import com.melnenix.echos.server.api.core.service.task.Task;
import com.melnenix.echos.server.api.core.service.task.TaskService;
import com.vaadin.ui.Label;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

/*
 * Progress window that shows the result of a provisioning request once it has finished.
 */
@Configurable(preConstruction=true) 
public class GenerateProvisioningRequestProgressWindow extends ProgressWindow {

	
	private static final long serialVersionUID = 1L;

	@Autowired
	private TaskService taskService;
	
	public GenerateProvisioningRequestProgressWindow() {
		super("Provision Hosts", "provisionHosts");
	}
	
	@Override
	protected void onSuccess() {
		
	    // cmdKey's id must parse as an integer, and the list must not be empty.
	    List<Task> taskList = taskService.findByGroupId(Integer.valueOf(cmdKey.getId()));
	    
		center();
        setWidth("50%");
        setHeight("50%");
        setResizable(true);

        setModal(true);
        setScrollable(true);
        setClosable(true);

        mainLayout.setSizeUndefined();
        mainLayout.setWidth("100%");
        
        String message = taskList.get(0).getResultData();
        // A limit of 3 keeps all remaining text, newlines included, in the third element; with
        // fewer than two "\n" the indexing below fails.
        String [] splitMessage = message.split("\n", 3);
        splitMessage[0] = ("<B>") + splitMessage[0] + ("</B><BR/>");
        splitMessage[1] = ("<B>") + splitMessage[1] + ("</B><BR/><BR/>");
        // Only "\r\n" pairs become breaks; lone "\n" characters stay as they are.
        splitMessage[2] = splitMessage[2].replaceAll("\r\n", "<BR/>");
        // Non-breaking spaces keep runs of spaces and column alignment when the XHTML is rendered.
        splitMessage[2] = splitMessage[2].replaceAll(" ", "&nbsp;");
        Label label = new Label(splitMessage[0] + splitMessage[1] + splitMessage[2], Label.CONTENT_XHTML);
        mainLayout.replaceComponent(progressArea, label);
        label.setWidth("95%");
	}
	
}
