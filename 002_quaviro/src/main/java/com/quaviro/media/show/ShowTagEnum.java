/*
 * Fixed set of show tag names; each constant holds its upper-case name as tagName, which toString
 * returns.
 */
package com.quaviro.media.show;

public enum ShowTagEnum {
	TITLE("TITLE"),
	TOPIC("TOPIC"),
	RATING("RATING"),
	KEYWORDS("KEYWORDS"),
	URL("URL");

	ShowTagEnum(String tagName){
		this.tagName = tagName;
	}
	
	public final String tagName;
	
	@Override
	public String toString(){
		return tagName;
	}
}
