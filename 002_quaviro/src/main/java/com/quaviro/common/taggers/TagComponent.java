/*
 * Pairs a tag name with the GUI component that holds its value, and links tag components into a
 * tree through a parent reference and a child list.
 */
package com.quaviro.common.taggers;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

/**
 * A named GUI component used to enter a tag value, with optional parent and
 * child tag components.
 */
public class TagComponent {
	private TagComponent parentTagComponent = null;
	private String name = null;
	private Component component = null;
	/**
	 * Child list; setTagComponents replaces this reference, so later addChild calls append to the
	 * caller's list.
	 */
	private List<TagComponent> tagComponents = new ArrayList<TagComponent>();
	private boolean hasChildren = false;
	private boolean hasParent = false;
	
	public TagComponent(String name, Component component) {
		this.name = name;
		this.component = component;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Component getComponent() {
		return component;
	}
	public void setComponent(Component component) {
		this.component = component;
	}

	public List<TagComponent> getTagComponents() {
		return tagComponents;
	}

	public void setTagComponents(List<TagComponent> tagComponents) {
		this.tagComponents = tagComponents;
	}

	/**
	 * Does not set the child's parent; call setParentTagComponent on the child as well so its
	 * isHasParent reports true.
	 */
	public void addChild(TagComponent tagComponent) {
		this.tagComponents.add(tagComponent);
	}

	public TagComponent getParentTagComponent() {
		return parentTagComponent;
	}

	public void setParentTagComponent(TagComponent parentTagComponent) {
		this.parentTagComponent = parentTagComponent;
	}

	/**
	 * Computed from the current child list on each call, so it follows both addChild and
	 * setTagComponents.
	 */
	public boolean isHasChildren() {
		if (tagComponents.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Computed from the parent reference on each call.
	 */
	public boolean isHasParent() {
		if (parentTagComponent != null) {
			return true;
		}
		return false;
	}
}
