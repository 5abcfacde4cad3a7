/*
 * Tutorial pop-up with two pages, each given a placeholder image, title and text through
 * TutorialPopup's registration hooks.
 */
package com.jaltatia.ecobici.tutorial;

import android.content.Context;

import com.jaltatia.ecobici.R;

import java.util.List;

public class TutorialHowToPopup extends TutorialPopup{

	public TutorialHowToPopup(Context context) {
		super(context);
	}
	

	/**
	 * Two entries give the pager two pages, positions 0 and 1, where showPos switches the help
	 * boxes.
	 */
	protected void registerImages(List<Integer> imagesId) {
		imagesId.add(R.drawable.empty);
		imagesId.add(R.drawable.empty);
	}
	
	protected void registerTitle(List<Integer> titleId) {
		titleId.add(R.string.app_name);
		titleId.add(R.string.app_name);
	}

	protected void registerText(List<Integer> textId) {
		textId.add(R.string.app_name);
		textId.add(R.string.app_name);
	}
	 
	

}
