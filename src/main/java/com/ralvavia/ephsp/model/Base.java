/*
 * Common Serializable root of the model classes, holding shared charset and root-node name
 * constants.
 */
package com.ralvavia.ephsp.model;

import java.io.Serializable;

/*****************************
* @filename:Base.java
* @summary:基层model类
****************************/
public abstract class Base implements Serializable {
	public static final String UTF8 = "UTF-8";
	public static final String NODE_ROOT = "popularelearning";
}
