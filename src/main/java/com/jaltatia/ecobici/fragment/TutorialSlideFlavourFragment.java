/*
 * Adds nothing of its own and behaves exactly as TutorialSlideFragment.
 */
package com.jaltatia.ecobici.fragment;

public class TutorialSlideFlavourFragment extends TutorialSlideFragment {
}
