package com.siemens.smartclient;

/**
 * Class for storing the hint about the favorite orientation
 * 
 *
 */
class OrientationPreferencesHint {

	/** Hint stands for auto rotation (default) */
	static final long AUTO = 0;

	/** Hint stands for landscape (short edge is y) */
	static final long LANDSCAPE = 1;

	/** Hint stands for portrait (short edge is x) */
	static final long PORTRAIT = 2;

}
