package com.quabelix.actions;

/**
 * The work of a button or a menu item.
 */
@FunctionalInterface
public interface ActionFunction {
	boolean execute() throws Exception;
}
