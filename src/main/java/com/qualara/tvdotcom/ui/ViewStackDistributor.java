/*
 * Exposes the controller at the top of a view stack.
 */
package com.qualara.tvdotcom.ui;

public interface ViewStackDistributor {
	IViewController peek();
}
