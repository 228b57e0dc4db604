/*
 * Fixed set of show ratings, each holding the display text that toString returns.
 */
package com.quaviro.media.show;

public enum ShowRating {
	NOT_RATED("Not Rated"),
	R("R"),
	FAMILY("Family"),
	EDUCATIONAL("Educational");
	
	ShowRating(String rating){
		this.rating = rating;
	}
	
	public final String rating;
	
	@Override
	public String toString(){
		return rating;
	}
}
