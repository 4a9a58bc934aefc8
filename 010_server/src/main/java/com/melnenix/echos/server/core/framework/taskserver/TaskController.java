package com.melnenix.echos.server.core.framework.taskserver;

import com.melnenix.echos.server.api.core.framework.query.PageableResult;
import com.melnenix.echos.server.api.core.service.audit.ITaskAuditEvent;
import com.melnenix.echos.server.api.core.service.task.ExecutionResult;
import com.melnenix.echos.server.api.core.service.task.Result;
import com.melnenix.echos.server.api.core.service.task.Task;
import com.melnenix.echos.server.api.core.service.task.TaskStatus;
import com.melnenix.echos.server.api.core.service.task.TaskType;
import com.melnenix.echos.server.core.framework.entity.EntityService;
import com.melnenix.echos.server.core.service.audit.TaskAuditEvent;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps the tasks of the task server in the database and moves them through their states:
 * SUBMITTED, RUNNING, WAITING (suspended until nextRunAt) and COMPLETE. When the task type is
 * auditable, each step is recorded in the audit trail; when its type says so, a completed task is
 * deleted.
 */
@Transactional
public class TaskController extends EntityService {

	private static final Logger logger = LoggerFactory.getLogger(TaskController.class);

	private Integer lastGroupId;

	private Session session() {
		return sessionFactory.getCurrentSession();
	}

	private Criteria tasks() {
		return session().createCriteria(Task.class);
	}

	@SuppressWarnings("unchecked")
	private List<Task> list(Criteria c) {
		return c.list();
	}

	public TaskType findTaskType(String id) {
		TaskType type = (TaskType) session().get(TaskType.class, id);
		if (type == null) {
			throw new IllegalArgumentException("Unknown task type: " + id);
		}
		return type;
	}

	public Task createTask(Task task) {
		task.setTaskStatus(TaskStatus.SUBMITTED);
		task.setSubmittedDate(new Date());
		session().save(task);
		session().flush();
		audit(task, ITaskAuditEvent.SUBMITTED_OP, null, null);
		return task;
	}

	public Task getTask(Integer taskId) {
		return (Task) session().get(Task.class, taskId);
	}

	public List<Task> getSubmittedTasks() {
		return findByStatus(TaskStatus.SUBMITTED);
	}

	public List<Task> getWaitingTasks() {
		return findByStatus(TaskStatus.WAITING);
	}

	public List<Task> getRunningTasks() {
		return findByStatus(TaskStatus.RUNNING);
	}

	private List<Task> findByStatus(TaskStatus status) {
		return list(tasks().add(Restrictions.eq("taskStatus", status)).addOrder(Order.asc("taskId")));
	}

	public void updateAsRunning(Integer taskId) {
		Task task = getTask(taskId);
		boolean firstStart = task.getStartedDate() == null;
		task.setTaskStatus(TaskStatus.RUNNING);
		if (firstStart) {
			task.setStartedDate(new Date());
		}
		session().flush();
		if (firstStart) {
			audit(task, ITaskAuditEvent.STARTED_OP, null, null);
		}
	}

	/**
	 * Puts the task to WAITING until the result's nextRunAt.
	 */
	public void suspendTask(Integer taskId, ExecutionResult er) {
		Task task = getTask(taskId);
		task.setTaskStatus(TaskStatus.WAITING);
		copyResult(er, task);
		session().flush();
	}

	/**
	 * Completes the task with the processor's result; no result means the processor had nothing to report,
	 * a success.
	 */
	public void completeTask(Integer taskId, ExecutionResult er) {
		if (er == null) {
			er = new ExecutionResult();
		}
		if (er.getResult() == null) {
			er.setResult(er.getErrorMessage() == null ? Result.SUCCESS : Result.ERROR);
		}
		Task task = getTask(taskId);
		if (task == null) {
			logger.warn("task to complete not found: " + taskId);
			return;
		}
		task.setTaskStatus(TaskStatus.COMPLETE);
		task.setCompletedDate(new Date());
		task.setNextRunAt(null);
		copyResult(er, task);
		session().flush();
		logger.info(task.toStringSummary() + " completed");

		if (Result.SUCCESS == task.getResult()) {
			audit(task, ITaskAuditEvent.SUCCEEDED_OP, er, null);
		} else {
			audit(task, ITaskAuditEvent.FAILED_OP, er, er.getErrorMessage());
		}
		if (task.getTaskType().isPurgeOnCompletion()) {
			session().delete(task);
		}
	}

	/**
	 * Completes the task as failed by the given error.
	 */
	public void completeTask(Integer taskId, ExecutionResult er, Throwable t) {
		completeTask(taskId, er, t.getMessage() != null ? t.getMessage() : t.toString());
	}

	/**
	 * Completes the task as failed with the given message.
	 */
	public void completeTask(Integer taskId, ExecutionResult er, String errorMessage) {
		if (er == null) {
			er = new ExecutionResult();
			er.setTaskProgressState(errorMessage);
		}
		er.setResult(Result.ERROR);
		er.setErrorMessage(errorMessage);
		completeTask(taskId, er);
	}

	private void copyResult(ExecutionResult er, Task task) {
		if (er == null) {
			return;
		}
		if (er.getResult() != null) {
			task.setResult(er.getResult());
		}
		task.setNextRunAt(er.getNextRunAt());
		if (er.getTaskProgressState() != null) {
			task.setTaskProgressState(er.getTaskProgressState());
		}
		if (er.getErrorMessage() != null) {
			task.setProgressMessage(er.getFriendlyErrorMessage());
		}
		if (er.getErrorCode() != null) {
			task.setErrorCode(er.getErrorCode());
		}
		if (er.getResultData() != null) {
			task.setResultData(er.getResultData());
		}
		if (er.getHost() != null && task.getHostId() == null) {
			task.setHostId(er.getHost().getId());
		}
	}

	private void audit(Task task, String operation, ExecutionResult er, String errorMessage) {
		if (!task.getTaskType().isAuditable()) {
			return;
		}
		try {
			ITaskAuditEvent event = TaskAuditEvent.getTaskAuditEventInstance(task.getTaskType().getId(), er);
			event.setErrorMessage(errorMessage);
			event.saveAuditData(operation, task);
		} catch (RuntimeException e) {
			logger.error("failed to audit " + operation + " of " + task.toStringSummary(), e);
		}
	}

	public void updateTaskProgressMessage(Task task, String progressMessage) {
		task.setProgressMessage(progressMessage);
		Task stored = getTask(task.getTaskId());
		stored.setProgressMessage(progressMessage);
	}

	public void updateRemoteLogUrl(Integer taskId, String remoteLogUrl) {
		getTask(taskId).setRemoteLogUrl(remoteLogUrl);
	}

	/**
	 * @return the tasks of the appliance that are RUNNING or WAITING
	 */
	public List<Task> findInProgressTasksForApplianceId(Integer applianceId) {
		return list(tasks().add(Restrictions.eq("applianceId", applianceId))
				.add(Restrictions.in("taskStatus", new Object[] {TaskStatus.RUNNING, TaskStatus.WAITING})));
	}

	public List<Task> findByGroupId(Integer groupId) {
		return list(tasks().add(Restrictions.eq("taskGroupId", groupId)).addOrder(Order.asc("taskGroupSeqNum")));
	}

	/**
	 * @return a task group id that no task has had since the server started
	 */
	public synchronized Integer generateUniqueGroupId() {
		if (lastGroupId == null) {
			Integer max = (Integer) tasks().setProjection(Projections.max("taskGroupId")).uniqueResult();
			lastGroupId = max == null ? 0 : max;
		}
		return ++lastGroupId;
	}

	public List<Task> findTasksByCustomerId(Integer customerId, int maxRecord) {
		return list(tasks().add(Restrictions.eq("customerId", customerId)).addOrder(Order.desc("taskId")).setMaxResults(maxRecord));
	}

	/**
	 * Fills the page with the tasks of the customer named by the query parameter customerId.
	 */
	public PageableResult findTasksbyCustomerId(PageableResult result) {
		return page(tasks().add(Restrictions.eq("customerId", result.getQueryParam("customerId"))), result);
	}

	public List<Task> findTasksByHostId(Integer hostId) {
		return list(tasks().add(Restrictions.eq("hostId", hostId)).addOrder(Order.asc("taskId")));
	}

	public List<Task> findTasksByOwnerId(String ownerId) {
		return list(tasks().add(Restrictions.eq("ownerId", ownerId)).addOrder(Order.asc("taskId")));
	}

	/**
	 * @return the latest tasks of the host category
	 */
	public List<Task> findAllTasksForHost(int maxRecord) {
		return list(hostTasks().addOrder(Order.desc("taskId")).setMaxResults(maxRecord));
	}

	/**
	 * Fills the page with the tasks of the host category.
	 */
	public PageableResult findTasksForHost(PageableResult result) {
		return page(hostTasks(), result);
	}

	private Criteria hostTasks() {
		return tasks().createAlias("taskType", "type").add(Restrictions.eq("type.category", TaskType.CATEGORY_HOST));
	}

	private PageableResult page(Criteria criteria, PageableResult result) {
		Number count = (Number) criteria.setProjection(Projections.rowCount()).uniqueResult();
		result.setTotalRecordCount(count.intValue());
		criteria.setProjection(null).setResultTransformer(Criteria.ROOT_ENTITY);
		for (Map.Entry<String, Boolean> sort : result.getSortColumns().entrySet()) {
			criteria.addOrder(sort.getValue() ? Order.asc(sort.getKey()) : Order.desc(sort.getKey()));
		}
		if (!result.hasSortColumns()) {
			criteria.addOrder(Order.desc("taskId"));
		}
		criteria.setFirstResult(result.getFirstRecordNumber() - 1).setMaxResults(result.getPageLength());
		result.setData(criteria.list());
		return result;
	}

	/**
	 * @return whether the task was there to delete
	 */
	public boolean deleteTask(Integer taskId) {
		Task task = getTask(taskId);
		if (task == null) {
			return false;
		}
		session().delete(task);
		return true;
	}

	public int deleteAllTasks() {
		List<Task> all = list(tasks());
		for (Task task : all) {
			session().delete(task);
		}
		return all.size();
	}

	/**
	 * @return at most maxResults tasks in the given status that were submitted more than nDaysOld days ago
	 */
	public List<Task> findTasksByAge(int nDaysOld, TaskStatus status, int maxResults) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -nDaysOld);
		return list(tasks().add(Restrictions.eq("taskStatus", status)).add(Restrictions.lt("submittedDate", c.getTime()))
				.addOrder(Order.asc("taskId")).setMaxResults(maxResults));
	}
}
