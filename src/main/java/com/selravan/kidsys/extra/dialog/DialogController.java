package com.selravan.kidsys.extra.dialog;

/**
 * Like DialogInitializer, with an extra step for setting up the footer.
 */
public abstract interface DialogController
{
	public abstract void setupWindow();

	public abstract void setupViews();

	public abstract void setupFooter();
}
