package com.selravan.kidsys.extra.dialog;

/**
 * What the action sheet's first, second and third buttons do.
 */
public abstract interface DialogController
{
	public abstract void onFirstAction();

	public abstract void onSecondAction();

	public abstract void onThirdAction();
}
