/*
 * Edits a string value that holds the id of a stored attachment. receiveUpload buffers the
 * uploaded bytes in memory and stops once the size limit is passed. On success the bytes go to
 * AttachmentService, and the returned id is set as the value. Each value change goes through
 * setInternalValue to processValue. processValue builds a download link from the buffered bytes
 * or, if there are none, loads the attachment by id. Until the field is attached to an
 * application, that processing waits for attach. Upload listeners swap the link view for a
 * progress view and restore a saved visibility snapshot if the upload fails.
 */
package com.melnenix.echos.installer.ui.attachment;

import com.melnenix.echos.server.api.domain.model.appliance.Attachment;
import com.melnenix.echos.server.api.domain.service.appliance.AttachmentService;
import com.vaadin.terminal.StreamResource;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Link;
import com.vaadin.ui.ProgressIndicator;
import com.vaadin.ui.Upload;
import com.vaadin.ui.Window;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.vaadin.addon.customfield.CustomField;

/**
 * Standard component for working with upload of file and show it by link.
 */

@Configurable(preConstruction = true)
public class AttachmentField extends CustomField implements Upload.Receiver {

	private static final Logger logger = LoggerFactory.getLogger(AttachmentField.class);
	
	private Label noAttachmentLabel = new Label("No Attachment");

	private Link link = new Link();
	
	private Button deleteAttachment = new Button("Remove");

	private Upload upload;
	
	private ProgressIndicator pi = new ProgressIndicator();
	
	private HorizontalLayout progressLayout = new HorizontalLayout();
	
	private Label statusLabel = new Label(StringUtils.EMPTY);
	
	@Autowired
	private transient AttachmentService attachmentService;
		
	/**
	 * Holds the bytes of the current upload. It is cleared after success, failure or removal.
	 * While it is non-null, processValue uses it instead of fetching from the service.
	 */
	private transient ByteArrayOutputStream stream;
	
	/**
	 * Defaults to 0. Then only files under 1024 bytes pass, since 1023 / 1024 is 0 KB.
	 */
	private long maxAttachmentSizeInKB;
	
	private String filename;
	
	private String mimeType;

	/**
	 * Visibility snapshot taken when an accepted upload starts and restored when the upload fails.
	 */
	private ViewState currentState;

	/**
	 * Set when a value arrives before the field has an application, so processValue runs later in
	 * attach.
	 */
	private boolean processValueOnFieldAttach;
	
	public AttachmentField() {
		HorizontalLayout layout = new HorizontalLayout();
		layout.setSpacing(true);

		link.setDescription("Download and look at the attachment");
		link.setVisible(false);
		deleteAttachment.setStyleName("small");
		deleteAttachment.setVisible(false);
		deleteAttachment.setImmediate(true);
		upload = new Upload(null, this);
		upload.setImmediate(true);
		upload.setButtonCaption("Choose file");
		upload.setStyleName("small");
		
		progressLayout.setSpacing(true);
		progressLayout.setVisible(false);
		progressLayout.addComponent(pi);
		progressLayout.setComponentAlignment(pi, Alignment.MIDDLE_LEFT);
		Button cancelProcessing = new Button("Cancel");
		cancelProcessing.setStyleName("small");
		progressLayout.addComponent(cancelProcessing);
		progressLayout.setComponentAlignment(cancelProcessing, Alignment.BOTTOM_LEFT);
		
		layout.addComponent(noAttachmentLabel);
		layout.setComponentAlignment(noAttachmentLabel, Alignment.MIDDLE_LEFT);
		layout.addComponent(link);
		layout.setComponentAlignment(link, Alignment.MIDDLE_LEFT);
		layout.addComponent(deleteAttachment);
		layout.setComponentAlignment(deleteAttachment, Alignment.BOTTOM_LEFT);
		layout.addComponent(upload);
		layout.setComponentAlignment(upload, Alignment.BOTTOM_LEFT);
		layout.addComponent(statusLabel);
		layout.setComponentAlignment(statusLabel, Alignment.MIDDLE_LEFT);
		layout.addComponent(progressLayout);
		layout.setComponentAlignment(progressLayout, Alignment.BOTTOM_LEFT);
		
		deleteAttachment.addListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				logger.info("Attachment deleted");
				// Remove attachment
				stream = null;
				statusLabel.setValue(StringUtils.EMPTY);
				// Hide link and this button
				attachmentNotExistState();
				// processValue ignores a blank value, so the "no attachment" view set just above
				// stays.
				setValue(null);
			}
		});
		
		cancelProcessing.addListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				logger.info("Attachment uploading canceled");
				upload.interruptUpload();
			}
		});
		
		upload.addListener(new Upload.StartedListener() {
			public void uploadStarted(Upload.StartedEvent event) {
				logger.info("Attachment uploading started: " + filename);
				// A rejected file is interrupted before the progress view is shown, so the visible
				// components are left untouched.
				if (isValidFileChoosen(event)) {
					saveCurrentState();
					upload.setVisible(false);
					link.setVisible(false);
					deleteAttachment.setVisible(false);
					progressLayout.setVisible(true);
					pi.setValue(0f);
					// The client polls the server for progress every 500 ms while the upload runs.
					pi.setPollingInterval(500);
					statusLabel.setValue("Uploading file \"" + event.getFilename() + "\"");
				} else {
					upload.interruptUpload();
					String message = "Attachment must be not bigger then " + maxAttachmentSizeInKB + " KB ";
					getWindow().showNotification("Attachment is not valid!", message, Window.Notification.TYPE_ERROR_MESSAGE);
					logger.info(message);
				}
			}
		});
		
		upload.addListener(new Upload.ProgressListener() {
			public void updateProgress(long readBytes, long contentLength) {
				// Example: 512 of 2048 bytes read gives 0.25.
				pi.setValue(new Float((float) readBytes / (float) contentLength));
			}
		});

		upload.addListener(new Upload.SucceededListener() {
			public void uploadSucceeded(Upload.SucceededEvent event) {
				String message = "Uploading file \"" + event.getFilename() + "\" succeeded";
				statusLabel.setValue(message);
				logger.info(message);
				if (stream != null) {
					try {
						byte[] attachment = stream.toByteArray();
						// setValue runs processValue while stream still holds the bytes, so the
						// link is built from memory and nothing is read back from the service.
						// stream is cleared only afterwards.
						String attachmentId = attachmentService.addAttachment(attachment);
						setValue(attachmentId);
					} catch (Exception e) {
						// On a service error the value stays unchanged, and only the status label
						// reports it.
						logger.error("Server side error: " + e.getMessage(), e);
						statusLabel.setValue("Uploading interrupted due to server problems");
					}
				} else {
					logger.debug("Stream must be not null!");
				}
				stream = null;

			}
		});

		upload.addListener(new Upload.FailedListener() {
			public void uploadFailed(Upload.FailedEvent event) {
				logger.info("Uploading interrupted: " + filename);
				statusLabel.setValue("Uploading interrupted");
				stream = null;
				// Restores the link and remove button exactly as they were before the upload
				// started.
				showCurrentState();
			}
		});

		upload.addListener(new Upload.FinishedListener() {
			public void uploadFinished(Upload.FinishedEvent event) {
				// This runs after both success and failure, so the upload button always comes
				// back.
				progressLayout.setVisible(false);
				upload.setVisible(true);
			}
		});
		
		setCompositionRoot(layout);
	}

	private boolean isValidFileChoosen(Upload.StartedEvent startEvent) {
		// The MIME type is read but not checked
		startEvent.getMIMEType();
		
		long contentLength = startEvent.getContentLength();
		// The sizes are compared in whole KB rounded down. Example with a limit of 100: 103,423
		// bytes gives 100 KB and passes, while 103,424 gives 101 KB and is rejected.
		long inputSizeInKB = contentLength / 1024;

		if (inputSizeInKB <= maxAttachmentSizeInKB) {
			return true;
		}
		return false;
	}
	
	private void saveCurrentState() {
		ViewState state = new ViewState();
		state.setNoAttachmentVisible(noAttachmentLabel.isVisible());
		state.setLinkVisible(link.isVisible());
		state.setDeleteAttachmentVisible(deleteAttachment.isVisible());
		currentState = state;
	}
	
	private void showCurrentState() {
		// With no snapshot yet, the current visibility is captured, so the restore leaves the view
		// as it is.
		if (currentState == null) {
			saveCurrentState();
		}
		noAttachmentLabel.setVisible(currentState.isNoAttachmentVisible());
		link.setVisible(currentState.isLinkVisible());
		deleteAttachment.setVisible(currentState.isDeleteAttachmentVisible());
	}

	@Override
	public Class<?> getType() {
		return String.class;
	}
	
	@Override
	public void attach() {
		super.attach();
		// Runs the processing that was put off, once getApplication is available for the
		// StreamResource.
		if (processValueOnFieldAttach) {
			processValue(super.getValue());
			processValueOnFieldAttach = false;
		}
	}
	
	private void processValue(Object newValue) {
		// A null or blank id does nothing, so the view stays as it is. Any non-null value must be
		// a String.
		if (StringUtils.isNotBlank((String)newValue)) {
			StreamResource.StreamSource streamSource = null;
			if (stream != null) {
				streamSource = getStreamSource(stream.toByteArray());
				// The link caption and the resource name come from the filename field set through
				// setFilename, not from the uploaded file's name.
				link.setResource(new StreamResource(streamSource, filename, getApplication()));
				attachmentExistState();				
			} else {
				try {
					Attachment attachmentData = attachmentService.findAttachmentById((String)newValue);
					streamSource = getStreamSource(attachmentData.getData());
					link.setResource(new StreamResource(streamSource, filename, getApplication()));
					attachmentExistState();
					logger.info("Get predefined attachment from server " + filename);					
				} catch (Exception e) {
					statusLabel.setValue("Uploading interrupted due to server problems, file id=" + newValue);
					logger.error("File id=" + newValue + " can't be loaded. Server side error: " + e.getMessage(), e);
					// Calls the parent version directly, so the value becomes null without running
					// processValue again.
					super.setInternalValue(null);
				}
			}
		}
	}
	
	@Override
	protected void setInternalValue(Object newValue) {
		super.setInternalValue(newValue);
		// Without an application the StreamResource can't be made yet, so the flag defers the work
		// to attach.
		if (getApplication() == null) {
			processValueOnFieldAttach = true;
		} else {
			processValue(newValue);
		}
	}

	private StreamResource.StreamSource getStreamSource(final byte[] data) {
		return new StreamResource.StreamSource() {
			@Override
			public InputStream getStream() {
				// Each download gets a fresh stream over the same array, so the link can be opened
				// more than once.
				return new ByteArrayInputStream(data);
			}
		};
	}

	private void attachmentNotExistState() {
		noAttachmentLabel.setVisible(true);
		link.setVisible(false);
		deleteAttachment.setVisible(false);
	}

	private void attachmentExistState() {
		noAttachmentLabel.setVisible(false);
		link.setCaption(filename);
		link.setVisible(true);
		deleteAttachment.setVisible(true);
	}

	public OutputStream receiveUpload(String filename, String mimetype) {
		// A new buffer is made for each upload and shared with the stream field, so the success
		// listener reads exactly these bytes.
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		stream = buffer;
		return new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				checkSize(1);
				buffer.write(b);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				checkSize(len);
				buffer.write(b, off, len);
			}

			private void checkSize(int len) throws IOException {
				// Checks the total after the write, in whole KB. Example with a limit of 100: a
				// buffer of 102,000 bytes plus a 1,500-byte write gives 103,500 / 1024 = 101. That
				// throws, and the upload ends as failed.
				if ((buffer.size() + (long) len) / 1024 > maxAttachmentSizeInKB) {
					throw new IOException("Attachment must be not bigger then " + maxAttachmentSizeInKB + " KB");
				}
			}
		};
	}

	public void setMaxAttachmentSizeInKB(long maxSizeInKB) {
		this.maxAttachmentSizeInKB = maxSizeInKB;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
	
	public void setNoAttachmentText(String noAttachmentMessage) {
		noAttachmentLabel.setValue(noAttachmentMessage);
	}
	
	/**
	 * Holds which of the three components were visible, so a failed upload can put them back.
	 */
	private static class ViewState implements Serializable {
		private boolean noAttachmentVisible;
		private boolean deleteAttachmentVisible;
		private boolean linkVisible;
		
		public boolean isNoAttachmentVisible() {
			return noAttachmentVisible;
		}
		
		public void setNoAttachmentVisible(boolean noAttachmentVisible) {
			this.noAttachmentVisible = noAttachmentVisible;
		}
		
		public boolean isDeleteAttachmentVisible() {
			return deleteAttachmentVisible;
		}
		
		public void setDeleteAttachmentVisible(boolean deleteAttachmentVisible) {
			this.deleteAttachmentVisible = deleteAttachmentVisible;
		}
		
		public boolean isLinkVisible() {
			return linkVisible;
		}
		
		public void setLinkVisible(boolean linkVisible) {
			this.linkVisible = linkVisible;
		}
	}
}
