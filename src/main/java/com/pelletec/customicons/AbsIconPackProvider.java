package com.pelletec.customicons;

/**
 * Abstract class to add support for other icon packs.
 * 
 * 
 */
public abstract class AbsIconPackProvider implements IIconPackProvider {

	
}
