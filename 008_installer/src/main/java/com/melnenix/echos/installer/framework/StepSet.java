/*
 * Holds the ordered steps of a wizard together with an index from fragment name to step, and keeps
 * the two in line when steps are inserted or removed. getSteps returns a fresh array copy of the
 * current order. getContainer builds a new Vaadin IndexedContainer whose item ids are the step
 * objects and whose Name property holds each step's name.
 */
package com.melnenix.echos.installer.framework;

import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.IndexedContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.CollectionUtils;

public class StepSet {
	private Map<String, Step> nameToStep;
	private final List<Step> content;

	private IndexedContainer container;

	public StepSet(Step[] content) {
		// Copied into an ArrayList because the list from Arrays.asList is fixed-size, and later
		// inserts and removals need to change it.
		this.content = new ArrayList<Step>(Arrays.asList(content));

		nameToStep = new HashMap<String, Step>(content.length + 3);
		for (Step step : content) {
			step.getFragmentName();
			// When two steps share a fragment name, the later one replaces the earlier in the
			// index.
			nameToStep.put(step.getFragmentName(), step);
		}
	}

	public Step[] getSteps() {
		return content.toArray(new Step[0]);
	}

	public IndexedContainer getContainer() {
		// A new container is built on every call; the field keeps only the latest one.
		container = new IndexedContainer();
		container.addContainerProperty(Step.PROPERTY_NAME, String.class, "");
		addSteps(this, container);
		return container;
	}

	private void addSteps(StepSet f, IndexedContainer c) {
		Step[] steps = f.getSteps();
		for (int i = 0; i < steps.length; i++) {
			Item item = c.addItem(steps[i]);
			Property property = item.getItemProperty(Step.PROPERTY_NAME);
			property.setValue(steps[i].getName());
		}
	}

	/**
	 * Inserts new steps directly after the step given as after, in their given order. For example,
	 * [A,B,C] with after=A and infos [X,Y] becomes [A,X,Y,B,C]. A step already present only has
	 * its enabled flag copied over and keeps its place. If after is absent, indexOf returns -1 and
	 * insertion starts at index 0.
	 */
	public void addStepsInfoAfter(List<Step> infos, Step after) {
		if (CollectionUtils.isEmpty(infos)) {
			return;
		}
		int indexAfter = content.indexOf(after) + 1;
		for (Step info : infos) {
			int index = content.indexOf(info);
			if (index != -1) {
				Step existing = content.get(index);
				existing.setEnabled(info.isEnabled());
				continue;
			}
			content.add(indexAfter++, info);
			this.nameToStep.put(info.getFragmentName(), info);
		}

	}

	public Step getStepByFragmentName(String path) {
		Step step = this.nameToStep.get(path);
		return step;
	}

	public void removeStep(Step step) {
		// The index entry is dropped only when the step was actually in the list.
		if (content.remove(step)) {
			this.nameToStep.remove(step.getFragmentName());
		}
	}

}
