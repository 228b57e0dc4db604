package com.quaviro.common.lists;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ComparableTextListTest {

	/** A list has no name set, so no text equals it. */
	@Test
	public void textComparedToAListWithoutNameIsNotFound() {
		ComparableTextList list = new ComparableTextList();
		list.add("a.mov");
		assertEquals(-1, list.compareTo("a.mov"));
	}
}
